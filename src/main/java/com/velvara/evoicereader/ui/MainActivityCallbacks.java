package com.velvara.evoicereader.ui;

import app.book.Book2;

import app.dialog.DialogHelper;

import java.util.Collection;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

import learn.LearnMode;

import com.velvara.evoicereader.verbaliser.ActivityFeedback;

/**
 * Relays service events to every registered page and to the activity, on the UI thread. When
 * activityRef.get() returns null the event is dropped, not queued.
 */
class MainActivityCallbacks extends ActivityFeedback<MainActivity> {
    /**
     * Keyed by pager position. Iterating a ConcurrentHashMap never throws
     * ConcurrentModificationException, so a page may be added or removed while a notify loop runs.
     * Null keys and values are rejected.
     */
    private final ConcurrentHashMap<Integer, BaseScreen> pages = new ConcurrentHashMap();

    @Override
    public void onSpeechPaused() {
        MainActivity mainActivity = this.activityRef.get();
        if (mainActivity != null) {
            // The page and activity calls touch views, so each event is posted to the UI thread.
            // Every callback below follows this pattern.
            mainActivity.runOnUiThread(() -> {
                notifySpeechPaused();
            });
        }
    }

    @Override
    public void onSpeechResumed() {
        MainActivity mainActivity = this.activityRef.get();
        if (mainActivity != null) {
            mainActivity.runOnUiThread(() -> {
                notifySpeechResumed();
            });
        }
    }

    @Override
    public void onTextSpoken(String str) {
        MainActivity mainActivity = this.activityRef.get();
        if (mainActivity != null) {
            mainActivity.runOnUiThread(() -> {
                // The text goes to the activity's cloud setup error display, not to the pages.
                showCloudSetupErrorOf(mainActivity, str);
            });
        }
    }

    @Override
    public void onSpeechFinished() {
        MainActivity mainActivity = this.activityRef.get();
        if (mainActivity != null) {
            mainActivity.runOnUiThread(() -> {
                notifySpeechFinished();
            });
        }
    }

    @Override
    public void onErrorMessage(String str) {
        MainActivity mainActivity = this.activityRef.get();
        if (mainActivity != null) {
            mainActivity.runOnUiThread(() -> {
                // The message goes to the activity's login-required display.
                showLoginRequiredOf(mainActivity, str);
            });
        }
    }

    @Override
    public void onNextItem() {
        MainActivity mainActivity = this.activityRef.get();
        if (mainActivity != null) {
            mainActivity.runOnUiThread(() -> {
                // Only the activity reacts; no page is notified.
                mainActivity.showTranslationLogin();
            });
        }
    }

    @Override
    public void onItemLabel(String str) {
        MainActivity mainActivity = this.activityRef.get();
        if (mainActivity != null) {
            mainActivity.runOnUiThread(() -> {
                // The label goes to the activity's not-enough-credit display.
                showNotEnoughCreditOf(mainActivity, str);
            });
        }
    }

    @Override
    public void onProgressChanged(int i) {
        MainActivity mainActivity = this.activityRef.get();
        if (mainActivity != null) {
            mainActivity.runOnUiThread(() -> {
                notifyProgress(i);
            });
        }
    }

    @Override
    public void onPlayRequested() {
        MainActivity mainActivity = this.activityRef.get();
        if (mainActivity != null) {
            mainActivity.runOnUiThread(() -> {
                notifyPlayRequested();
            });
        }
    }

    /**
     * A second page at the same position replaces the first. A null component throws
     * NullPointerException.
     */
    void addPage(Integer num, BaseScreen component) {
        this.pages.put(num, component);
    }

    @Override
    public void onStopRequested() {
        MainActivity mainActivity = this.activityRef.get();
        if (mainActivity != null) {
            // Playback is stopped on the calling thread, before the UI update is posted. Only the
            // icon and page updates wait for the UI thread.
            mainActivity.stopPlayback();
            mainActivity.runOnUiThread(() -> {
                onLeaveReader(mainActivity);
            });
        }
    }

    public void speak(String str) {
        MainActivity mainActivity = this.activityRef.get();
        if (mainActivity != null) {
            mainActivity.runOnUiThread(() -> {
                sendText(str);
            });
        }
    }

    @Override
    public void onPauseRequested() {
        MainActivity mainActivity = this.activityRef.get();
        if (mainActivity != null) {
            mainActivity.runOnUiThread(() -> {
                notifyPauseRequested();
            });
        }
    }

    @Override
    public void onRewindRequested() {
        MainActivity mainActivity = this.activityRef.get();
        if (mainActivity != null) {
            mainActivity.runOnUiThread(() -> {
                // The icon is switched to playing before the pages are told to rewind.
                onEnterPage(mainActivity);
            });
        }
    }

    @Override
    public void onSessionEnded() {
        MainActivity mainActivity = this.activityRef.get();
        if (mainActivity != null) {
            mainActivity.runOnUiThread(() -> {
                onSessionEnd(mainActivity);
            });
        }
    }

    @Override
    public void onItemChanged(int i, LearnMode learnMode) {
        MainActivity mainActivity = this.activityRef.get();
        if (mainActivity != null) {
            mainActivity.runOnUiThread(() -> {
                notifyItemChanged(i, learnMode);
            });
        }
    }

    @Override
    public void onQueueEmpty() {
        MainActivity mainActivity = this.activityRef.get();
        if (mainActivity != null) {
            mainActivity.runOnUiThread(() -> {
                notifyQueueEmpty();
            });
        }
    }

    @Override
    public void onPairLoaded(String str, String str2) {
        MainActivity mainActivity = this.activityRef.get();
        if (mainActivity != null) {
            mainActivity.runOnUiThread(() -> {
                notifyPairLoaded(str, str2);
            });
        }
    }

    @Override
    public void onTranslationError(String str, int i) {
        MainActivity mainActivity = this.activityRef.get();
        if (mainActivity != null) {
            mainActivity.runOnUiThread(() -> {
                notifySentenceProgress(str, i);
            });
        }
    }

    @Override
    public void onModeChanged(int i) {
        MainActivity mainActivity = this.activityRef.get();
        if (mainActivity != null) {
            mainActivity.runOnUiThread(() -> {
                notifyModeChanged(i);
            });
        }
    }

    @Override
    public void onReady() {
        MainActivity mainActivity = this.activityRef.get();
        if (mainActivity != null) {
            mainActivity.runOnUiThread(() -> {
                notifyReady();
            });
        }
    }

    @Override
    public void onSpeedChanged(int i) {
        MainActivity mainActivity = this.activityRef.get();
        if (mainActivity != null) {
            mainActivity.runOnUiThread(() -> {
                notifySpeedChanged(i);
            });
        }
    }

    @Override
    public void onMediaButton() {
        MainActivity mainActivity = this.activityRef.get();
        if (mainActivity != null) {
            mainActivity.runOnUiThread(() -> {
                notifyMediaButton();
            });
        }
    }

    @Override
    public void onStatusWithText(int i, String str) {
        MainActivity mainActivity = this.activityRef.get();
        if (mainActivity != null) {
            mainActivity.runOnUiThread(() -> {
                // Both the code and the text reach the error dialog.
                showErrorDialogOf(mainActivity, i, str);
            });
        }
    }

    @Override
    public void onProgressPercent(int i) {
        MainActivity mainActivity = this.activityRef.get();
        if (mainActivity != null) {
            mainActivity.runOnUiThread(() -> {
                // The int is shown as an error code, not as a progress value.
                showErrorCodeOf(mainActivity, i);
            });
        }
    }

    @Override
    public void onFocusLost() {
        MainActivity mainActivity = this.activityRef.get();
        if (mainActivity != null) {
            mainActivity.runOnUiThread(() -> {
                notifyFocusLost();
            });
        }
    }

    @Override
    public void onIndexSelected(Integer num) {
        MainActivity mainActivity = this.activityRef.get();
        if (mainActivity != null) {
            mainActivity.runOnUiThread(() -> {
                notifyIndexSelected(num);
            });
        }
    }

    @Override
    public void onDismissed() {
        MainActivity mainActivity = this.activityRef.get();
        if (mainActivity != null) {
            mainActivity.runOnUiThread(() -> {
                mainActivity.showErrorNotice();
            });
        }
    }

    /**
     * Resumes every registered page on the UI thread.
     */
    void resumePages() {
        MainActivity mainActivity = this.activityRef.get();
        if (mainActivity != null) {
            mainActivity.runOnUiThread(() -> {
                notifyResume();
            });
        }
    }

    public void setPageIndex(int i) {
        MainActivity mainActivity = this.activityRef.get();
        if (mainActivity != null) {
            mainActivity.runOnUiThread(() -> {
                setPagesIndex(i);
            });
        }
    }

    @Override
    public void onRelease() {
        MainActivity mainActivity = this.activityRef.get();
        if (mainActivity != null) {
            mainActivity.runOnUiThread(() -> {
                mainActivity.checkBatteryOptimization();
            });
        }
    }

    // Pauses every page; if there are pages and none of them is shown, falls back to the reading page.
    void dismissIfIdle() {
        // Runs on the caller's thread, with no UI hop. values is a live view, so both loops see
        // pages added or removed meanwhile.
        Collection<BaseScreen> values = this.pages.values();
        Iterator<BaseScreen> it = values.iterator();
        while (it.hasNext()) {
            it.next().onPause();
        }
        // With no pages there is nothing to fall back from, so the reading page is not forced.
        if (values.isEmpty()) {
            return;
        }
        Iterator<BaseScreen> it2 = values.iterator();
        while (it2.hasNext()) {
            // A single shown page is enough to keep the current page.
            if (it2.next().shown) {
                return;
            }
        }
        MainActivity mainActivity = this.activityRef.get();
        if (mainActivity != null) {
            mainActivity.showReadingPage();
        }
    }

    /**
     * Returns null when no page is registered at that position.
     */
    BaseScreen removePage(Integer num) {
        return this.pages.remove(num);
    }

    public void releasePages() {
        MainActivity mainActivity = this.activityRef.get();
        if (mainActivity != null) {
            mainActivity.runOnUiThread(() -> {
                notifyReleased();
            });
        }
    }

    /**
     * Unlike the notifiers, this runs synchronously on the caller's thread.
     */
    public void applySettings(Book2 webBook) {
        for (BaseScreen component : this.pages.values()) {
            component.setBook(webBook);
        }
    }

    void updatePagesShown(int i) {
        MainActivity mainActivity = this.activityRef.get();
        if (mainActivity != null) {
            mainActivity.runOnUiThread(() -> {
                notifyUpdateShown(i);
            });
        }
    }

    @Override
    public void onNotice(String str) {
        MainActivity mainActivity = this.activityRef.get();
        if (mainActivity != null) {
            mainActivity.runOnUiThread(() -> {
                openNextBookOf(mainActivity, str);
            });
        }
    }

    /**
     * Hands the text to every page, including pages that are not shown.
     */
    private void sendText(String str) {
        for (BaseScreen component : this.pages.values()) {
            component.onTextChanged(str);
        }
    }

    private static void openNextBookOf(MainActivity mainActivity, String str) {
        mainActivity.openNextBook(str);
    }

    private void notifySpeechPaused() {
        for (BaseScreen component : this.pages.values()) {
            component.onSpeechPaused();
        }
    }

    private void notifySpeechResumed() {
        for (BaseScreen component : this.pages.values()) {
            component.onSpeechResumed();
        }
    }

    private static void showCloudSetupErrorOf(MainActivity mainActivity, String str) {
        mainActivity.showCloudSetupError(str);
    }

    private void notifyResume() {
        for (BaseScreen component : this.pages.values()) {
            component.onResume();
        }
    }

    private void setPagesIndex(int i) {
        for (BaseScreen component : this.pages.values()) {
            component.onPageChanged(i);
        }
    }

    private void notifySpeechFinished() {
        for (BaseScreen component : this.pages.values()) {
            component.onSpeechFinished();
        }
    }

    private static void showLoginRequiredOf(MainActivity mainActivity, String str) {
        mainActivity.showLoginRequired(str);
    }

    private static void showNotEnoughCreditOf(MainActivity mainActivity, String str) {
        mainActivity.showNotEnoughCredit(str);
    }

    private void notifyProgress(int i) {
        for (BaseScreen component : this.pages.values()) {
            component.onProgressChanged(i);
        }
    }

    private void notifyPlayRequested() {
        for (BaseScreen component : this.pages.values()) {
            component.onPlayRequested();
        }
    }

    /**
     * The paused icon is set before the pages handle the stop.
     */
    private void onLeaveReader(MainActivity mainActivity) {
        mainActivity.applyPausedIcon();
        for (BaseScreen component : this.pages.values()) {
            component.onStopRequested();
        }
    }

    private void notifyPauseRequested() {
        for (BaseScreen component : this.pages.values()) {
            component.onPauseRequested();
        }
    }

    private void onEnterPage(MainActivity mainActivity) {
        mainActivity.applyPlayingIcon();
        for (BaseScreen component : this.pages.values()) {
            component.onRewindRequested();
        }
    }

    /**
     * Same order as a stop: paused icon first, then the pages.
     */
    private void onSessionEnd(MainActivity mainActivity) {
        mainActivity.applyPausedIcon();
        for (BaseScreen component : this.pages.values()) {
            component.onSessionEnded();
        }
    }

    private void notifyItemChanged(int i, LearnMode learnMode) {
        for (BaseScreen component : this.pages.values()) {
            component.onItemChanged(i, learnMode);
        }
    }

    private void notifyQueueEmpty() {
        for (BaseScreen component : this.pages.values()) {
            component.onQueueEmpty();
        }
    }

    private void notifyPairLoaded(String str, String str2) {
        for (BaseScreen component : this.pages.values()) {
            component.onPairLoaded(str, str2);
        }
    }

    private void notifySentenceProgress(String str, int i) {
        for (BaseScreen component : this.pages.values()) {
            component.onTranslationError(str, i);
        }
    }

    private void notifyModeChanged(int i) {
        for (BaseScreen component : this.pages.values()) {
            component.onModeChanged(i);
        }
    }

    private void notifyReady() {
        for (BaseScreen component : this.pages.values()) {
            component.onReady();
        }
    }

    private void notifySpeedChanged(int i) {
        for (BaseScreen component : this.pages.values()) {
            component.onSpeedChanged(i);
        }
    }

    private void notifyMediaButton() {
        for (BaseScreen component : this.pages.values()) {
            component.onMediaButton();
        }
    }

    private static void showErrorDialogOf(MainActivity mainActivity, int i, String str) {
        // The FAB is reset to idle before the error dialog opens.
        mainActivity.applyIdleFab();
        DialogHelper.showError(mainActivity, i, str);
    }

    private static void showErrorCodeOf(MainActivity mainActivity, int i) {
        mainActivity.applyIdleFab();
        DialogHelper.showError(mainActivity, i);
    }

    private void notifyFocusLost() {
        for (BaseScreen component : this.pages.values()) {
            component.onFocusLost();
        }
    }

    private void notifyIndexSelected(Integer num) {
        for (BaseScreen component : this.pages.values()) {
            component.onIndexSelected(num);
        }
    }

    private void notifyReleased() {
        for (BaseScreen component : this.pages.values()) {
            component.onReleased();
        }
    }

    /**
     * Each page receives the selected position and compares it with its own.
     */
    private void notifyUpdateShown(int i) {
        for (BaseScreen component : this.pages.values()) {
            component.updateShown(i);
        }
    }

    /**
     * Registers the activity with ActivityFeedback, which serves it back through activityRef.
     */
    MainActivityCallbacks(MainActivity mainActivity) {
        super(mainActivity);
    }
}
