// Stand-in for Play Core's AppUpdateManager (com.google.android.play.core.appupdate.AppUpdateManager).
// There is no store to ask here, so the answer is always "no update".
package com.google.android.play.core.appupdate;

import com.google.android.gms.tasks.Task;
import com.google.android.play.core.install.model.UpdateAvailability;

public class AppUpdateManager {
    public Task<AppUpdateInfo> getAppUpdateInfo() {
        return Task.done(new AppUpdateInfo(UpdateAvailability.UPDATE_NOT_AVAILABLE));
    }
}
