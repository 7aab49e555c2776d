package app.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Toast;

import com.amazonaws.mobile.auth.core.internal.util.ThreadUtils;
import com.velvara.evoicereader.App;

import app.res.IdRes;
import logging.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the app's standard dialogs. Each form does nothing when the activity is already finishing.
 */
public class DialogHelper
{
	private static final String TAG = "DIALOG";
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
			if (Log.isLoggable(TAG, 6)) Log.error(TAG, "Could not show the message.", e);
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
			if (Log.isLoggable(TAG, 6)) Log.error(TAG, "Could not show the question.", e);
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
		for (AlertDialog dialog : new ArrayList<>(shown)) dialog.dismiss();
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
}
