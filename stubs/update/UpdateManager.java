// Stand-in for Play Core's AppUpdateManager. There is no store to ask here, so the answer is
// always "no update".
package update;

import com.google.android.gms.tasks.Task;

public class UpdateManager {
    public Task<UpdateInfo> requestUpdateInfo() {
        return Task.done(new UpdateInfo(UpdateInfo.UPDATE_NOT_AVAILABLE));
    }
}
