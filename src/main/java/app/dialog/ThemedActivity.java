/*
 * Base activity that forwards intents delivered to an already running instance to the overridable
 * onIntentReceived hook, and wraps the registration of start-for-result launchers.
 * onApplyThemeResource only delegates to the superclass.
 */
package app.dialog;

import android.content.Intent;
import android.content.res.Resources;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.AppCompatActivity;

import androidx.activity.result.contract.ActivityResultContracts;

public class ThemedActivity extends AppCompatActivity {

    @Override
    protected void onApplyThemeResource(Resources.Theme theme, int resid, boolean first) {
        super.onApplyThemeResource(theme, resid, first);
    }

    /**
     * A new intent for a screen that is already open: the screens that override this close.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        onIntentReceived(intent);
    }

    public void onIntentReceived(Intent intent) {
    }

    /**
     * Must be called before the activity reaches STARTED, as AndroidX requires for
     * registerForActivityResult, for example from a field initializer or onCreate.
     */
    public ActivityResultLauncher<Intent> registerActivityResultLauncher(ActivityResultCallback<ActivityResult> callback) {
        return registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), callback);
    }

}
