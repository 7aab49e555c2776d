package com.velvara.evoicereader.ui;

import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListView;

import app.book.Book;
import app.book.Sentence;
import app.dialog.LibrarySort;
import app.dialog.ThemedActivity;
import app.files.FileManager;
import app.reader.model.BookMeta;
import app.res.IdRes;
import app.res.LayoutIds;
import app.res.StringIds;

import com.velvara.evoicereader.R;
import com.velvara.evoicereader.preference.AppPrefs;

import logging.Log;

/**
 * The reading list: every book opened so far, with its cover and progress. A book can be opened
 * (result 20 with its "book_ref"), deleted, or moved under the custom order; the menu sorts the
 * list, asks for a new book (result 10), clears the list and keeps its order as the reading order.
 * Deleted books are told to the main screen through the "MAIN_ACTIVITY_HANDLER" Messenger.
 */
public class ReadingListActivity extends ThemedActivity
{
	private static final String TAG = "READING_LIST";

	private ReadingListAdapter adapter;
	private BookMeta currentMeta;
	private Messenger mainActivity;

	@Override
	protected void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(LayoutIds.activity_reading_list);
		setTitle(StringIds.reading_list);

		mainActivity = getIntent().getParcelableExtra("MAIN_ACTIVITY_HANDLER");

		final Book current = AppPrefs.getMostRecentBook();
		currentMeta = current != null ? FileManager.loadMeta(current.getUri()) : null;

		adapter = new ReadingListAdapter(this, currentMeta);
		((ListView) findViewById(IdRes.reading_list)).setAdapter(adapter);
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu)
	{
		getMenuInflater().inflate(R.menu.reading_list, menu);
		final int checked;
		switch (AppPrefs.getLibrarySortOrder())
		{
			case BY_TITLE: checked = R.id.action_sort_by_title; break;
			case BY_AUTHOR: checked = R.id.action_sort_by_author; break;
			case CUSTOM: checked = R.id.action_sort_custom; break;
			default: checked = R.id.action_sort_by_date;
		}
		menu.findItem(checked).setChecked(true);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item)
	{
		final int id = item.getItemId();
		if (id == R.id.action_add_book)
		{
			setResult(10);
			finish();
		}
		else if (id == R.id.action_sort_by_date) sortBy(item, LibrarySort.BY_DATE);
		else if (id == R.id.action_sort_by_title) sortBy(item, LibrarySort.BY_TITLE);
		else if (id == R.id.action_sort_by_author) sortBy(item, LibrarySort.BY_AUTHOR);
		else if (id == R.id.action_sort_custom) sortBy(item, LibrarySort.CUSTOM);
		else if (id == R.id.action_save_reading_order) adapter.saveReadingOrderAsync();
		else if (id == R.id.action_clear_reading_list) adapter.clearReadingList();
		else return super.onOptionsItemSelected(item);
		return true;
	}

	private void sortBy(final MenuItem item, final LibrarySort order)
	{
		item.setChecked(true);
		adapter.setSortOrder(order);
	}

	/** Shows the open book's row once the list has loaded. */
	void scrollToCurrentBook()
	{
		if (currentMeta == null) return;
		final int position = adapter.getPosition(currentMeta);
		if (position >= 0) ((ListView) findViewById(IdRes.reading_list)).setSelection(position);
	}

	/** Tells the main screen that a book left the list. */
	void notifyBookDeleted(final Uri uri)
	{
		if (mainActivity == null) return;
		try
		{
			mainActivity.send(Message.obtain(null, 1, uri));
		}
		catch (Exception e)
		{
			if (Log.isLoggable(TAG, android.util.Log.ERROR)) Log.error(TAG, "Could not tell the main screen of a deleted book.", e);
		}
	}

	/** @return Where the open book is being read, or null when no book is open. */
	String getStatusText()
	{
		if (currentMeta == null) return null;
		final Sentence position = Sentence.parse(AppPrefs.getBookPos(currentMeta.bookKey, null));
		return getString(StringIds.reading_list_status, position.chapter + 1, currentMeta.percentComplete);
	}
}
