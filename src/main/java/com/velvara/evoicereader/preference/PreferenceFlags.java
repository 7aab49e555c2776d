package com.velvara.evoicereader.preference;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.velvara.evoicereader.App;

import logging.Log;

/**
 * Flags read once at start. The trial flag is on for every install whose licence has not been
 * verified; this build has no way to verify one, so it stays on and the main screen shows the
 * trial title.
 */
public class PreferenceFlags
{
	private static volatile boolean trial = true;
	private static volatile boolean loaded;

	/** Reads the flags; runs on a worker thread at start. */
	public static void load()
	{
		// A licence would be checked here; none can be, so trial mode stays on.
		trial = true;
		loaded = true;
		if (Log.isLoggable("FLAGS", android.util.Log.DEBUG)) Log.debug("FLAGS", "Flags loaded, trial " + trial);
	}

	/** @return True while the app runs in trial mode. */
	public static boolean isEnabled()
	{
		return trial || !loaded;
	}

	/** Opens the web address held in a string resource. */
	public static void openLink(final Activity activity, final int urlRes)
	{
		try
		{
			activity.startActivity(new Intent(Intent.ACTION_VIEW,
					Uri.parse(App.context.getString(urlRes))));
		}
		catch (Exception e)
		{
			if (Log.isLoggable("FLAGS", android.util.Log.ERROR)) Log.error("FLAGS", "Could not open the link.", e);
		}
	}
}
