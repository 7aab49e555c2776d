// Stand-in for Play Core's AppUpdateInfo under the name MainActivity uses: getStatus() is 1 (no
// update) or 2 (update available).
package upgrade;

public class UpgradeResult {
    private final int status;

    public UpgradeResult(int status) {
        this.status = status;
    }

    public int getStatus() {
        return status;
    }
}
