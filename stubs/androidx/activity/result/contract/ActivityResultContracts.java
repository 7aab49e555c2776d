// Stand-in for AndroidX's ActivityResultContracts.StartActivityForResult
// (androidx.activity.result.contract.ActivityResultContracts): starts the given Intent and hands
// back an ActivityResult.
package androidx.activity.result.contract;

import android.content.Context;
import android.content.Intent;

import androidx.activity.result.ActivityResult;

public final class ActivityResultContracts
{
	private ActivityResultContracts()
	{
	}

	public static class StartActivityForResult extends ActivityResultContract<Intent, ActivityResult>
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
}
