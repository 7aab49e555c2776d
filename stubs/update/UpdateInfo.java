// Stand-in for Play Core's AppUpdateInfo: availability() is 1 (no update) or 2 (update available).
package update;

public class UpdateInfo {
    public static final int UPDATE_NOT_AVAILABLE = 1;
    private final int availability;

    public UpdateInfo(int availability) {
        this.availability = availability;
    }

    public int availability() {
        return availability;
    }
}
