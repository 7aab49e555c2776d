package app.download;

/**
 * Where a chapter's pre-recorded audio stands: not recorded yet, queued, being recorded, all there,
 * or failed.
 */
public enum DownloadState {
    IDLE,
    WAITING,
    DOWNLOADING,
    COMPLETE,
    ERROR
}
