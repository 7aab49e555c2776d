package com.velvara.evoicereader;

import app.dialog.DialogHelper;
import crash.CrashReporter;
import app.files.FileManager;
import logging.Log;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.InstallSourceInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Bundle;
import android.util.TypedValue;

import androidx.appcompat.app.AppCompatDelegate;

import com.velvara.evoicereader.preference.AppPrefs;
import com.velvara.evoicereader.preference.PreferenceFlags;
import com.velvara.evoicereader.ui.ReadingListAdapter;

import java.util.Arrays;
import java.util.List;

/**
 * Application class that initializes app-wide state on creation and provides a few global helpers
 * to objects within the app that don't have access to a context of their own.
 */
public class App extends Application
{
	/** A reference to the app context, so it can be accessed from anywhere in app. */
	@SuppressLint(value= { "StaticFieldLeak" })
	public static Context context = null;

	/** Whether the app was installed by a package other than a known trusted installer. */
	private static boolean sideloaded;

	/** Clears the app's internal cache directory. */
	public static void configureCache()
	{
		FileManager.deleteRecursively(context.getCacheDir());
	}

	/** Helper function that converts density-independent pixel unit to real pixel unit. */
	public static float dpToPx(int dp, Resources resources)
	{
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
			resources.getDisplayMetrics());
	}

	/** Helper function that returns true if the device is connected to a usable network. This will
		NOT check for the existence of an active connection to the Internet, such as when behind a
		captive portal. */
	public static boolean isOnline()
	{
		try {
		ConnectivityManager connManager= (ConnectivityManager) context.
			getSystemService(Context.CONNECTIVITY_SERVICE);

		Network network= connManager.getActiveNetwork();

		NetworkCapabilities netCapabs= connManager.getNetworkCapabilities(network);

		if (netCapabs== null)
		{
			return false;
		}

	//Check if it's connected to the Internet.
		if (!netCapabs.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET))
		{
			return false;
		}

		return true;
		}
		catch (Exception ex)
		{
			if (Log.isLoggable("", android.util.Log.ERROR))
			{
				Log.error("APP", "Failed to detect network state.", ex);
			}
		}

		return false;
	}

	/** Returns true if the app was not installed by one of the known trusted installers. */
	public static boolean isSideloaded()
	{
		return sideloaded;
	}

	/** Helper function that converts millimeters to pixels unit. */
	public static float mmToPx(int mm, Resources resources)
	{
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_MM, mm, resources.getDisplayMetrics());
	}

	/** Records the name of every resumed activity in the crash reporter log, and tells DialogHelper
		which activity is in front. */
	private void registerLifecycleLogging()
	{
		registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {

			@Override
			public void onActivityCreated(Activity activity, Bundle bundle)
			{
			}

			@Override
			public void onActivityDestroyed(Activity activity)
			{
			}

			@Override
			public void onActivityPaused(Activity activity)
			{
			}

			@Override
			public void onActivityResumed(Activity activity)
			{
				CrashReporter.log("Activity", activity.getClass().getSimpleName());
				DialogHelper.onActivityResumed(activity);
			}

			@Override
			public void onActivitySaveInstanceState(Activity activity, Bundle bundle)
			{
			}

			@Override
			public void onActivityStarted(Activity activity)
			{
			}

			@Override
			public void onActivityStopped(Activity activity)
			{
			}
		});
	}

	/** Finds out which package installed the app, records it in the crash reporter log and marks
		the app as sideloaded if the installer is not a known trusted one. */
	public void detectInstaller()
	{
		String installer= "Unknown";

		try {
			PackageManager pm= getPackageManager();

			String ownPackageName= getPackageName();
			String installerPackageName;

			if (android.os.Build.VERSION.SDK_INT>= android.os.Build.VERSION_CODES.R)
			{
				InstallSourceInfo sourceInfo= pm.getInstallSourceInfo(ownPackageName);
				installerPackageName= sourceInfo.getInstallingPackageName();
			}
			else
			{
				installerPackageName= pm.getInstallerPackageName(ownPackageName);
			}

			if (installerPackageName!= null)
			{
				installer= installerPackageName;
			}
		}
		catch (Throwable ex)
		{
			if (Log.isLoggable("", android.util.Log.ERROR))
			{
				Log.error("APP", "Failed to find the installer info.", ex);
			}
		}
		finally {
			List<String> trusteds= Arrays.asList(
				"com.android.vending",
				"com.google.android.feedback"
			);

			sideloaded= !trusteds.contains(installer);
			CrashReporter.log("INSTALLER", installer);
		}
	}

	/** Sets the night mode from the user preferences as the app-wide default, if it differs from
		the current one. */
	public void applyNightMode()
	{
		try {
			int mode= AppPrefs.getNightMode();

			if (AppCompatDelegate.getDefaultNightMode()!= mode)
			{
				AppCompatDelegate.setDefaultNightMode(mode);
			}
		}
		catch (Exception ex)
		{
			if (Log.isLoggable("", android.util.Log.ERROR))
			{
				Log.error("APP", "Failed to apply the night mode", ex);
			}
		}
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		context= getApplicationContext();

		AppPrefs.init();

		new Thread(PreferenceFlags::load).start();

		CrashReporter.init(context);

		detectInstaller();

		registerLifecycleLogging();
		applyNightMode();

		new Thread(ReadingListAdapter::loadReadingOrder).start();
	}
}
