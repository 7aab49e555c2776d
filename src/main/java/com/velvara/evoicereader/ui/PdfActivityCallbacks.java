/*
 * Relays the onPdfTextDetectionNeeded feedback to the PDF preference activity by running
 * showFragmentMessage on the UI thread, and drops it when activityRef yields null.
 */
package com.velvara.evoicereader.ui;

import com.velvara.evoicereader.verbaliser.ActivityFeedback;

public class PdfActivityCallbacks extends ActivityFeedback<PDFPreferenceActivity> {

    PdfActivityCallbacks(PDFPreferenceActivity activity) {
        super(activity);
    }

    @Override
    public void onPdfTextDetectionNeeded() {
        final PDFPreferenceActivity activity = activityRef.get();
        if (activity == null) return;

        activity.runOnUiThread(() -> {
            activity.showFragmentMessage();
        });
    }
}
