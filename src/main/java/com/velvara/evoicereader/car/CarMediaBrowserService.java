/*
 * Presents the reader's open book to Android Auto and similar media browsers as one playable item.
 * onCreate binds to the Verbaliser service, and VerbaliserConnection stores that service and
 * adopts its media session and token. onGetRoot admits only callers whose claimed UID owns the
 * named package and that are either the system or a listed package. onLoadChildren answers the
 * "root" request with the open book, or detaches the result and loads the most recent book on a
 * new thread through initializeFromAuto. On failure the media session is put into an error state
 * and a null result is sent.
 */
package com.velvara.evoicereader.car;

import app.auth.AuthService;
import app.book.Book;
import app.book.Book2;
import app.book.BookLoader;
import app.book.BookSession;
import logging.Log;
import app.res.StringIds;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.media.MediaBrowserCompat.MediaItem;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import androidx.media.MediaBrowserServiceCompat;

import com.velvara.evoicereader.preference.AppPrefs;
import com.velvara.evoicereader.verbaliser.Verbaliser;
import com.velvara.evoicereader.verbaliser.VerbaliserBinder;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

public class CarMediaBrowserService extends MediaBrowserServiceCompat
{
	/**
	 * Packages admitted by onGetRoot besides the system UID; filled once in the static block and
	 * only read afterwards.
	 */
	private static final Set<String> allowedCallers;

	static {
		allowedCallers= new HashSet<>();

		allowedCallers.add("com.google.android.projection.gearhead");//Android Auto
		allowedCallers.add("com.google.android.wearable.app");//Wear OS
		allowedCallers.add("com.google.android.autosimulator");//Android Auto simulator
		allowedCallers.add("com.google.android.googlequicksearchbox");//Google app
		allowedCallers.add("com.velvara.evoicereader.companion.androidauto");//Companion app
	}

	/**
	 * A single instance, so onDestroy unbinds the same connection that onCreate bound.
	 */
	private final ServiceConnection verbaliserConnection= new VerbaliserConnection();
	/**
	 * Set when the service connects and cleared when it disconnects; while null, onLoadChildren
	 * reports the verbaliser as unavailable.
	 */
	private Verbaliser verbaliser= null;
	/**
	 * Either the verbaliser's session or one that setErrorState creates when no session exists
	 * yet.
	 */
	private MediaSessionCompat mediaSession= null;

//Prevent multiple attempts at initializing from multiple threads.
	private boolean initializing= false;

	/**
	 * The book directory becomes the media ID and the author the subtitle; the item is marked
	 * playable rather than browsable, so the root has no deeper levels.
	 */
	private MediaItem toMediaItem(Book2 book)
	{
		String mediaId= book.getBookDir();

		MediaDescriptionCompat.Builder builder= new MediaDescriptionCompat.Builder();

		builder.setMediaId(mediaId);
		builder.setTitle(book.getTitle());
		builder.setSubtitle(book.getAuthor());

		return new MediaItem(builder.build(), MediaItem.FLAG_PLAYABLE);
	}

	/**
	 * Synchronized, so concurrent requests run one at a time; the finally block clears
	 * initializing whether loading succeeds or fails.
	 */
	private synchronized void initializeFromAuto(Result result)
	{
		if (initializing)
		{
			return;
		}

	//A request that waited here while an earlier one loaded the book gets that book.
		if (verbaliser.getBook()!= null)
		{
			sendResult(result, Collections.singletonList(toMediaItem(verbaliser.getBook())));
			return;
		}

		initializing= true;

		try {
			if (Log.isLoggable("", android.util.Log.INFO))
			{
				Log.info("", "Initializing Evie from Android Auto.");
			}

		//Load the most recent book, or the default one if there is none.
			AuthService.initializeClient(this);

			// With no recent book recorded, Book.WELCOME is opened instead.
			Book loadTarget= AppPrefs.getMostRecentBook();

			if (loadTarget== null)
			{
				loadTarget= Book.WELCOME;
			}

			BookSession session= BookLoader.open(loadTarget, true, null);
			// Turns a null session into an exception, so it takes the same error path as any other
			// loading failure.
			Objects.requireNonNull(session, "Could not open the book");

			verbaliser.openBook(session);
			verbaliser.registerBookListener();

			// The sent list always holds exactly one item, the session just opened.
			List<MediaItem> mediaItem= Collections.singletonList(toMediaItem(session));
			sendResult(result, mediaItem);
		}
		catch (Exception ex)
		{
			if (Log.isLoggable("", android.util.Log.ERROR))
			{
				Log.error("", "Got an error when trying to initialize Evie from Android Auto.", ex);
			}

			setErrorState(StringIds.initializationError);
			sendResult(result, null);
		}
		finally {
			initializing= false;
		}
	}

	/**
	 * Logs instead of throwing, so a failed detach does not stop onLoadChildren from starting the
	 * loader thread.
	 */
	private <T> void detachResult(Result<T> result)
	{
		try {
			result.detach();
		}
		catch (Exception ex)
		{
			if (Log.isLoggable("", android.util.Log.ERROR))
			{
				Log.error("", "Got an error when trying to detach the Android Auto result.",
					ex);
			}
		}
	}

	/**
	 * Logs instead of throwing, so a failed send cannot escape the loader thread or the finally
	 * block above.
	 */
	private <T> void sendResult(Result<T> result, T value)
	{
		try {
			result.sendResult(value);
		}
		catch (Exception ex)
		{
			if (Log.isLoggable("", android.util.Log.ERROR))
			{
				Log.error("", "Got an error when trying to send the result to Android Auto.",
					ex);
			}
		}
	}

	/** Puts the media session into an error state with the given message, creating the session
	 	if there is none yet. */
	private void setErrorState(int stringId)
	{
		try {
			final Context context= getApplicationContext();

		//Set the media session to an "error state"
			String errMsg= context.getString(stringId);

			// Position and playback speed are both 0, since nothing is playing.
			PlaybackStateCompat errorState= new PlaybackStateCompat.Builder().setState(
				PlaybackStateCompat.STATE_ERROR, 0, 0
			).setErrorMessage(PlaybackStateCompat.ERROR_CODE_APP_ERROR, errMsg).build();

			if (mediaSession== null)
			{
				mediaSession= new MediaSessionCompat(context, "VerbaliserService");
				// The session created here owns the service token, so a later connection keeps it
				// unless no token was set.
				setSessionToken(mediaSession.getSessionToken());
			}

			mediaSession.setPlaybackState(errorState);
		}
		catch (Exception ex) {
			if (Log.isLoggable("", android.util.Log.ERROR))
			{
				Log.error("", "Got an error when trying set an error state on the media session.",
					ex);
			}
		}
	}

	@Override
	public BrowserRoot onGetRoot(String clientPkgName, int clientUid, Bundle rootHints)
	{
		PackageInfo packageInfo;

		try {
			// A package that cannot be found, or has no application info, makes the caller be
			// refused.
			packageInfo= getPackageManager().getPackageInfo(
				clientPkgName, PackageManager.GET_SIGNATURES
			);

			Objects.requireNonNull(packageInfo.applicationInfo);
		}
		catch (Exception ex) {
			if (Log.isLoggable("", android.util.Log.ERROR))
			{
				Log.error("", "Caller package not found.", ex);
			}

			return null;
		}

		// The claimed package must belong to the calling UID, so a caller cannot borrow an allowed
		// package's name.
		if (packageInfo.applicationInfo.uid!= clientUid)
		{
			if (Log.isLoggable("", android.util.Log.ERROR))
			{
				Log.errorMsg("", "Caller UID mismatch.");
			}

			return null;
		}

		if (clientUid== android.os.Process.SYSTEM_UID || allowedCallers.contains(clientPkgName))
		{
			// "root" is the only parent ID that onLoadChildren answers with items.
			return new BrowserRoot("root", null);
		}

		return null;
	}

	@Override
	public void onLoadChildren(String parentId, Result<List<MediaItem>> result)
	{
		// Any other parent ID gets a null result.
		if (!"root".equals(parentId))
		{
			sendResult(result, null);
			return;
		}

		if (verbaliser== null)
		{
			if (Log.isLoggable("", android.util.Log.ERROR))
			{
				Log.errorMsg("", "Could not connect to the verbaliser.");
			}

			setErrorState(StringIds.verbaliserUnavailable);
			sendResult(result, null);
			return;
		}

		if (verbaliser.getBook()!= null)
		{
			MediaItem item= toMediaItem(verbaliser.getBook());
			sendResult(result, Collections.singletonList(item));
			return;
		}

	//Loading a book takes time, so detach the result and load the book on another thread.
		detachResult(result);
		// Each uncached request starts its own thread; initializeFromAuto sends the result later.
		new Thread(() -> initializeFromAuto(result)).start();
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		Intent intent= new Intent(this, Verbaliser.class);
		// BIND_AUTO_CREATE starts the Verbaliser if needed; the connection arrives asynchronously,
		// so early requests may find verbaliser still null.
		bindService(intent, verbaliserConnection, BIND_AUTO_CREATE);
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();

		try {
			unbindService(verbaliserConnection);
		}
		catch (Exception ex)
		{
			if (Log.isLoggable("", android.util.Log.ERROR))
			{
				Log.error("", "Got an error when disconnecting from the service.", ex);
			}
		}
	}

	private class VerbaliserConnection implements ServiceConnection
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			// The cast assumes the service returns a VerbaliserBinder running in this process.
			VerbaliserBinder binder= (VerbaliserBinder) service;
			verbaliser= (Verbaliser) binder.getService();

			mediaSession= verbaliser.getMediaSession();
		//The token can be set only once: an error state or an earlier connection may have set it.
			if (getSessionToken()== null)
			{
				setSessionToken(verbaliser.getSessionToken());
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			// The media session and token stay in place after the service disconnects.
			verbaliser= null;
		}
	};
}
