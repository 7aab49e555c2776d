// Stand-in for AndroidX's ActivityResultContracts.StartActivityForResult, under the obfuscated name
// the app uses: starts the given Intent and hands back an ActivityResult.
package e;

import android.content.Context;
import android.content.Intent;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.contract.ActivityResultContract;

public class c_2 extends ActivityResultContract<Intent, ActivityResult>
{
	@Override
	public Intent createIntent(Context context, Intent input)
	{
		return input;
	}

	@Override
	public ActivityResult parseResult(int resultCode, Intent intent)
	{
		return new ActivityResult(resultCode, intent);
	}
}
