package app.errors;

/** The book is locked by DRM. */
public class DrmLockedException extends Exception {
    public DrmLockedException() {
        super();
    }
}
