// Stand-in for androidx.activity.result.ActivityResultLauncher: starts an activity for a result
// that goes to the callback it was registered with.
package androidx.activity.result;

public abstract class ActivityResultLauncher<I>
{
	public abstract void launch(I input);
}
