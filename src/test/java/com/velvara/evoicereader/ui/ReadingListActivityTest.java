/*
 * Checks the reading list screen: books opened with BookLoader appear in it, can be sorted, moved,
 * deleted and opened, and a custom reading order is saved as it stood when the save was asked for.
 * Each book is written into a TemporaryFolder and opened once. awaitCount polls the adapter while
 * idling the main looper, because loading and sorting run on a worker thread. A Messenger passed
 * in the intent collects the messages the screen sends back to the main screen.
 */
package com.velvara.evoicereader.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import app.book.Book;
import app.book.BookLoader;
import app.book.BookSession;
import app.dialog.LibrarySort;
import app.files.FileManager;
import app.reader.model.BookMeta;
import app.res.IdRes;

import com.velvara.evoicereader.R;
import com.velvara.evoicereader.preference.AppPrefs;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ReadingListActivityTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private BookSession open(String name, String content) throws Exception {
		File file = folder.newFile(name);
		Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
		BookSession book = BookLoader.open(new Book(Uri.fromFile(file), null, false), true, null);
		// The short pause keeps books opened one after another from sharing a time stamp, which
		// the newest-first check relies on.
		Thread.sleep(5);
		return book;
	}

	private static List<String> titles(ListView list) throws InterruptedException {
		ListAdapter adapter = list.getAdapter();
		List<String> titles = new ArrayList<>();
		// Titles are read from the adapter's BookMeta items in adapter order, which is the order
		// shown.
		for (int i = 0; i < adapter.getCount(); i++) titles.add(((BookMeta) adapter.getItem(i)).title);
		return titles;
	}

	/** The list loads and sorts on a worker thread, then shows the books on the main thread. */
	private static void awaitCount(ListView list, int count) throws InterruptedException {
		// Polls up to 100 rounds of 50 ms, about five seconds, and then the assertion reports the
		// count reached.
		for (int i = 0; i < 100 && list.getAdapter().getCount() != count; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(count, list.getAdapter().getCount());
	}

	private static View row(ListView list, int position) {
		// populateItems creates the row views so that getChildAt can return the row at that
		// position.
		shadowOf(list).populateItems();
		shadowOf(list).performItemClick(position);
		return list.getChildAt(position);
	}

	@Test
	public void listsOpensDeletesAndSortsTheBooks() throws Exception {
		BookSession banana = open("Banana.txt", "Bananas are yellow.");
		open("Cherry.txt", "Cherries are red.");
		open("apple.fb2", "<?xml version=\"1.0\"?><FictionBook xmlns=\"http://www.gribuser.ru/xml/fictionbook/2.0\"><description><title-info>"
				+ "<author><first-name>Zed</first-name><last-name>Young</last-name></author><book-title>Apple</book-title></title-info></description>"
				+ "<body><section><p>Apples are green.</p></section></body></FictionBook>");
		AppPrefs.setMostRecentBook(banana.createSnapshot());

		List<Message> told = new ArrayList<>();
		Messenger main = new Messenger(new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				// Message.obtain copies each message, because the looper recycles the original
				// after handleMessage returns.
				told.add(Message.obtain(msg));
			}
		});
		ActivityController<ReadingListActivity> controller = Robolectric.buildActivity(ReadingListActivity.class,
				new Intent().putExtra("MAIN_ACTIVITY_HANDLER", main)).setup();
		ReadingListActivity activity = controller.get();
		ListView list = activity.findViewById(IdRes.reading_list);
		awaitCount(list, 3);
		// Newest first by default.
		assertEquals(List.of("Apple", "Cherry", "Banana"), titles(list));

		shadowOf(activity).clickMenuItem(R.id.action_sort_by_title);
		assertEquals(List.of("Apple", "Banana", "Cherry"), titles(list));
		shadowOf(activity).clickMenuItem(R.id.action_sort_by_author);
		// By author, Apple sorts after the two text books.
		assertEquals(List.of("Banana", "Cherry", "Apple"), titles(list));
		shadowOf(activity).clickMenuItem(R.id.action_sort_by_date);
		assertEquals(List.of("Apple", "Cherry", "Banana"), titles(list));

		// Moving a book needs the custom order; under it the move is kept.
		shadowOf(activity).clickMenuItem(R.id.action_sort_custom);
		// Row 2 holds Banana here. Moving it to the top gives Banana, Apple, Cherry, and the
		// stored sort order stays CUSTOM.
		row(list, 2).findViewById(IdRes.move_top_button).performClick();
		assertEquals(List.of("Banana", "Apple", "Cherry"), titles(list));
		assertEquals(LibrarySort.CUSTOM, AppPrefs.getLibrarySortOrder());

		// Delete "Apple": after the confirmation it leaves the list and its folder goes.
		Uri appleUri = ((BookMeta) list.getAdapter().getItem(1)).uri;
		row(list, 1).findViewById(IdRes.delete_button).performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(List.of("Banana", "Cherry"), titles(list));
		// The deleted book's folder is checked through its meta.properties file.
		assertFalse(new File(FileManager.bookDirPath(appleUri), "meta.properties").exists());
		// The main screen is sent a message with what 1 and the removed book's URI as obj.
		assertEquals(1, told.get(0).what);
		assertEquals(appleUri, told.get(0).obj);

		// Open "Cherry": the main screen gets its reference back.
		row(list, 1).findViewById(IdRes.open_button).performClick();
		// Opening a book finishes with result code 20 and the book serialized under book_ref.
		assertEquals(20, shadowOf(activity).getResultCode());
		Book cherry = Book.deserialize(shadowOf(activity).getResultIntent().getStringExtra("book_ref"));
		assertNotNull(cherry);
		assertEquals("Cherry.txt", cherry.getUri().getLastPathSegment());
	}

	@Test
	public void keepsTheReadingOrderSavedWhileOtherSavesWait() throws Exception {
		open("Banana.txt", "Bananas are yellow.");
		open("Cherry.txt", "Cherries are red.");
		ReadingListActivity activity = Robolectric.buildActivity(ReadingListActivity.class).setup().get();
		ListView list = activity.findViewById(IdRes.reading_list);
		awaitCount(list, 2);
		shadowOf(activity).clickMenuItem(R.id.action_sort_custom);
		ReadingListAdapter adapter = (ReadingListAdapter) list.getAdapter();
		// a save is still being written while the user asks for more
		CountDownLatch writing = new CountDownLatch(1);
		adapter.saveExecutor.execute(() -> {
			try {
				writing.await();
			}
			catch (InterruptedException ignored) {
			}
		});
		List<String> shown = new ArrayList<>();
		// The book keys are recorded in the order shown when the saves are requested.
		for (int i = 0; i < 2; i++) shown.add(((BookMeta) adapter.getItem(i)).bookKey);
		// Three save requests are queued while the executor is still blocked.
		for (int i = 0; i < 3; i++) shadowOf(activity).clickMenuItem(R.id.action_save_reading_order);
		// The move is made after the saves were requested and before any of them can run.
		row(list, 1).findViewById(IdRes.move_top_button).performClick();
		writing.countDown();
		// Shutdown lets the queued tasks finish, and awaitTermination waits up to five seconds for
		// them.
		adapter.saveExecutor.shutdown();
		assertTrue(adapter.saveExecutor.awaitTermination(5, TimeUnit.SECONDS));
		// The file must hold the order shown at the save requests and not the order after the
		// move.
		assertEquals(shown, FileManager.loadReadingOrder());
	}
}
