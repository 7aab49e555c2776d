package app.dialog;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.view.View;
import android.widget.Toast;

import com.amazonaws.mobile.auth.core.internal.util.ThreadUtils;
import com.velvara.evoicereader.App;
import com.velvara.evoicereader.preference.AppPrefs;
import com.velvara.evoicereader.ui.account.MyAccountActivity;
import com.velvara.evoicereader.ui.account.ProductCatalog;

import app.res.IdRes;
import app.res.StringIds;
import logging.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Shows the app's standard dialogs. Each form does nothing when the activity is already finishing.
 */
public class DialogHelper
{
	private static final String TAG = "DIALOG";
	private static final int NOTIFICATION_PERMISSION_REQUEST = 0x9000;
	/** The message dialogs showing now, for dismissAll. */
	private static final List<AlertDialog> shown = new ArrayList<>();

	private static boolean isGone(final Activity activity)
	{
		return activity == null || activity.isFinishing() || activity.isDestroyed();
	}

	/** A short message that shows for a while over any screen. */
	public static void showMessage(final int messageRes)
	{
		ThreadUtils.runOnUiThread(() -> Toast.makeText(App.context, messageRes, Toast.LENGTH_LONG).show());
	}

	/** A message with an OK button. */
	public static void showMessage(final Activity activity, final int titleRes, final int messageRes)
	{
		if (isGone(activity)) return;
		try
		{
			new AlertDialog.Builder(activity)
					.setTitle(titleRes)
					.setMessage(messageRes)
					.setPositiveButton(android.R.string.ok, null)
					.show();
		}
		catch (Exception e)
		{
			if (Log.isLoggable(TAG, android.util.Log.ERROR)) Log.error(TAG, "Could not show the message.", e);
		}
	}

	/** The account and purchase screens' names for a message with an OK button. */
	public static void showDialog(final Activity activity, final int titleRes, final int messageRes)
	{
		showMessage(activity, titleRes, messageRes);
	}

	public static void showMessageDialog(final Activity activity, final int titleRes, final int messageRes)
	{
		showMessage(activity, titleRes, messageRes);
	}

	public static void showError(final Activity activity, final int titleRes, final int messageRes)
	{
		showMessage(activity, titleRes, messageRes);
	}

	/** An error shown as a short message over any screen. */
	public static void showError(final int messageRes)
	{
		showMessage(messageRes);
	}

	/** A question with OK and Cancel; either listener may be null. */
	public static void showConfirmation(final Activity activity, final int titleRes, final int messageRes,
			final DialogInterface.OnClickListener onConfirm, final DialogInterface.OnClickListener onCancel)
	{
		if (isGone(activity)) return;
		try
		{
			new AlertDialog.Builder(activity)
					.setTitle(titleRes)
					.setMessage(messageRes)
					.setPositiveButton(android.R.string.ok, onConfirm)
					.setNegativeButton(android.R.string.cancel, onCancel)
					.show();
		}
		catch (Exception e)
		{
			if (Log.isLoggable(TAG, android.util.Log.ERROR)) Log.error(TAG, "Could not show the question.", e);
		}
	}

	/** A message with an OK button, its text formatted with the arguments. */
	public static void showMessage(final Activity activity, final int titleRes, final int messageRes, final Object... args)
	{
		if (isGone(activity)) return;
		final AlertDialog dialog = new AlertDialog.Builder(activity).setTitle(titleRes)
				.setMessage(activity.getString(messageRes, args)).setPositiveButton(android.R.string.ok, null).show();
		shown.add(dialog);
		dialog.setOnDismissListener(d -> shown.remove(dialog));
	}

	/** Closes the message dialogs showing now. */
	public static void dismissAll()
	{
		for (AlertDialog dialog : new ArrayList<>(shown))
		{
			try
			{
				dialog.dismiss();
			}
			catch (RuntimeException e)
			{
				// its window went with its activity (recreated or destroyed)
			}
		}
		shown.clear();
	}

	/** What a tap on the play button does now. */
	public static void bindClickListener(final Activity activity, final View.OnClickListener listener)
	{
		final View button = isGone(activity) ? null : activity.findViewById(IdRes.fab);
		if (button != null) button.setOnClickListener(listener);
	}

	/** What a long press on the play button does now. */
	public static void bindLongClickListener(final Activity activity, final View.OnClickListener listener)
	{
		final View button = isGone(activity) ? null : activity.findViewById(IdRes.fab);
		if (button != null) button.setOnLongClickListener(v -> {
			listener.onClick(v);
			return true;
		});
	}

	/** A short message with its text formatted with the arguments. */
	public static void showMessage(final int messageRes, final Object... args)
	{
		showToast(messageRes, args);
	}

	/** A toast over any screen, its text formatted with the arguments. */
	public static void showToast(final int messageRes, final Object... args)
	{
		ThreadUtils.runOnUiThread(() -> Toast.makeText(App.context, App.context.getString(messageRes, args),
				Toast.LENGTH_LONG).show());
	}

	/** A message with an OK button, its text formatted with the arguments. */
	public static void showDialog(final Activity activity, final int titleRes, final int messageRes, final Object... args)
	{
		showMessage(activity, titleRes, messageRes, args);
	}

	/** A message with an OK button, the text given as it is. */
	public static void showMessageDialog(final Activity activity, final int titleRes, final CharSequence message)
	{
		show(activity, new AlertDialog.Builder(activity).setTitle(titleRes).setMessage(message)
				.setPositiveButton(android.R.string.ok, null));
	}

	public static void showText(final Activity activity, final int titleRes, final String text)
	{
		showMessageDialog(activity, titleRes, text);
	}

	public static void showErrorDialog(final Activity activity, final int titleRes, final int messageRes)
	{
		showError(activity, titleRes, messageRes);
	}

	public static void showWarning(final Activity activity, final int titleRes, final int messageRes)
	{
		showError(activity, titleRes, messageRes);
	}

	/** A message with OK; the action runs once the dialog is gone. */
	public static void showDialogWithAction(final Activity activity, final int titleRes, final int messageRes,
			final DialogInterface.OnDismissListener action)
	{
		show(activity, new AlertDialog.Builder(activity).setTitle(titleRes).setMessage(messageRes)
				.setPositiveButton(android.R.string.ok, null).setOnDismissListener(action));
	}

	/** A question with OK and Cancel and no title. */
	public static void showConfirmDialog(final Activity activity, final CharSequence message,
			final DialogInterface.OnClickListener onConfirm, final DialogInterface.OnClickListener onCancel)
	{
		show(activity, new AlertDialog.Builder(activity).setMessage(message)
				.setPositiveButton(android.R.string.ok, onConfirm).setNegativeButton(android.R.string.cancel, onCancel));
	}

	public static void showConfirmDialog(final Activity activity, final int titleRes, final CharSequence message,
			final DialogInterface.OnClickListener onConfirm, final DialogInterface.OnClickListener onCancel)
	{
		show(activity, new AlertDialog.Builder(activity).setTitle(titleRes).setMessage(message)
				.setPositiveButton(android.R.string.ok, onConfirm).setNegativeButton(android.R.string.cancel, onCancel));
	}

	public static void showConfirmDialog(final Activity activity, final int titleRes, final int messageRes,
			final DialogInterface.OnClickListener onConfirm, final DialogInterface.OnClickListener onCancel)
	{
		showConfirmation(activity, titleRes, messageRes, onConfirm, onCancel);
	}

	/** A question whose two buttons say what they do. */
	public static void showConfirmDialog(final Activity activity, final int titleRes, final int messageRes,
			final int confirmRes, final int cancelRes,
			final DialogInterface.OnClickListener onConfirm, final DialogInterface.OnClickListener onCancel)
	{
		show(activity, new AlertDialog.Builder(activity).setTitle(titleRes).setMessage(messageRes)
				.setPositiveButton(confirmRes, onConfirm).setNegativeButton(cancelRes, onCancel));
	}

	public static void showConfirmation(final Activity activity, final DialogInterface.OnClickListener onConfirm,
			final int titleRes, final int messageRes)
	{
		showConfirmation(activity, titleRes, messageRes, onConfirm, null);
	}

	public static void showConfirmation(final Activity activity, final CharSequence message,
			final DialogInterface.OnClickListener onConfirm, final DialogInterface.OnClickListener onCancel)
	{
		showConfirmDialog(activity, message, onConfirm, onCancel);
	}

	public static void showPromptDialog(final Activity activity, final DialogInterface.OnClickListener onConfirm,
			final int titleRes, final int messageRes)
	{
		showConfirmation(activity, titleRes, messageRes, onConfirm, null);
	}

	/** A failure with Retry and Cancel. */
	public static void showRetryDialog(final Activity activity, final int titleRes, final int messageRes,
			final DialogInterface.OnClickListener onRetry, final DialogInterface.OnClickListener onCancel)
	{
		show(activity, new AlertDialog.Builder(activity).setTitle(titleRes).setMessage(messageRes)
				.setPositiveButton(StringIds.retry, onRetry).setNegativeButton(android.R.string.cancel, onCancel));
	}

	/** Runs the action; a failure is logged and shown as an error. */
	public static void runGuarded(final Activity activity, final Runnable action)
	{
		try
		{
			action.run();
		}
		catch (Exception e)
		{
			if (Log.isLoggable(TAG, android.util.Log.ERROR)) Log.error(TAG, "The action failed.", e);
			showError(activity, StringIds.error_title, StringIds.generic_error);
		}
	}

	/** Opens the account screen, where voice credit for the catalogue's engine is bought. */
	public static void openAccountScreen(final Activity activity, final ProductCatalog catalog)
	{
		if (isGone(activity)) return;
		activity.startActivity(new Intent(activity, MyAccountActivity.class));
	}

	/** What a cloud engine is and what it needs (a sign-in and voice credit). */
	public static void showEngineHelp(final Activity activity, final String engineName)
	{
		show(activity, new AlertDialog.Builder(activity).setTitle(engineName)
				.setMessage(StringIds.tts_info_cloud_voice).setPositiveButton(android.R.string.ok, null));
	}

	/**
	 * Asks for the notification permission (API 33 and up). True when the request was made, so
	 * the badge counts as shown.
	 */
	public static boolean requestNotificationPermission(final Activity activity)
	{
		if (isGone(activity) || Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return false;
		activity.requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, NOTIFICATION_PERMISSION_REQUEST);
		return true;
	}

	/** Offers to turn off battery optimizations for this app; OK runs the action that opens them. */
	public static void showBatteryOptimizationDialog(final Activity activity, final Runnable openSettings, final int titleRes)
	{
		showBatteryOptimizationDialog(activity, openSettings, titleRes,
				activity.getApplicationInfo().loadLabel(activity.getPackageManager()).toString());
	}

	/** The same for another app (a speech engine), named by its package. */
	public static void showBatteryOptimizationDialog(final Activity activity, final Runnable openSettings, final int titleRes,
			final String appName)
	{
		AppPrefs.setLastBatteryCheckDate(System.currentTimeMillis());
		show(activity, new AlertDialog.Builder(activity).setTitle(titleRes)
				.setMessage(activity.getString(StringIds.battery_optimizations_message, appName))
				.setPositiveButton(android.R.string.ok, (d, w) -> openSettings.run())
				.setNegativeButton(android.R.string.cancel, null));
	}

	private static void show(final Activity activity, final AlertDialog.Builder builder)
	{
		if (isGone(activity)) return;
		try
		{
			builder.show();
		}
		catch (Exception e)
		{
			if (Log.isLoggable(TAG, android.util.Log.ERROR)) Log.error(TAG, "Could not show the dialog.", e);
		}
	}

	// The main screen's forms.

	/** The activity in front, for the forms that are given none. */
	private static WeakReference<Activity> resumed = new WeakReference<>(null);

	/** App tells which activity came to the front (every resumed activity). */
	public static void onActivityResumed(final Activity activity)
	{
		resumed = new WeakReference<>(activity);
	}

	/** A message with OK; the listener hears when the dialog is gone. */
	public static void showDialog(final Activity activity, final int titleRes, final int messageRes,
			final DialogInterface.OnDismissListener onDismiss)
	{
		showDialogWithAction(activity, titleRes, messageRes, onDismiss);
	}

	/** A yes-or-no question over the screen in front; the action runs on yes. */
	public static void showConfirm(final String question, final Runnable onYes)
	{
		final Activity activity = resumed.get();
		if (isGone(activity)) return;
		showConfirmDialog(activity, question, (dialog, which) -> onYes.run(), null);
	}

	public static void showConfirm(final Activity activity, final String question,
			final DialogInterface.OnClickListener onYes, final DialogInterface.OnClickListener onNo)
	{
		showConfirmDialog(activity, question, onYes, onNo);
	}

	/** A short hint over any screen. */
	public static void showHint(final int messageRes)
	{
		showToast(messageRes);
	}

	/** A short message over any screen, its text formatted with the arguments. */
	public static void show(final int messageRes, final Object... args)
	{
		showToast(messageRes, args);
	}

	public static void show(final Activity activity, final int titleRes, final int messageRes)
	{
		showMessage(activity, titleRes, messageRes);
	}

	public static void showAlert(final Activity activity, final int titleRes, final int messageRes)
	{
		showError(activity, titleRes, messageRes);
	}

	public static void showInfoDialog(final Activity activity, final int titleRes, final int messageRes)
	{
		showMessage(activity, titleRes, messageRes);
	}

	/** An error with OK; the detail (an engine's message) follows the text when there is one. */
	public static void showError(final Activity activity, final int messageRes, final String detail)
	{
		if (isGone(activity)) return;
		final String text = activity.getString(messageRes);
		showMessageDialog(activity, StringIds.errorTitle,
				detail == null || detail.isEmpty() ? text : text + "\n\n" + detail);
	}

	public static void showError(final Activity activity, final int messageRes)
	{
		showError(activity, StringIds.errorTitle, messageRes);
	}

	/** Keeps the reading page's zoom: the text scale and the sideways pan of page images. */
	public static void applyScale(final Activity activity, final float scale, final int panX)
	{
		AppPrefs.setScaleFactor(scale);
		AppPrefs.setPanX(panX);
	}

	public static void showConfirmation(final Activity activity, final int titleRes, final CharSequence message,
			final DialogInterface.OnClickListener onConfirm, final DialogInterface.OnClickListener onCancel)
	{
		showConfirmDialog(activity, titleRes, message, onConfirm, onCancel);
	}
}
