/*
 * Lists the current book's bookmarks, filtered by colour tabs, and lets the user share, export,
 * clear, edit, delete or pick one. onCreate builds the tabs and binds to the Verbaliser service.
 * When the connection arrives, reloadBookmarks reads the bookmarks, sleep notes and title from the
 * service's book, and refreshList rebuilds the list. The tab listener sets filterType: the first
 * tab shows the last bookmark followed by the sleep notes, and every other tab shows the bookmarks
 * of one colour sorted by position. Editing goes through EditBookmarkActivity and reloads
 * afterwards, while selecting a bookmark returns its serialized position to the caller and closes.
 */
package com.velvara.evoicereader.ui;

import app.book.Book2;
import app.reader.model.Annotation;

import app.dialog.ColorScheme;
import app.dialog.DialogHelper;
import app.dialog.ThemedActivity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.ActionBar;

import com.google.android.material.tabs.TabLayout;
import com.velvara.evoicereader.verbaliser.Verbaliser;
import com.velvara.evoicereader.verbaliser.VerbaliserBinder;

import app.res.AnimIds;
import app.res.ColorRes;
import app.res.DrawableRes;
import app.res.IdRes;
import app.res.LayoutIds;
import app.res.StringIds;

import logging.Log;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;

public class BookmarksActivity extends ThemedActivity {

   /**
    * Kept in a field so the same instance bound in onCreate is passed to unbindService in
    * onDestroy.
    */
   private final ServiceConnection verbaliserConnection = new VerbaliserConnection();

   /**
    * Starts empty so the menu and list checks work before the service connects; reloadBookmarks
    * replaces it with the book's list.
    */
   private List<Annotation> bookmarks = Collections.emptyList();

   /**
    * Sleep-timer notes, shown only on the first tab; also replaced in reloadBookmarks.
    */
   private List<Annotation> sleepBookmarks = Collections.emptyList();

   /**
    * Current tab filter: allAutoTypes selects the sleep-notes view, and any other value filters
    * bookmarks by that type.
    */
   private ColorScheme filterType = ColorScheme.allAutoTypes;
   private String bookTitle;
   /**
    * Stays null until the service connection callback sets it.
    */
   private Verbaliser verbaliser = null;
   /**
    * Inflated once and reused; refreshList removes it before each rebuild so it is never attached
    * twice.
    */
   private View footerView = null;

   static void setFilterType(BookmarksActivity a, ColorScheme i) {
      a.filterType = i;
   }

   static void setVerbaliser(BookmarksActivity a, Verbaliser i) {
      a.verbaliser = i;
   }

   @Override protected void onCreate(Bundle b) {
      super.onCreate(null);
      // Done before any menu, tab or list action can call launch on editBookmarkLauncher or
      // createDocumentLauncher.
      registerResultLaunchers();
      setContentView(LayoutIds.a);

      ActionBar actionBar = getSupportActionBar();
      if (actionBar != null) {
         actionBar.setDisplayHomeAsUpEnabled(true);
         actionBar.setHomeButtonEnabled(true);
         actionBar.setElevation(0.0f);
      }
      TabLayout tabs = findViewById(IdRes.A0);
      int color = getColor(ColorRes.m);
      tabs.setSelectedTabIndicatorColor(color);
      tabs.setTabTextColors(color, color);
      // Each tab carries its ColorScheme as its tag, which TabSelectionListener reads back to set
      // the filter.
      tabs.addTab(tabs.newTab().setText(StringIds.z).setContentDescription(StringIds.A).setTag(ColorScheme.allAutoTypes));
      tabs.addTab(tabs.newTab().setIcon(DrawableRes.c).setContentDescription(StringIds.T).setTag(ColorScheme.blue));
      tabs.addTab(tabs.newTab().setIcon(DrawableRes.d).setContentDescription(StringIds.r3).setTag(ColorScheme.green));
      tabs.addTab(tabs.newTab().setIcon(DrawableRes.e).setContentDescription(StringIds.d7).setTag(ColorScheme.red));
      tabs.addOnTabSelectedListener(new TabSelectionListener());
      tabs.setTabGravity(TabLayout.GRAVITY_FILL);
      // No list content appears until onServiceConnected calls reloadBookmarks.
      bindService(new Intent(this, Verbaliser.class), verbaliserConnection, 1);
   }

   @Override protected void onDestroy() {
      super.onDestroy();
      unbindService(verbaliserConnection);
   }

   @Override public boolean onCreateOptionsMenu(Menu menu) {
      getMenuInflater().inflate(AnimIds.a, menu);
      boolean hasSleepBookmarks = !sleepBookmarks.isEmpty();
      MenuItem item = menu.findItem(IdRes.N);
      // The clear item shows only on the first tab and only when sleep notes exist;
      // invalidateOptionsMenu after a tab change or a clear re-runs this check.
      item.setVisible((filterType == ColorScheme.allAutoTypes) && hasSleepBookmarks);
      return true;
   }

   @Override public boolean onOptionsItemSelected(MenuItem menuItem) {
      int id = menuItem.getItemId();
      if (id == IdRes.Q) {
         shareNotes();
         return true;
      }
      if (id == IdRes.N) {
         // Clearing happens only after confirmation; the cancel callback does nothing.
         DialogHelper.showConfirmDialog(this, getString(StringIds.L0), this::onClearConfirmed, BookmarksActivity::onClearCancelled);
         return true;
      }
      return super.onOptionsItemSelected(menuItem);
   }

   /**
    * Writes only the regular bookmarks, not sleep notes, as three tab-separated label lines plus a
    * blank line each; a bookmark in chapter 3 starts with "Chapter:\t3\n".
    */
   private void writeNotes(Appendable out) throws IOException {
      for (Annotation bookmark : bookmarks) {
         out.append("Chapter:\t").append(String.valueOf(bookmark.bookmark.chapter)).append("\n");
         out.append("Sentence:\t").append(bookmark.excerpt).append("\n");
         out.append("My notes:\t").append(bookmark.getNote()).append("\n\n");
      }
   }

   private void clearSleepBookmarks() {
      try {
         // Acts only on the first tab, where the sleep notes are visible; any other filter leaves
         // them untouched.
         if (filterType == ColorScheme.allAutoTypes) {
            sleepBookmarks.clear();
            refreshList();
            // The list is refreshed first and the notes are then saved asynchronously; any
            // exception here is only logged.
            Objects.requireNonNull(verbaliser.getBook()).saveNotesAsync();
            invalidateOptionsMenu();
         }
      } catch (Exception ex) {
         if (Log.isLoggable("", android.util.Log.ERROR)) Log.error("", "Failed to delete the sleep bookmarks.", ex);
      }
   }

   /**
    * The Uri comes from the document the user created in onExportResult; the writer uses the
    * platform default charset.
    */
   private void exportNotesToFile(Intent data) {
      try {
         Uri uri = Objects.requireNonNull(data.getData());
         OutputStream out = getContentResolver().openOutputStream(uri);
         OutputStreamWriter writer = new OutputStreamWriter(out);
         writeNotes(writer);
         writer.flush();
         writer.close();
      } catch (Exception e) {
         if (Log.isLoggable("", android.util.Log.ERROR)) Log.error("", "Failed to export bookmark notes to file.", e);
         DialogHelper.showError(this, StringIds.y5, StringIds.I2);
      }
   }

   /**
    * First tab: the service's last bookmark goes to index 0 and the sleep notes follow in stored
    * order, so the capacity is one above their count. Other tabs: a filtered, sorted copy.
    */
   private List<Annotation> getVisibleBookmarks() {
      List<Annotation> result;
      if (filterType == ColorScheme.allAutoTypes) {
         result = new ArrayList<>(sleepBookmarks.size() + 1);
         result.addAll(sleepBookmarks);
         Annotation bookmark = verbaliser.getLastBookmark();
         if (bookmark != null) result.add(0, bookmark);
      } else {
         result = getBookmarksOfType(filterType);
      }
      return result;
   }

   /**
    * Builds a new list on each call, so sorting by Annotation::compareByPosition never reorders
    * the bookmarks field itself.
    */
   private List<Annotation> getBookmarksOfType(ColorScheme type) {
      List<Annotation> bookmarksOfType = new LinkedList<>();
      for (Annotation bookmark : bookmarks) {
         if (bookmark.getType() == type) bookmarksOfType.add(bookmark);
      }
      Collections.sort(bookmarksOfType, Annotation::compareByPosition);
      return bookmarksOfType;
   }

   private void registerResultLaunchers() {
      editBookmarkLauncher = registerActivityResultLauncher(this::onEditBookmarkResult);
      createDocumentLauncher = registerActivityResultLauncher(this::onExportResult);
   }

   private void shareNotes() {
      try {
         // With no bookmarks, an error dialog is shown instead of an empty share.
         if (bookmarks.isEmpty()) {
            DialogHelper.showError(this, StringIds.y5, StringIds.T4);
         } else {
            StringBuilder builder = new StringBuilder();
            writeNotes(builder);
            Intent intent = new Intent("android.intent.action.SEND");
            intent.setType("text/plain");
            intent.putExtra("android.intent.extra.SUBJECT", "Notes for " + bookTitle);
            intent.putExtra("android.intent.extra.TEXT", builder.toString());
            startActivity(Intent.createChooser(intent, getString(StringIds.g)));
         }
      } catch (Exception e) {
         if (Log.isLoggable("", android.util.Log.ERROR)) Log.error("", "Failed to share the bookmark notes.", e);
         // If sharing throws, the retry dialog offers to save the notes as a file through
         // createNotesDocument instead.
         DialogHelper.showRetryDialog(this, StringIds.y5, StringIds.x5, this::onSaveRetryConfirmed, BookmarksActivity::onSaveRetryCancelled);
      }
   }

   private void onClearConfirmed(DialogInterface dialog, int which) {
      clearSleepBookmarks();
   }

   private static void onClearCancelled(DialogInterface dialog, int which) {
   }

   private void onSaveRetryConfirmed(DialogInterface dialog, int which) {
      createNotesDocument();
   }

   private static void onSaveRetryCancelled(DialogInterface dialog, int which) {
   }

   /**
    * Asks the system to create a plain-text document with a suggested title; the chosen location
    * arrives in onExportResult.
    */
   private void createNotesDocument() {
      try {
         Intent intent = new Intent("android.intent.action.CREATE_DOCUMENT");
         intent.addCategory("android.intent.category.OPENABLE");
         intent.setType("text/plain");
         intent.putExtra("android.intent.extra.TITLE", "Notes for " + bookTitle);
         createDocumentLauncher.launch(intent);
      } catch (Exception e) {
         if (Log.isLoggable("", android.util.Log.ERROR)) Log.error("", "Failed to save the bookmark notes to file.", e);
         DialogHelper.showError(this, StringIds.y5, StringIds.I2);
      }
   }

   /**
    * Sleep-timer entries are removed by position with removeNotesAt, and all others with
    * removeNote; the book is then saved and the whole list reloaded.
    */
   public void deleteBookmark(Annotation b) {
      try {
         Book2 book = Objects.requireNonNull(verbaliser.getBook());
         if (ColorScheme.sleepTimer.equals(b.getType())) {
            book.removeNotesAt(b.bookmark);
         } else {
            book.removeNote(b.bookmark);
         }
         verbaliser.getBook().saveNotesAsync();
         reloadBookmarks();
      } catch (Exception e) {
         if (Log.isLoggable("", android.util.Log.ERROR)) Log.error("", "Can't delete bookmark.", e);
      }
   }

   /**
    * Passes the serialized position, which the editor uses to find the note or create a new one.
    */
   public void editBookmark(Annotation b) {
      Intent intent = new Intent(this, EditBookmarkActivity.class);
      intent.putExtra("bookmark", b.bookmark.serialize());
      editBookmarkLauncher.launch(intent);
   }

   /**
    * Returns result code 11 with the serialized position under "bookmark", then closes.
    */
   public void selectBookmark(Annotation b) {
      Intent result = new Intent();
      result.putExtra("bookmark", b.bookmark.serialize());
      setResult(11, result);
      finish();
   }

   /**
    * Replaces both lists and the title from the book, then rebuilds the view; if the book is null
    * or a call throws, the screen closes as cancelled.
    */
   public void reloadBookmarks() {
      try {
         Book2 book = Objects.requireNonNull(verbaliser.getBook());
         bookmarks = book.getBookmarks();
         sleepBookmarks = book.getSleepNotes();
         bookTitle = book.getDisplayName();
         refreshList();
      } catch (Exception e) {
         if (Log.isLoggable("", android.util.Log.ERROR)) Log.error("", "Can't show bookmarks.", e);
         setResult(Activity.RESULT_CANCELED);
         finish();
      }
   }

   @SuppressLint("InflateParams")
   public void refreshList() {
      ListView listView = findViewById(IdRes.z0);
      List<Annotation> disk = getVisibleBookmarks();
      // The removal is wrapped because the list may not be holding the footer; any exception is
      // ignored.
      if (footerView != null) {
         try {
            listView.removeFooterView(footerView);
         } catch (Exception ignore) {}
      }
      // With nothing to show, the list is hidden and the empty-state view is shown instead.
      if (disk.isEmpty()) {
         listView.setVisibility(View.GONE);
         findViewById(IdRes.X0).setVisibility(View.VISIBLE);
      } else {
         listView.setVisibility(View.VISIBLE);
         findViewById(IdRes.X0).setVisibility(View.GONE);
         // Stays null if the service has not connected yet, and the adapter is given null.
         Book2 book = null;
         if (verbaliser != null) book = verbaliser.getBook();
         BookmarkAdapter adapter = new BookmarkAdapter(this, disk, book);
         listView.setAdapter(adapter);
         if (filterType == ColorScheme.allAutoTypes) {
            if (footerView == null) {
               footerView = getLayoutInflater().inflate(LayoutIds.t, null);
            }
            // The footer appears only on the first tab and is added as not selectable.
            listView.addFooterView(footerView, null, false);
         }
         String typeString;
         // Builds an accessibility description naming the current filter; allAutoTypes and any
         // other value fall to the default string.
         switch (filterType) {
            case blue:
               typeString = getString(StringIds.S);
               break;
            case green:
               typeString = getString(StringIds.q3);
               break;
            case red:
               typeString = getString(StringIds.c7);
               break;
            default:
               typeString = getString(StringIds.H);
         }
         String announcement = getString(StringIds.G0, typeString);
         listView.setContentDescription(announcement);
      }
   }

   @Override public boolean onSupportNavigateUp() {
      // Up navigation closes with a cancelled result, so the caller gets no bookmark.
      setResult(Activity.RESULT_CANCELED);
      finish();
      return true;
   }

   /**
    * Both launchers are assigned in registerResultLaunchers during onCreate.
    */
   ActivityResultLauncher<Intent> editBookmarkLauncher;
   ActivityResultLauncher<Intent> createDocumentLauncher;

   private void onEditBookmarkResult(ActivityResult result) {
      // Reloads whatever the result code, since the editor saves or deletes through the book
      // itself.
      reloadBookmarks();
   }

   private void onExportResult(ActivityResult result) {
      // If the user backs out of the file picker, nothing is written.
      if (result.getResultCode() != RESULT_OK) return;
      exportNotesToFile(result.getData());
   }

   class VerbaliserConnection implements ServiceConnection {

      @Override public void onServiceConnected(ComponentName name, IBinder service) {
         // Ignores a connection that arrives after the activity has started closing.
         if (!isDestroyed() && !isFinishing()) {
            VerbaliserBinder binder = (VerbaliserBinder) service;
            verbaliser = (Verbaliser) binder.getService();
            reloadBookmarks();
         }
      }

      @Override public void onServiceDisconnected(ComponentName name) {
         if (Log.isLoggable("", android.util.Log.DEBUG)) Log.debug("", "The service disconnected unexpectedly");
         // Losing the service ends the screen with a cancelled result.
         setResult(Activity.RESULT_CANCELED);
         finish();
      }
   }

   private class TabSelectionListener implements TabLayout.OnTabSelectedListener {
      @Override public void onTabReselected(TabLayout.Tab tab) {}

      @Override public void onTabSelected(TabLayout.Tab tab) {
         ColorScheme scheme = (ColorScheme) tab.getTag();
         setFilterType(BookmarksActivity.this, scheme);
         refreshList();
         // The menu is rebuilt because the clear item's visibility depends on the filter.
         invalidateOptionsMenu();
      }

      @Override public void onTabUnselected(TabLayout.Tab tab) {}
   }
}
