// Stand-in for Play Core's AppUpdateManager. There is no store to ask here, so the answer is
// always "no update".
package update;

import tasks.DetectionResult;

public class UpdateManager {
    public DetectionResult<UpdateInfo> requestUpdateInfo() {
        return DetectionResult.forResult(new UpdateInfo(UpdateInfo.UPDATE_NOT_AVAILABLE));
    }
}
