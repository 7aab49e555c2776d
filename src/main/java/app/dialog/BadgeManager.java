/*
 * Decides on each call whether to surface one badge and what tapping it opens. maybeShowBadge
 * waits out a random interval since the last badge, advances a rotation index stored in AppPrefs,
 * then tries the badge checks in order from that index and stops at the first that returns true.
 * Each check that decides to show stamps the last-show time in AppPrefs, and that stamp throttles
 * later calls. The donation check answers asynchronously and finishes on the UI thread. The same
 * code also works out playback-hour milestones and prompts about battery optimization on its own
 * random schedule.
 */
package app.dialog;

import app.quametix.DurationFormatter;

import donation.DonationChecker;
import donation.DonationDialog;
import donation.DonationLauncher;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.text.Html;
import android.text.Spanned;
import android.view.View;

import com.amazonaws.mobile.auth.core.internal.util.ThreadUtils;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.velvara.evoicereader.preference.AppPrefs;
import com.velvara.evoicereader.ui.account.AccountBaseActivity;
import com.velvara.evoicereader.ui.account.SfxManagementActivity;
import com.velvara.evoicereader.verbaliser.Verbaliser;

import androidx.appcompat.content.res.AppCompatResources;

import logging.Log;

import java.util.Objects;
import java.util.Random;

import app.res.DrawableRes;
import app.res.IdRes;
import app.res.StringIds;

/**
 * All members are static, and the only field besides milestones is random; the badge schedule
 * itself lives in AppPrefs. In milestones, row 0 ({0, 0}) is the floor that findMilestoneIndex
 * returns below 10 hours, and the rows must stay in ascending hour order for its downward scan to
 * work.
 */
public class BadgeManager {
    // The milestones to show when reached, in hours and string resource ids.
    static final int[][] milestones = {
            {0, 0},
            {10, StringIds.BADGE_MANAGER_MILESTONE_10H},
            {50, StringIds.BADGE_MANAGER_MILESTONE_50H},
            {100, StringIds.BADGE_MANAGER_MILESTONE_100H},
            {500, StringIds.BADGE_MANAGER_MILESTONE_500H},
            {1000, StringIds.BADGE_MANAGER_MILESTONE_1000H},
            {5000, StringIds.BADGE_MANAGER_MILESTONE_5000H},
            {10000, StringIds.BADGE_MANAGER_MILESTONE_10000H},
            {50000, StringIds.BADGE_MANAGER_MILESTONE_50000H},
            {100000, StringIds.BADGE_MANAGER_MILESTONE_100000H},
    };

    /**
     * Shared by both schedulers, which draw a new day window from it on every call, so the wait
     * varies from call to call.
     */
    private static final Random random = new Random();

    public static void maybeShowBadge(AccountBaseActivity activity) {
        try {
            long currentTime = System.currentTimeMillis();
            // A zero stored time means no badge has been recorded yet: the current time is saved
            // and nothing is shown, so the first badge waits at least two days.
            if (AppPrefs.getLastBadgeShowTime() == 0) {
                if (Log.isLoggable("BADGE_MAN", android.util.Log.DEBUG)) {
                    Log.debug("BADGE_MAN", "App just installed, will not show a badge.");
                }
                AppPrefs.setLastBadgeShowTime(currentTime);
                return;
            }
            // nextInt(3) + 2 gives 2, 3 or 4 days. For 3 days the cutoff is 3 × 86,400,000 =
            // 259,200,000 ms before now, and a last show later than that cutoff returns early.
            int maybeShowBadgeInDays = random.nextInt(3) + 2;
            if (AppPrefs.getLastBadgeShowTime() > currentTime - maybeShowBadgeInDays * 24 * 60 * 60 * 1000) {
                if (Log.isLoggable("BADGE_MAN", android.util.Log.DEBUG)) {
                    Log.debug("BADGE_MAN", "Badge shown less than " + maybeShowBadgeInDays + " days ago, will not show a badge.");
                }
                return;
            }
            // The index is advanced and saved before any check runs, so the next eligible call
            // starts one badge later even if this one shows nothing. A stored 5 gives (5 + 1) % 6
            // = 0, which wraps back to the notifications badge.
            int badgeIndex = (AppPrefs.getBadgeIndex() + 1) % 6; // there are 6 badges
            AppPrefs.setBadgeIndex(badgeIndex);
            if (Log.isLoggable("BADGE_MAN", android.util.Log.DEBUG)) {
                Log.debug("BADGE_MAN", "Current badge index is " + badgeIndex);
            }
            // Try to show the requested badge, then fall back to the following ones; only one is shown.
            switch (badgeIndex) {
                case 0:
                    // notifications badge
                    if (showNotificationsBadge(activity)) return;
                case 1:
                    // companion badge
                    if (showCompanionBadge(activity)) return;
                case 2:
                    // playback time badge
                    if (showPlaybackTimeBadge(activity)) return;
                case 3:
                    // SFX badge
                    if (showSfxBadge(activity)) return;
                // showFeedbackBadge always returns true, so the fall-through never goes past this
                // case and the donation check runs only when badgeIndex is exactly 5.
                case 4:
                    // feedback badge
                    if (showFeedbackBadge(activity)) return;
                // The donation result arrives later through a callback, so this case cannot report
                // success back into the chain.
                case 5:
                    // donation badge
                    queryDonationStatus(activity);
            }
        } catch (Exception e) {
            if (Log.isLoggable("BADGE_MAN", android.util.Log.ERROR)) {
                Log.error("BADGE_MAN", "Failed to show a badge.", e);
            }
        }
    }

    /**
     * Compares the highest milestone reached with the one stored in AppPrefs, which only
     * onMilestoneBadgeClicked updates, so a badge that is never tapped qualifies again on a later
     * call. Example: 73 hours gives index 2 (50 h), and a stored 10 shows the badge.
     */
    static boolean showPlaybackTimeBadge(Activity activity) {
        long hours = (DurationFormatter.getHours(AppPrefs.getPlaybackTime()));
        int milestoneToShowIndex = findMilestoneIndex(hours);
        long currentMilestoneHours = (milestones[milestoneToShowIndex][0]);
        if (currentMilestoneHours > AppPrefs.getPlaybackTimeMilestone()) {
            if (Log.isLoggable("BADGE_MAN", android.util.Log.DEBUG)) {
                Log.debug("BADGE_MAN", "Showing badge 2 (PLAYBACK_TIME_BADGE)");
            }
            AppPrefs.setLastBadgeShowTime(System.currentTimeMillis());
            // The lambda captures the milestone and hours computed now, so the dialog reports the
            // values from when the badge was shown, not from when it was tapped.
            showBadgeButton(DrawableRes.ic_menu_time, v -> onMilestoneBadgeClicked(currentMilestoneHours, activity, milestoneToShowIndex, hours, v), activity);
            return true;
        } else {
            if (Log.isLoggable("BADGE_MAN", android.util.Log.DEBUG)) {
                Log.debug("BADGE_MAN", "Badge 2 (PLAYBACK_TIME_BADGE) will not be shown, no new milestone reached.");
            }
            return false;
        }
    }

    /**
     * Shows the dialog for the current milestone directly and, unlike the badge path, leaves the
     * stored milestone unchanged.
     */
    public static void showPlaybackTimeDialog(Activity activity) {
        long hours = (DurationFormatter.getHours(AppPrefs.getPlaybackTime()));
        showMilestoneDialog(activity, findMilestoneIndex(hours), hours);
    }

    /**
     * The last row has no next target, so its template gets hours, whole days and whole years by
     * integer division. Other rows get hours and the hours left to the next row; 73 hours at index
     * 2 gives 100 − 73 = 27. The text is parsed as HTML before it is shown.
     */
    private static void showMilestoneDialog(Activity activity, int milestoneToShowIndex, long hours) {
        String milestoneMessageTmpl = activity.getString(milestones[milestoneToShowIndex][1]);
        String milestoneMessage;
        if (milestoneToShowIndex + 1 == milestones.length) {
            milestoneMessage = activity.getString(StringIds.BADGE_MANAGER_FINAL_MILESTONE_TMPL, milestoneMessageTmpl, hours, hours / 24, hours / 24 / 365);
        } else {
            milestoneMessage = activity.getString(StringIds.BADGE_MANAGER_MILESTONE_TMPL, milestoneMessageTmpl, hours, milestones[milestoneToShowIndex + 1][0] - hours);
        }
        Spanned milestone = Html.fromHtml(milestoneMessage, Html.FROM_HTML_MODE_LEGACY);
        DialogHelper.showMessageDialog(activity, StringIds.CONGRATS, milestone);
    }

    /**
     * Scans down from the last row to the first whose hours do not exceed the input, stopping at
     * row 0. Examples: 73 gives 2, 100 gives 3, 9 gives 0, and 100000 or more gives the last
     * index.
     */
    static int findMilestoneIndex(long hours) {
        int milestoneToShowIndex = milestones.length - 1;
        while (milestoneToShowIndex > 0 && (milestones[milestoneToShowIndex][0]) > hours) {
            milestoneToShowIndex--;
        }
        return milestoneToShowIndex;
    }

    /**
     * True once playback reaches the first real milestone of 10 hours; below that
     * findMilestoneIndex returns row 0, whose hours are 0.
     */
    public static boolean hasReachedMilestone() {
        long hours = (DurationFormatter.getHours(AppPrefs.getPlaybackTime()));
        int milestoneToShowIndex = findMilestoneIndex(hours);
        return milestones[milestoneToShowIndex][0] > 0;
    }

    /**
     * Runs from a click listener, so errors building or showing the donation dialog are logged
     * rather than thrown.
     */
    private static void onDonationBadgeClicked(AccountBaseActivity activity, View v) {
        try {
            DonationDialog donationDialog = new DonationDialog(activity);
            donationDialog.showDonationDialog();
        } catch (Exception e) {
            if (Log.isLoggable("BADGE_MAN", android.util.Log.ERROR)) {
                Log.error("BADGE_MAN", "Failed to show the the donation dialog from the donation badge.", e);
            }
        }
    }

    private static void onDonationConfirmed(AccountBaseActivity activity, DialogInterface dialog, int which) {
        DonationLauncher.launch(activity);
    }

    private static void onDonationCancelled(DialogInterface dialog, int which) {
    }

    /**
     * Opened by the feedback badge. It shows the feedback title, message and button text, and its
     * confirm action calls onDonationConfirmed.
     */
    private static void showDonationBadgeDialog(AccountBaseActivity activity, View v) {
        try {
            DialogHelper.showConfirmDialog(activity, StringIds.FEEDBACK_BADGE_TITLE, StringIds.FEEDBACK_BADGE_MSG,
                    StringIds.FEEDBACK_BADGE_BUTTON_TEXT, StringIds.CANCEL, (dialog, which) -> onDonationConfirmed(activity, dialog, which), (dialog, which) -> onDonationCancelled(dialog, which));
        } catch (Exception e) {
            if (Log.isLoggable("BADGE_MAN", android.util.Log.ERROR)) {
                Log.error("BADGE_MAN", "Failed to show the the donation dialog from the donation badge.", e);
            }
        }
    }

    /**
     * The milestone is recorded as acknowledged before the dialog is shown, so the same milestone
     * does not raise the badge again even if the dialog fails.
     */
    private static void onMilestoneBadgeClicked(long currentMilestoneHours, Activity activity, int milestoneToShowIndex, long hours, View v) {
        try {
            AppPrefs.setPlaybackTimeMilestone(currentMilestoneHours);
            showMilestoneDialog(activity, milestoneToShowIndex, hours);
        } catch (Exception e) {
            if (Log.isLoggable("BADGE_MAN", android.util.Log.ERROR)) {
                Log.error("BADGE_MAN", "Failed to show the the playback time milestone dialog.", e);
            }
        }
    }

    /**
     * Shows only while the stored pack is exactly "none" or "sample". A null pack or any other
     * value returns false and lets the chain fall through.
     */
    static boolean showSfxBadge(AccountBaseActivity activity) {
        String sfxPack = AppPrefs.getSfxPack();
        if ("none".equals(sfxPack) || "sample".equals(sfxPack)) {
            if (Log.isLoggable("BADGE_MAN", android.util.Log.DEBUG)) {
                Log.debug("BADGE_MAN", "Showing badge 3 (SFX_BADGE)");
            }
            AppPrefs.setLastBadgeShowTime(System.currentTimeMillis());
            showBadgeButton(DrawableRes.ic_menu_enlarge, v -> showSfxDialog(activity, v), activity);
            return true;
        } else {
            if (Log.isLoggable("BADGE_MAN", android.util.Log.DEBUG)) {
                Log.debug("BADGE_MAN", "Badge 3 (SFX_BADGE) will not be shown, already using a purchased sfx pack.");
            }
            return false;
        }
    }

    /**
     * Checked only on Android 13 (TIRAMISU) and later; older versions return false. The show time
     * is stamped before the permission request, so the throttle applies even when the request
     * returns false and the chain moves on to the next badge.
     */
    static boolean showNotificationsBadge(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            NotificationManager notificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
            // A missing NotificationManager is handled the same way as notifications being turned
            // off.
            if (notificationManager == null || !notificationManager.areNotificationsEnabled()) {
                if (Log.isLoggable("BADGE_MAN", android.util.Log.DEBUG)) {
                    Log.debug("BADGE_MAN", "Showing badge 0 (NOTIFICATIONS_BADGE)");
                }
                AppPrefs.setLastBadgeShowTime(System.currentTimeMillis());
                return DialogHelper.requestNotificationPermission(activity);
            } else {
                if (Log.isLoggable("BADGE_MAN", android.util.Log.DEBUG)) {
                    Log.debug("BADGE_MAN", "Badge 0 (NOTIFICATIONS_BADGE) will not be shown as notifications are already enabled.");
                }
                return false;
            }
        } else {
            if (Log.isLoggable("BADGE_MAN", android.util.Log.DEBUG)) {
                Log.debug("BADGE_MAN", "Badge 0 (NOTIFICATIONS_BADGE) will not be shown as notifications are already enabled.");
            }
            return false;
        }
    }

    /**
     * The confirm button opens SfxManagementActivity, and cancel does nothing.
     */
    private static void showSfxDialog(AccountBaseActivity activity, View v) {
        try {
            DialogHelper.showConfirmDialog(activity, StringIds.SFX_BADGE_TITLE, StringIds.SFX_BADGE_MSG,
                    StringIds.SFX_BADGE_BUTTON_TEXT, StringIds.CANCEL, (dialog, which) -> openSfxManagement(activity, dialog, which), (dialog, which) -> onSfxDialogCancelled(dialog, which));
        } catch (Exception e) {
            if (Log.isLoggable("BADGE_MAN", android.util.Log.ERROR)) {
                Log.error("BADGE_MAN", "Failed to show the the sfx dialog from the badge.", e);
            }
        }
    }

    private static void onSfxDialogCancelled(DialogInterface dialog, int which) {
    }

    private static void openSfxManagement(AccountBaseActivity activity, DialogInterface dialog, int which) {
        try {
            activity.startActivity(new Intent(activity, SfxManagementActivity.class));
        } catch (Exception e) {
            if (Log.isLoggable("BADGE_MAN", android.util.Log.ERROR)) {
                Log.error("BADGE_MAN", "Failed to launch the sfx management activity from the badge.", e);
            }
        }
    }

    /**
     * Reuses the single floating button found by IdRes.badgeFloatingButton: it replaces the icon
     * and click listener, shows the button, and schedules it to hide after 10,000 ms. Any setup
     * failure is caught and logged here and is not passed to the caller.
     */
    private static void showBadgeButton(int drawableId, View.OnClickListener onClickListener, Activity activity) {
        try {
            FloatingActionButton floatingActionButton = activity.findViewById(IdRes.badgeFloatingButton);
            floatingActionButton.setImageDrawable(AppCompatResources.getDrawable(activity, drawableId));
            floatingActionButton.setOnClickListener(v -> onBadgeButtonClicked(floatingActionButton, onClickListener, v));
            // Cancel the hiding of a prior badge.
            floatingActionButton.removeCallbacks(null);
            floatingActionButton.show();
            floatingActionButton.postDelayed(() -> dismissBadgeButton(floatingActionButton), 10000);
        } catch (Exception e) {
            if (Log.isLoggable("BADGE_MAN", android.util.Log.ERROR)) {
                Log.error("BADGE_MAN", "Failed to set up the badge floating button.", e);
            }
        }
    }

    /**
     * Hides the button first and ignores any failure in doing so, so the badge's own click action
     * still runs.
     */
    private static void onBadgeButtonClicked(FloatingActionButton floatingActionButton, View.OnClickListener onClickListener, View v) {
        try {
            floatingActionButton.hide();
        } catch (Exception e1) {
            // NOOP
        }
        onClickListener.onClick(v);
    }

    private static void dismissBadgeButton(FloatingActionButton floatingActionButton) {
        try {
            floatingActionButton.hide();
        } catch (Exception e) {
            // NOOP
        }
    }

    /**
     * Runs independently of the badge rotation. The first call only records the date. Later calls
     * go on once the stored date is older than a fresh 3–9 day window (nextInt(7) + 3), and this
     * method writes the stored date only when it was zero.
     */
    public static void checkBatteryOptimizations(Activity activity, Verbaliser verbaliser, Runnable finishActivity) {

        long lastBatteryCheckDate = AppPrefs.getLastBatteryCheckDate();
        if (lastBatteryCheckDate == 0) {
            AppPrefs.setLastBatteryCheckDate(System.currentTimeMillis());
            return;
        }
        int maybeShowBadgeInDays = random.nextInt(7) + 3;
        if (lastBatteryCheckDate > System.currentTimeMillis() - maybeShowBadgeInDays * 24 * 60 * 60 * 1000) {
            return;
        }

        try {
            PowerManager powerManager = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
            // The app's own exemption is checked first, and the engine is examined only when the
            // app is already exempt, so each call shows at most one dialog.
            if (!powerManager.isIgnoringBatteryOptimizations(activity.getPackageName())) {
                DialogHelper.showBatteryOptimizationDialog(activity, finishActivity, StringIds.EVIE_BATTERY_OPTIMIZATIONS_TITLE);
            } else {
                if (verbaliser != null) {
                    String enginePackage = verbaliser.getEngineName();
                    // A null engine name skips this check. When a translation engine package is
                    // present, the dialog names it instead of the engine, although the exemption
                    // tested is the engine's.
                    if (enginePackage != null && !powerManager.isIgnoringBatteryOptimizations(enginePackage)) {
                        String translationEnginePackage = verbaliser.getTranslationEnginePackage();
                        String showPackage = translationEnginePackage != null ? translationEnginePackage : enginePackage;
                        DialogHelper.showBatteryOptimizationDialog(activity, finishActivity, StringIds.ENGINE_BATTERY_OPTIMIZATIONS_TITLE, showPackage);
                    }
                }
            }
        } catch (Exception e) {
            if (Log.isLoggable("BADGE_MAN", android.util.Log.ERROR)) {
                Log.error("BADGE_MAN", "Failed to check if Evie is ignoring battery optimizations.", e);
            }
        }
    }

    /**
     * getPackageInfo throws when the package is not installed, and requireNonNull throws on a null
     * applicationInfo. Either case lands in the catch, counts as not installed, and shows the
     * badge.
     */
    static boolean showCompanionBadge(AccountBaseActivity activity) {
        // if the Companion is already installed, don't show the badge
        try {
            Objects.requireNonNull(activity.getPackageManager().getPackageInfo("com.velvara.evoicereader.companion.androidauto",
                    PackageManager.GET_SIGNATURES).applicationInfo);
            // Companion installed
            if (Log.isLoggable("BADGE_MAN", android.util.Log.DEBUG)) {
                Log.debug("BADGE_MAN", "Badge 1 (COMPANION_BADGE) will not be shown, companion is already installed.");
            }
            return false;
        } catch (Exception e) {
            try {
                if (Log.isLoggable("BADGE_MAN", android.util.Log.DEBUG)) {
                    Log.debug("BADGE_MAN", "Showing badge 1 (COMPANION_BADGE)");
                }
                // Failures here are caught separately, so a badge that fails to show returns false
                // and the chain falls through.
                AppPrefs.setLastBadgeShowTime(System.currentTimeMillis());
                showBadgeButton(DrawableRes.ic_menu_auto, v -> onCompanionBadgeClicked(activity, v), activity);
                return true;
            } catch (Exception e1) {
                if (Log.isLoggable("BADGE_MAN", android.util.Log.ERROR)) {
                    Log.error("BADGE_MAN", "Failed to show the Companion dialog.", e1);
                }
                return false;
            }
        }
    }

    private static void onCompanionBadgeClicked(AccountBaseActivity activity, View v) {
        try {
            showCompanionDialog(activity);
        } catch (Exception e) {
            if (Log.isLoggable("BADGE_MAN", android.util.Log.ERROR)) {
                Log.error("BADGE_MAN", "Failed to show the the companion dialog.", e);
            }
        }
    }

    private static void showCompanionDialog(AccountBaseActivity activity) {
        // The confirm button reuses the button text of the SFX badge.
        DialogInterface.OnClickListener on1 = (dialog, which) -> openCompanionStore(activity, dialog, which);
        DialogHelper.showConfirmDialog(activity, StringIds.AUTO_COMPANION_BADGE_TITLE, StringIds.AUTO_COMPANION_BADGE_MSG,
                StringIds.SFX_BADGE_BUTTON_TEXT, StringIds.CANCEL, on1, (dialog, which) -> onCompanionDialogCancelled(dialog, which));
    }

    private static void onCompanionDialogCancelled(DialogInterface dialog, int which) {
    }

    /**
     * If starting the store page view fails, for example because no app handles the intent, an
     * error dialog is shown instead.
     */
    private static void openCompanionStore(AccountBaseActivity activity, DialogInterface dialog, int which) {
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id="
                    + "com.velvara.evoicereader.companion.androidauto")));
        } catch (Exception e) {
            DialogHelper.showErrorDialog(activity, StringIds.AUTO_COMPANION_BADGE_TITLE, StringIds.AUTO_COMPANION_BADGE_FAIL_DIALOG);
        }
    }

    /**
     * The checker reports through a callback, which is forwarded to the UI thread because showing
     * the badge touches views.
     */
    static void queryDonationStatus(AccountBaseActivity activity) {
        DonationChecker donationChecker = new DonationChecker(activity);
        donationChecker.checkDonationMade(donated -> checkMilestoneOnUiThread(activity, donated));
    }

    private static void checkMilestoneOnUiThread(AccountBaseActivity activity, Long donated) {
        ThreadUtils.runOnUiThread(() -> checkDonationBadge(donated, activity));
    }

    /**
     * An amount of -1 means never donated, and the badge shows only then and when playback exceeds
     * 20 whole hours. A null amount fails on unboxing and is caught and logged. The show time is
     * stamped after the button is set up.
     */
    private static void checkDonationBadge(Long donationAmount, AccountBaseActivity activity) {
        try {
            long hours = (DurationFormatter.getHours(AppPrefs.getPlaybackTime()));
            boolean neverDonated = donationAmount == -1;
            boolean usedALot = hours > 20;
            if (neverDonated && usedALot) {
                showBadgeButton(DrawableRes.ic_donate, v -> onDonationBadgeClicked(activity, v), activity);
                AppPrefs.setLastBadgeShowTime(System.currentTimeMillis());
            } else {
                if (Log.isLoggable("BADGE_MAN", android.util.Log.DEBUG)) {
                    Log.debug("BADGE_MAN", !usedALot ? "Badge 5 (DONATION_BADGE) will not be shown, Evie was not used long enough." :
                            "Badge 5 (DONATION_BADGE) will not be shown, already donated.");
                }
            }
        } catch (Exception e) {
            if (Log.isLoggable("BADGE_MAN", android.util.Log.ERROR)) {
                Log.error("BADGE_MAN", "Failed while trying to show a badge.", e);
            }
        }
    }

    /**
     * Always shows and returns true, which makes it the end of the fall-through in maybeShowBadge;
     * tapping it opens showDonationBadgeDialog.
     */
    static boolean showFeedbackBadge(AccountBaseActivity activity) {
        // show the feedback badge
        if (Log.isLoggable("BADGE_MAN", android.util.Log.DEBUG)) {
            Log.debug("BADGE_MAN", "Showing badge 4 (FEEDBACK_BADGE)");
        }
        AppPrefs.setLastBadgeShowTime(System.currentTimeMillis());
        showBadgeButton(DrawableRes.ic_menu_helpfeedback, v -> showDonationBadgeDialog(activity, v), activity);
        return true;
    }
}
