// Stand-in for Play Core's AppUpdateManager under the name MainActivity uses. There is no store
// to ask here, so check() always answers "no update" (status 1).
package upgrade;

import android.content.Context;

import tasks.DetectionResult;

public class UpgradeChecker {
    public static UpgradeChecker getInstance(Context context) {
        return new UpgradeChecker();
    }

    public DetectionResult<UpgradeResult> check() {
        return DetectionResult.forResult(new UpgradeResult(1));
    }
}
