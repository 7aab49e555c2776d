/*
 * Lets the user choose a document to open. showFilePicker shows a prompt; confirming it builds a
 * picker intent for a fixed list of ebook, text, document and archive MIME types and hands it to
 * the caller's ActivityResultLauncher, which receives the chosen file. ACTION_OPEN_DOCUMENT is
 * tried first and ACTION_GET_CONTENT second, and only when both fail is an error dialog shown.
 */
package app.dialog;

import crash.CrashReporter;

import android.app.Activity;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;

import androidx.activity.result.ActivityResultLauncher;

import logging.Log;

import app.res.StringIds;

public class FilePicker {

    /**
     * The first failure is dropped without a trace; only the second is shown to the user, sent to
     * CrashReporter and logged.
     */
    private static void openFilePickerWithFallback(Activity caller, ActivityResultLauncher<Intent> filePickerLauncher, DialogInterface dialog, int which) {
        try {
            startFilePickerIntent(Intent.ACTION_OPEN_DOCUMENT, caller, filePickerLauncher);
        } catch (Exception e) {
            try {
                startFilePickerIntent(Intent.ACTION_GET_CONTENT, caller, filePickerLauncher);
            } catch (Exception fatal) {
                DialogHelper.showErrorDialog(caller, StringIds.WARNING_COULD_NOT_OPEN_FILE_CHOOSER,
                        StringIds.WARNING_INSTALL_FILE_MANAGER);
                CrashReporter.recordException(fatal);
                if (Log.isLoggable("FILE_CHOOSER", android.util.Log.ERROR)) {
                    Log.error("FILE_CHOOSER", "Error starting the file chooser.", fatal);
                }
            }
        }
    }

    public static void showFilePicker(Activity caller, ActivityResultLauncher<Intent> filePickerLauncher) {
        DialogHelper.showPromptDialog(caller,
                (dialog, which) -> openFilePickerWithFallback(caller, filePickerLauncher, dialog, which),
                StringIds.TA_SELECTOR_TITLE,
                StringIds.MAIN_ACTIVITY_OPEN);
    }

    private static void startFilePickerIntent(String action, Activity caller, ActivityResultLauncher<Intent> filePickerLauncher) throws Exception {
        Intent intent = new Intent(action);
        intent.setType("*/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        String[] extraMimeTypes = new String[]{"application/epub+zip", "application/epub",
                "application/pdf",
                "text/html", "application/xhtml+xml",
                "text/plain",

                // mobi
                "application/mobi",
                "application/azw",
                "application/azw3",
                "application/x-mobipocket-ebook",
                "application/x-mobi8-ebook",
                "application/vnd.amazon.ebook",
                "application/x-kindle-application",

                // fb2
                "application/fb2",
                "application/x-fb2",
                "application/fb2+xml",
                "application/fb2+zip",
                "application/x-fictionbook+xml",
                "application/x-fictionbook",
                "application/x-zip-compressed-fb2",

                // docx
                "application/vnd.openxmlformats-officedocument.wordprocessingml.document",

                // rtf
                "application/rtf",
                "text/rtf",

                "application/octet-stream",
                "application/x-compressed",
                "application/x-compressed-zip",
                "application/x-zip-compressed",
                "application/zip",
        };
        intent.putExtra(Intent.EXTRA_MIME_TYPES, extraMimeTypes);
        // The resolving component is recorded as a crash-report key, so later reports show which
        // picker app handled the request.
        ComponentName resolveActivity = intent.resolveActivity(caller.getPackageManager());
        if (resolveActivity == null) {
            throw new Exception("No activity can handle " + action + " intents.");
        } else {
            CrashReporter.setCustomKey("FilePicker", resolveActivity.flattenToShortString());
        }
        filePickerLauncher.launch(intent);
    }
}
