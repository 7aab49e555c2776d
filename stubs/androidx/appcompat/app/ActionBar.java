// Stand-in for androidx.appcompat.app.ActionBar (AppCompat, not served as a jar).
// Wraps the platform action bar of the activity.
package androidx.appcompat.app;

public class ActionBar {

    private final android.app.ActionBar bar;

    /** Wraps the platform bar that Activity.getActionBar() returned (not null). */
    public ActionBar(android.app.ActionBar bar) {
        this.bar = bar;
    }

    public void setTitle(CharSequence title) {
        bar.setTitle(title);
    }

    public void setIcon(int resId) {
        bar.setIcon(resId);
    }

    public void setDisplayHomeAsUpEnabled(boolean showHomeAsUp) {
        bar.setDisplayHomeAsUpEnabled(showHomeAsUp);
    }

    public void setDisplayShowTitleEnabled(boolean showTitle) {
        bar.setDisplayShowTitleEnabled(showTitle);
    }

    public void setElevation(float elevation) {
        bar.setElevation(elevation);
    }

    public void hide() {
        bar.hide();
    }

    public void show() {
        bar.show();
    }

    public void setHomeButtonEnabled(boolean enabled) {
        bar.setHomeButtonEnabled(enabled);
    }
}
