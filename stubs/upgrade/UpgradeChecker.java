// Stand-in for Play Core's AppUpdateManager under the name MainActivity uses. There is no store
// to ask here, so check() always answers "no update" (status 1).
package upgrade;

import android.content.Context;

import com.google.android.gms.tasks.Task;

public class UpgradeChecker {
    public static UpgradeChecker getInstance(Context context) {
        return new UpgradeChecker();
    }

    public Task<UpgradeResult> check() {
        return Task.done(new UpgradeResult(1));
    }
}
