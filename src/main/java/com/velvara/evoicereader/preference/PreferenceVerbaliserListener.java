package com.velvara.evoicereader.preference;

import com.velvara.evoicereader.verbaliser.ActivityFeedback;

/**
 * The narration service's feedback while the voice settings are open: the outcome of loading an
 * engine goes to the settings screen, on its UI thread. The hooks are those MainActivityCallbacks
 * answers for the same events.
 */
class PreferenceVerbaliserListener extends ActivityFeedback<TtsPreferenceActivity> {

    PreferenceVerbaliserListener(TtsPreferenceActivity activity) {
        super(activity);
    }

    private void post(java.util.function.Consumer<TtsPreferenceActivity> action) {
        TtsPreferenceActivity activity = activityRef.get();
        if (activity != null) {
            activity.runOnUiThread(() -> action.accept(activity));
        }
    }

    /** The engine is ready (its language or voice is set). */
    @Override
    public void onTtsReady() {
        post(TtsPreferenceActivity::onEngineSetupSuccess);
    }

    /** The engine failed with a message about it. */
    @Override
    public void onErrorWithDetail(int status, String engine) {
        post(activity -> activity.showEngineSetupError(status, engine));
    }

    /** The engine failed with a message. */
    @Override
    public void onError(int messageId) {
        post(activity -> activity.showSetupError(messageId));
    }

    /** A cloud engine needs a sign-in. */
    @Override
    public void onLoginRequired(String engine) {
        post(activity -> activity.openLoginRequired(engine));
    }

    /** A cloud engine has no credit left. */
    @Override
    public void onNotEnoughCredit(String engine) {
        post(activity -> activity.openNotEnoughCredit(engine));
    }

    /** A cloud engine could not be set up. */
    @Override
    public void onCloudSetupError(String engine) {
        post(activity -> activity.openCloudSetupError(engine));
    }
}
