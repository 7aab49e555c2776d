/*
 * Receives playback, book, translation and account events through the ActivityFeedback callbacks
 * and relays them to the main activity and to every registered page screen. Pages are registered
 * by position with addPage and dropped with removePage. Most handlers post a runnable to the UI
 * thread that loops over the page map and calls the matching method on each screen. Account, cloud
 * and error events go to the activity instead, and the two error handlers first call applyIdleFab.
 * Every handler first resolves the activity from activityRef and silently drops the event when
 * that yields null.
 */
package com.velvara.evoicereader.ui;

import app.book.Book2;

import app.dialog.DialogHelper;

import java.util.Collection;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

import learn.LearnMode;

import com.velvara.evoicereader.verbaliser.ActivityFeedback;

class MainActivityCallbacks extends ActivityFeedback<MainActivity> {
    /**
     * Live pages keyed by pager position. A ConcurrentHashMap lets entries be added or removed
     * while another thread walks values() without a ConcurrentModificationException. Each loop
     * sees the pages present when it runs, so a page registered before a posted runnable executes
     * still receives that event.
     */
    private final ConcurrentHashMap<Integer, BaseScreen> pages = new ConcurrentHashMap();

    @Override
    public void onTtsReady() {
        // The activity is read once on the calling thread and captured by the lambda, so that same
        // instance is used when the posted runnable runs.
        MainActivity mainActivity = this.activityRef.get();
        if (mainActivity != null) {
            // runOnUiThread runs the action at once when the caller is already on the UI thread,
            // and otherwise queues it.
            mainActivity.runOnUiThread(() -> {
                notifyTtsReady();
            });
        }
    }

    @Override
    public void onBookLoaded() {
        MainActivity mainActivity = this.activityRef.get();
        if (mainActivity != null) {
            mainActivity.runOnUiThread(() -> {
                notifyBookLoaded();
            });
        }
    }

    @Override
    public void onCloudSetupError(String str) {
        MainActivity mainActivity = this.activityRef.get();
        if (mainActivity != null) {
            mainActivity.runOnUiThread(() -> {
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
    public void onLoginRequired(String str) {
        MainActivity mainActivity = this.activityRef.get();
        if (mainActivity != null) {
            mainActivity.runOnUiThread(() -> {
                // Login prompts go to the activity alone; no page is notified.
                showLoginRequiredOf(mainActivity, str);
            });
        }
    }

    @Override
    public void onTranslationLoginRequired() {
        MainActivity mainActivity = this.activityRef.get();
        if (mainActivity != null) {
            mainActivity.runOnUiThread(() -> {
                mainActivity.showTranslationLogin();
            });
        }
    }

    @Override
    public void onNotEnoughCredit(String str) {
        MainActivity mainActivity = this.activityRef.get();
        if (mainActivity != null) {
            mainActivity.runOnUiThread(() -> {
                // The engine name goes to the activity's not-enough-credit display.
                showNotEnoughCreditOf(mainActivity, str);
            });
        }
    }

    @Override
    public void onChapterLoaded(int i) {
        MainActivity mainActivity = this.activityRef.get();
        if (mainActivity != null) {
            mainActivity.runOnUiThread(() -> {
                notifyChapterLoaded(i);
            });
        }
    }

    @Override
    public void onLearningPauseEnded() {
        MainActivity mainActivity = this.activityRef.get();
        if (mainActivity != null) {
            mainActivity.runOnUiThread(() -> {
                notifyLearningPauseEnded();
            });
        }
    }

    /**
     * Registers a page under its pager position on the caller's thread. A second call with the
     * same key replaces the earlier screen, which then stops receiving events.
     */
    void addPage(Integer num, BaseScreen component) {
        this.pages.put(num, component);
    }

    @Override
    public void onStopRequested() {
        MainActivity mainActivity = this.activityRef.get();
        if (mainActivity != null) {
            // stopPlayback is called directly on the calling thread before the UI work is queued,
            // so it does not wait for the posted icon and page update.
            mainActivity.stopPlayback();
            mainActivity.runOnUiThread(() -> {
                notifyStopRequested(mainActivity);
            });
        }
    }

    /**
     * Not an ActivityFeedback override: it pushes the given text to every page's onTextChanged on
     * the UI thread.
     */
    public void speak(String str) {
        MainActivity mainActivity = this.activityRef.get();
        if (mainActivity != null) {
            mainActivity.runOnUiThread(() -> {
                sendText(str);
            });
        }
    }

    @Override
    public void onSentenceStarted() {
        MainActivity mainActivity = this.activityRef.get();
        if (mainActivity != null) {
            mainActivity.runOnUiThread(() -> {
                notifySentenceStarted();
            });
        }
    }

    @Override
    public void onSpeakingStarted() {
        MainActivity mainActivity = this.activityRef.get();
        if (mainActivity != null) {
            mainActivity.runOnUiThread(() -> {
                // The icon is switched to playing before the pages are told.
                notifySpeakingStarted(mainActivity);
            });
        }
    }

    @Override
    public void onSpeakingStopped() {
        MainActivity mainActivity = this.activityRef.get();
        if (mainActivity != null) {
            mainActivity.runOnUiThread(() -> {
                notifySpeakingStopped(mainActivity);
            });
        }
    }

    @Override
    public void onLearningPauseStarted(int i, LearnMode learnMode) {
        MainActivity mainActivity = this.activityRef.get();
        if (mainActivity != null) {
            mainActivity.runOnUiThread(() -> {
                notifyLearningPauseStarted(i, learnMode);
            });
        }
    }

    @Override
    public void onPauseToggled() {
        MainActivity mainActivity = this.activityRef.get();
        if (mainActivity != null) {
            mainActivity.runOnUiThread(() -> {
                notifyPauseToggled();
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
                notifyTranslationError(str, i);
            });
        }
    }

    @Override
    public void onTranslatorError(int i) {
        MainActivity mainActivity = this.activityRef.get();
        if (mainActivity != null) {
            mainActivity.runOnUiThread(() -> {
                notifyTranslatorError(i);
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
    public void onTranslationVoiceError(int i) {
        MainActivity mainActivity = this.activityRef.get();
        if (mainActivity != null) {
            mainActivity.runOnUiThread(() -> {
                notifyTranslationVoiceError(i);
            });
        }
    }

    @Override
    public void onTranslationVoiceReady() {
        MainActivity mainActivity = this.activityRef.get();
        if (mainActivity != null) {
            mainActivity.runOnUiThread(() -> {
                notifyTranslationVoiceReady();
            });
        }
    }

    @Override
    public void onErrorWithDetail(int i, String str) {
        MainActivity mainActivity = this.activityRef.get();
        if (mainActivity != null) {
            mainActivity.runOnUiThread(() -> {
                // Uses the dialog overload that takes both a code and a message; onError below
                // uses the code-only overload.
                showErrorDialogOf(mainActivity, i, str);
            });
        }
    }

    @Override
    public void onError(int i) {
        MainActivity mainActivity = this.activityRef.get();
        if (mainActivity != null) {
            mainActivity.runOnUiThread(() -> {
                // The int is shown as an error code.
                showErrorCodeOf(mainActivity, i);
            });
        }
    }

    @Override
    public void onChapterChanged() {
        MainActivity mainActivity = this.activityRef.get();
        if (mainActivity != null) {
            mainActivity.runOnUiThread(() -> {
                notifyChapterChanged();
            });
        }
    }

    @Override
    public void onChapterDownloadStateChanged(Integer num) {
        MainActivity mainActivity = this.activityRef.get();
        if (mainActivity != null) {
            mainActivity.runOnUiThread(() -> {
                notifyChapterDownloadStateChanged(num);
            });
        }
    }

    @Override
    public void onNothingToSpeak() {
        MainActivity mainActivity = this.activityRef.get();
        if (mainActivity != null) {
            mainActivity.runOnUiThread(() -> {
                // Nothing to speak is reported only through the activity's error notice. Pages are
                // not told, and no icon is changed.
                mainActivity.showErrorNotice();
            });
        }
    }

    /**
     * Posts onResume to every registered page on the UI thread.
     */
    void resumePages() {
        MainActivity mainActivity = this.activityRef.get();
        if (mainActivity != null) {
            mainActivity.runOnUiThread(() -> {
                notifyResume();
            });
        }
    }

    /**
     * Tells every page which pager index is current via onPageChanged, on the UI thread.
     */
    public void setPageIndex(int i) {
        MainActivity mainActivity = this.activityRef.get();
        if (mainActivity != null) {
            mainActivity.runOnUiThread(() -> {
                setPagesIndex(i);
            });
        }
    }

    @Override
    public void onSpeakingStarting() {
        MainActivity mainActivity = this.activityRef.get();
        if (mainActivity != null) {
            mainActivity.runOnUiThread(() -> {
                mainActivity.checkBatteryOptimization();
            });
        }
    }

    // Pauses every page; if there are pages and none of them is shown, falls back to the reading page.
    void dismissIfIdle() {
        // values() is a live view of the map, so both passes below see pages added or removed
        // meanwhile.
        Collection<BaseScreen> values = this.pages.values();
        Iterator<BaseScreen> it = values.iterator();
        while (it.hasNext()) {
            // Every page is paused first, even when the method then returns early.
            it.next().onPause();
        }
        // An empty map returns here, so showReadingPage is only reached when at least one page
        // exists and none has shown set.
        if (values.isEmpty()) {
            return;
        }
        Iterator<BaseScreen> it2 = values.iterator();
        while (it2.hasNext()) {
            // A single shown page is enough to stop here. For example, with pages at 0, 2 and 4
            // where only 2 has shown true, the method returns and showReadingPage is skipped.
            if (it2.next().shown) {
                return;
            }
        }
        // Unlike most methods here, this runs on the caller's thread and calls showReadingPage
        // directly rather than through runOnUiThread.
        MainActivity mainActivity = this.activityRef.get();
        if (mainActivity != null) {
            mainActivity.showReadingPage();
        }
    }

    /**
     * Returns the removed screen, or null when nothing was registered under that position. The
     * pager adapter uses the null case to skip removeContent.
     */
    BaseScreen removePage(Integer num) {
        return this.pages.remove(num);
    }

    /**
     * Posts onReleased to every page on the UI thread. The map is left intact, so entries stay
     * registered until removePage.
     */
    public void releasePages() {
        MainActivity mainActivity = this.activityRef.get();
        if (mainActivity != null) {
            mainActivity.runOnUiThread(() -> {
                notifyReleased();
            });
        }
    }

    /**
     * Hands the given book to every registered page synchronously on the caller's thread. Pages
     * registered later do not receive it from here.
     */
    public void applySettings(Book2 webBook) {
        for (BaseScreen component : this.pages.values()) {
            component.setBook(webBook);
        }
    }

    /**
     * Posts the newly selected position to every page's updateShown; the pager adapter calls this
     * from onPageSelected.
     */
    void updatePagesShown(int i) {
        MainActivity mainActivity = this.activityRef.get();
        if (mainActivity != null) {
            mainActivity.runOnUiThread(() -> {
                notifyUpdateShown(i);
            });
        }
    }

    @Override
    public void onBookFinished(String str) {
        MainActivity mainActivity = this.activityRef.get();
        if (mainActivity != null) {
            mainActivity.runOnUiThread(() -> {
                openNextBookOf(mainActivity, str);
            });
        }
    }

    /**
     * Each private fan-out helper below is invoked only from inside a runOnUiThread runnable
     * above, so every loop runs on the UI thread.
     */
    private void sendText(String str) {
        for (BaseScreen component : this.pages.values()) {
            component.onTextChanged(str);
        }
    }

    /**
     * The static helpers take the activity captured by the caller rather than rereading
     * activityRef, so they act on the same instance that passed the null check.
     */
    private static void openNextBookOf(MainActivity mainActivity, String str) {
        mainActivity.openNextBook(str);
    }

    private void notifyTtsReady() {
        for (BaseScreen component : this.pages.values()) {
            component.onTtsReady();
        }
    }

    private void notifyBookLoaded() {
        for (BaseScreen component : this.pages.values()) {
            component.onBookLoaded();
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

    private void notifyChapterLoaded(int i) {
        for (BaseScreen component : this.pages.values()) {
            component.onChapterLoaded(i);
        }
    }

    private void notifyLearningPauseEnded() {
        for (BaseScreen component : this.pages.values()) {
            component.onLearningPauseEnded();
        }
    }

    private void notifyStopRequested(MainActivity mainActivity) {
        // Stop requests and stopped speech both set the paused icon before the pages are told, the
        // same order notifySpeakingStarted uses for the playing icon.
        mainActivity.applyPausedIcon();
        for (BaseScreen component : this.pages.values()) {
            component.onStopRequested();
        }
    }

    private void notifySentenceStarted() {
        for (BaseScreen component : this.pages.values()) {
            component.onSentenceStarted();
        }
    }

    private void notifySpeakingStarted(MainActivity mainActivity) {
        mainActivity.applyPlayingIcon();
        for (BaseScreen component : this.pages.values()) {
            component.onSpeakingStarted();
        }
    }

    private void notifySpeakingStopped(MainActivity mainActivity) {
        mainActivity.applyPausedIcon();
        for (BaseScreen component : this.pages.values()) {
            component.onSpeakingStopped();
        }
    }

    private void notifyLearningPauseStarted(int i, LearnMode learnMode) {
        for (BaseScreen component : this.pages.values()) {
            component.onLearningPauseStarted(i, learnMode);
        }
    }

    private void notifyPauseToggled() {
        for (BaseScreen component : this.pages.values()) {
            component.onPauseToggled();
        }
    }

    private void notifyPairLoaded(String str, String str2) {
        for (BaseScreen component : this.pages.values()) {
            component.onPairLoaded(str, str2);
        }
    }

    private void notifyTranslationError(String str, int i) {
        for (BaseScreen component : this.pages.values()) {
            component.onTranslationError(str, i);
        }
    }

    private void notifyTranslatorError(int i) {
        for (BaseScreen component : this.pages.values()) {
            component.onTranslatorError(i);
        }
    }

    private void notifyReady() {
        for (BaseScreen component : this.pages.values()) {
            component.onReady();
        }
    }

    private void notifyTranslationVoiceError(int i) {
        for (BaseScreen component : this.pages.values()) {
            component.onTranslationVoiceError(i);
        }
    }

    private void notifyTranslationVoiceReady() {
        for (BaseScreen component : this.pages.values()) {
            component.onTranslationVoiceReady();
        }
    }

    private static void showErrorDialogOf(MainActivity mainActivity, int i, String str) {
        // The activity's button state is reset with applyIdleFab before the error dialog opens;
        // showErrorCodeOf below does the same for code-only errors.
        mainActivity.applyIdleFab();
        DialogHelper.showError(mainActivity, i, str);
    }

    private static void showErrorCodeOf(MainActivity mainActivity, int i) {
        mainActivity.applyIdleFab();
        DialogHelper.showError(mainActivity, i);
    }

    private void notifyChapterChanged() {
        for (BaseScreen component : this.pages.values()) {
            component.onChapterChanged();
        }
    }

    private void notifyChapterDownloadStateChanged(Integer num) {
        for (BaseScreen component : this.pages.values()) {
            component.onChapterDownloadStateChanged(num);
        }
    }

    private void notifyReleased() {
        for (BaseScreen component : this.pages.values()) {
            component.onReleased();
        }
    }

    private void notifyUpdateShown(int i) {
        for (BaseScreen component : this.pages.values()) {
            component.updateShown(i);
        }
    }

    /**
     * Passes the activity to ActivityFeedback, which supplies activityRef; MainPagerAdapter
     * creates this instance.
     */
    MainActivityCallbacks(MainActivity mainActivity) {
        super(mainActivity);
    }
}
