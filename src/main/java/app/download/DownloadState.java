package app.download;

/**
 * Where a chapter's pre-recorded audio stands: queued, being recorded, all there, or failed.
 */
public enum DownloadState {
    WAITING,
    DOWNLOADING,
    COMPLETE,
    ERROR
}
