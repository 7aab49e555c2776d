/*
 * Gives each subclass screen a Verbaliser service reference that lasts as long as the screen.
 * Binding completes asynchronously after onCreate returns, so subclass code that runs early must
 * cope without the service. Losing the service closes the screen. Overrides of onCreate and
 * onDestroy need to call super so that the bind and unbind stay paired.
 */
package app.dialog;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;

import com.velvara.evoicereader.verbaliser.Verbaliser;
import com.velvara.evoicereader.verbaliser.VerbaliserBinder;

/**
 * Binds to Verbaliser in onCreate with BIND_AUTO_CREATE and unbinds in onDestroy. verbaliser
 * stays null until connected; subclasses react through onVerbaliserConnected.
 */
public class VerbaliserBoundActivity extends ThemedActivity {

    protected Verbaliser verbaliser = null;
    private final ServiceConnection verbaliserConnection = new VerbaliserConnection();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = new Intent(this, Verbaliser.class);
        bindService(intent, verbaliserConnection, BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unbindService(verbaliserConnection);
    }

    protected void onVerbaliserConnected() {
        // to be overriden in subclasses
    }

    class VerbaliserConnection implements ServiceConnection {

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            Activity activity = VerbaliserBoundActivity.this;
            // A connection that arrives while the screen is closing is ignored, so verbaliser
            // stays null and the hook does not run.
            if (activity.isDestroyed() || activity.isFinishing()) {
                return;
            }
            VerbaliserBinder verbaliserBinder = (VerbaliserBinder) binder;
            verbaliser = (Verbaliser) verbaliserBinder.getService();
            onVerbaliserConnected();
        }

        /**
         * Called when the service connection is lost; the screen finishes rather than keep a stale
         * verbaliser reference.
         */
        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Lost the service, close the activity.
            VerbaliserBoundActivity.this.finish();
        }

    }
}
