/*
 * Chooses a translation app and hands text to it. The saved choice wins; otherwise the first
 * installed package in a fixed order is used. Two maps give each known package a label resource
 * and an activity class. shareToTranslator first tries ACTION_SEND to that exact component, then
 * ACTION_PROCESS_TEXT, and if both fail it shows an error message. When the package is missing it
 * instead offers an install dialog, which opens the store app or, failing that, the store's web
 * page.
 */
package com.velvara.evoicereader.preference;

import logging.Log;

import app.dialog.DialogHelper;

import app.res.StringIds;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;

import com.velvara.evoicereader.App;

import java.util.Map;
import java.util.TreeMap;

public class TranslatorLinks {

    /**
     * TreeMap iterates its keys in sorted order. So getTranslatorLabels and getTranslatorPackages
     * return arrays in the same order, and index i of one matches index i of the other.
     */
    private static final Map<String,Integer> translatorLabels = new TreeMap<String,Integer>() {{
        put("com.deepl.mobiletranslator", StringIds.deeplTranslator);
        put("com.microsoft.translator", StringIds.microsoftTranslator);
        put("com.google.android.apps.translate", StringIds.googleTranslate);
    }};

    /**
     * Holds the same three keys as translatorLabels. Each value is used as the explicit activity
     * class in shareToTranslator.
     */
    private static final Map<String,String> translatorActivities = new TreeMap<String,String>() {{
        put("com.deepl.mobiletranslator", "com.deepl.mobiletranslator.MainActivity");
        put("com.microsoft.translator", "com.microsoft.translator.activity.translate.InAppTranslationActivity");
        put("com.google.android.apps.translate", "com.google.android.apps.translate.copydrop.gm3.TapToTranslateActivity");
    }};

    public static void showInstallDialog(Activity activity, String packageName) {
        try {
            DialogInterface.OnClickListener onYes = (dialog, which) -> openStorePage(activity, packageName, dialog, which);
            DialogInterface.OnClickListener onNo = (dialog, which) -> onNoClick(dialog, which);
            // A package with no label makes this null, and unboxing it for getString throws. The
            // catch logs the error and shows no dialog.
            int id = getLabelRes(packageName);
            String label = activity.getString(id);
            // The label fills two placeholders of the message format.
            String message = activity.getString(StringIds.installTranslatorMessage, label, label);
            DialogHelper.showConfirmDialog(activity, StringIds.installTranslatorTitle, message, onYes, onNo);
        } catch (Exception e) {
            if (Log.isLoggable("TRANSLATORS", android.util.Log.ERROR))
                Log.error("TRANSLATORS", "Can't open any activity to handle play store installs.", e);
        }
    }

    public static String getActivityName(String translator) {
        return translatorActivities.get(translator);
    }

    public static String getTranslatorPackage() {
        // findInstalledTranslator runs on every call, since the argument is evaluated even when a
        // choice is already saved.
        return AppPrefs.getTranslator(findInstalledTranslator());
    }

    public static String getTranslatorLabel() {
        String pkg = getTranslatorPackage();
        if ("com.deepl.mobiletranslator".equals(pkg)) {
            return App.context.getString(StringIds.deeplTranslator);
        } else
        if ("com.microsoft.translator".equals(pkg)) {
            return App.context.getString(StringIds.microsoftTranslator);
        } else
        if ("com.google.android.apps.translate".equals(pkg)) {
            return App.context.getString(StringIds.googleTranslate);
        }
        // fallback
        return App.context.getString(StringIds.translator);
    }

    private static String findInstalledTranslator() {
        // Checked in a fixed order of preference. The last package is returned without checking
        // that it is installed.
        if (isPackageInstalled("com.deepl.mobiletranslator"))
            return "com.deepl.mobiletranslator";
        if (isPackageInstalled("com.microsoft.translator"))
            return "com.microsoft.translator"; // 2nd choice
        return "com.google.android.apps.translate"; // default
    }

    static Integer getLabelRes(String packageName) {
        return translatorLabels.get(packageName);
    }

    static String[] getTranslatorLabels(Resources resources) {
        // values() follows key order, so labels[i] belongs to the package at index i of
        // getTranslatorPackages.
        Integer[] labels = translatorLabels.values().toArray(new Integer[]{});
        String[] result = new String[labels.length];
        for (int i = 0, imax = labels.length; i < imax; i++)
            result[i] = resources.getString(labels[i]);
        return result;
    }

    static String[] getTranslatorPackages() {
        return translatorLabels.keySet().toArray(new String[]{});
    }

    public static boolean isPackageInstalled(String packageName) {
        try {
            // getPackageInfo throws NameNotFoundException for a package that is not installed, and
            // any exception here counts as not installed.
            App.context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private static void openStorePage(Activity activity, String packageName, DialogInterface dialog, int which) {
        try {
            // The market scheme needs a store app. Without one, ActivityNotFoundException sends
            // control to the web URL.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
                activity.startActivity(intent);
            } catch (Exception e2) {
                if (Log.isLoggable("TRANSLATORS", android.util.Log.ERROR))
                    Log.error("TRANSLATORS", "Can't open any activity to handle play store installs.", e2);
                DialogHelper.showMessage(activity, StringIds.storeErrorTitle, StringIds.storeErrorMessage);
            }
        }
    }

    private static void onNoClick(DialogInterface dialog, int which) {
        // nothing to do
    }

    public static void shareToTranslator(Activity activity, String message) {
        String translatorPackage = TranslatorLinks.getTranslatorPackage();
        String translator = TranslatorLinks.getActivityName(translatorPackage);

        // When the chosen app is missing, no text is sent; the user is asked to install the app
        // instead.
        if (!TranslatorLinks.isPackageInstalled(translatorPackage)) {
            TranslatorLinks.showInstallDialog(activity, translatorPackage);
        } else {
            try {
                // The explicit component routes the text straight to the mapped activity, with no
                // app chooser.
                Intent intent = new Intent();
                intent.setType("text/plain");
                intent.setAction(Intent.ACTION_SEND);
                intent.putExtra(Intent.EXTRA_TEXT, message);
                intent.setComponent(new ComponentName(translatorPackage, translator));
                activity.startActivity(intent);
            } catch (Exception e) {
                if (Log.isLoggable("TRANSLATORS", android.util.Log.ERROR))
                    Log.error("TRANSLATORS", "Failed to start the old style translation activity.", e);
                // try again with the newer API
                try {
                    // The second attempt uses the same component but the process-text action, with
                    // the text marked read-only.
                    Intent intent = new Intent();
                    intent.setType("text/plain");
                    intent.setAction(Intent.ACTION_PROCESS_TEXT);
                    intent.putExtra(Intent.EXTRA_PROCESS_TEXT_READONLY, true);
                    intent.putExtra(Intent.EXTRA_PROCESS_TEXT, message);
                    intent.setComponent(new ComponentName(translatorPackage, translator));
                    activity.startActivity(intent);
                } catch (Exception e2) {
                    if (Log.isLoggable("TRANSLATORS", android.util.Log.ERROR))
                        Log.error("TRANSLATORS", "Failed to start the new style translation activity too.", e2);
                    // Reached only when both intents fail. The message names the current
                    // translator label.
                    DialogHelper.showMessage(activity, StringIds.translator,
                            StringIds.translationFailedMessage, TranslatorLinks.getTranslatorLabel());
                }
            }
        }
    }
}
