/*
 * Edits the colour and note text of one bookmark, identified by a serialized sentence position
 * passed as the "bookmark" extra. onCreate checks the extra and the views, wires the buttons and
 * binds to the Verbaliser service. The connection callback loads the book, finds the note at the
 * parsed position or creates a blue one, and fills the views. Save and delete write through the
 * book, save asynchronously, set result code 2 or 3 and close. Until the connection arrives, book
 * and bookmark are null, so the colour buttons and text watcher do nothing.
 */
package com.velvara.evoicereader.ui;

import app.book.Book2;
import app.book.Sentence;
import app.reader.model.Annotation;

import app.dialog.ColorScheme;
import app.dialog.ColorSchemeDrawable;
import app.dialog.DialogHelper;
import app.dialog.ThemedActivity;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.velvara.evoicereader.ui.account.SimpleTextWatcher;
import com.velvara.evoicereader.verbaliser.Verbaliser;
import com.velvara.evoicereader.verbaliser.VerbaliserBinder;

import app.res.IdRes;
import app.res.LayoutIds;
import app.res.StringIds;

import logging.Log;

public class EditBookmarkActivity extends ThemedActivity {

   /**
    * Set in the connection callback and null before it.
    */
   private Book2 book;
   private Annotation bookmark;

   private final ServiceConnection verbaliserConnection = new EditVerbaliserConnection();
   /**
    * Serialized sentence position read from the intent and parsed once the service connects.
    */
   String bookmarkPosition = null;

   /**
    * The null check makes colour clicks before the connection do nothing; updateView then redraws
    * the excerpt in the new colour.
    */
   private void applyBookmarkType(ColorScheme color) {
      if (bookmark != null) {
         bookmark.setType(color);
         updateView();
      }
   }

   private void onRedSelected(View view) {
      applyBookmarkType(ColorScheme.red);
   }

   private void onGreenSelected(View view) {
      applyBookmarkType(ColorScheme.green);
   }

   private void onBlueSelected(View view) {
      applyBookmarkType(ColorScheme.blue);
   }

   private void onSaveClicked(View view) {
      saveBookmark();
   }

   private void onDeleteClicked(View view) {
      deleteBookmark();
   }

   private void onCancelClicked(View view) {
      finish();
   }

   /**
    * On success the result code is 3; if the book call throws, the result is cancelled and an
    * error dialog is shown. The activity closes either way.
    */
   private void deleteBookmark() {
      Intent result = new Intent();
      try {
         book.removeNote(bookmark.bookmark);
         book.saveNotesAsync();
         setResult(3, result);
      } catch (Exception e) {
         setResult(Activity.RESULT_CANCELED, result);
         DialogHelper.showError(this, StringIds.d0, StringIds.s2);
      }
      finish();
   }

   /**
    * Stores the note text and passes the note to addNote, then saves asynchronously with result
    * code 2; any exception gives a cancelled result and an error dialog.
    */
   private void saveBookmark() {
      Intent result = new Intent();
      try {
         EditText editText = findViewById(IdRes.w0);
         bookmark.setNote(editText.getText().toString());
         book.addNote(bookmark);
         book.saveNotesAsync();
         setResult(2, result);
      } catch (Exception e) {
         setResult(Activity.RESULT_CANCELED, result);
         DialogHelper.showError(this, StringIds.d0, StringIds.s2);
      }
      finish();
   }

   /**
    * Wraps the whole excerpt in a ColorSchemeDrawable span for the note's type, then resets the
    * edit box from the stored note; any exception is only logged.
    */
   private void updateView() {
      try {
         SpannableStringBuilder builder = new SpannableStringBuilder(bookmark.excerpt);
         builder.setSpan(new ColorSchemeDrawable(this, bookmark.getType()), 0, builder.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
         TextView textView = findViewById(IdRes.v0);
         textView.setText(builder);
         EditText editText = findViewById(IdRes.w0);
         editText.setText(bookmark.getNote());
      } catch (Exception e) {
         if (Log.isLoggable("", android.util.Log.ERROR)) Log.error("", "Failed to to update the view.", e);
      }
   }

   @Override protected void onCreate(Bundle b) {
      super.onCreate(b);

      Intent intent = getIntent();
      Bundle bundle = intent.getExtras();
      // A missing bundle or a missing "bookmark" key leaves this null and the activity closes as
      // cancelled.
      if (bundle != null) bookmarkPosition = bundle.getString("bookmark");
      if (bookmarkPosition == null) {
         if (Log.isLoggable("", android.util.Log.ERROR))
            Log.error("", "Failed to start bookmark, intent missing required parameter.");
         setResult(Activity.RESULT_CANCELED);
         finish();
         return;
      }

      supportRequestWindowFeature(1);
      setContentView(LayoutIds.x);
      getWindow().setLayout(-1, -2);

      TextView excerptView = findViewById(IdRes.v0);
      EditText editText = findViewById(IdRes.w0);

      ImageButton redButton = findViewById(IdRes.u0);
      ImageButton greenButton = findViewById(IdRes.t0);
      ImageButton blueButton = findViewById(IdRes.s0);

      Button saveButton = findViewById(IdRes.Z2);
      Button deleteButton = findViewById(IdRes.P2);
      Button cancelButton = findViewById(IdRes.C0);

      // If any checked view is missing, the activity closes with a cancelled result before any
      // listener is attached.
      if ((excerptView == null) || (redButton == null) || (greenButton == null) || (blueButton == null) || (saveButton == null) || (deleteButton == null) || (editText == null)) {
         setResult(Activity.RESULT_CANCELED);
         finish();
         return;
      }

      redButton.setOnClickListener(this::onRedSelected);

      greenButton.setOnClickListener(this::onGreenSelected);

      blueButton.setOnClickListener(this::onBlueSelected);

      saveButton.setOnClickListener(this::onSaveClicked);

      deleteButton.setOnClickListener(this::onDeleteClicked);

      cancelButton.setOnClickListener(this::onCancelClicked);

      // Copies each edit into the note at once, so a colour change, which calls updateView and
      // resets the edit box from the note, keeps the typed text.
      editText.addTextChangedListener(new SimpleTextWatcher() {
         @Override public void afterTextChanged(Editable s) {
            if (bookmark != null) bookmark.setNote(s.toString());
         }
      });
      // The note itself is loaded only once the service connects.
      bindService(new Intent(this, Verbaliser.class), verbaliserConnection, 1);
   }

   @Override protected void onDestroy() {
      super.onDestroy();
      unbindService(verbaliserConnection);
   }

   class EditVerbaliserConnection implements ServiceConnection {

      @Override public void onServiceConnected(ComponentName name, IBinder service) {
         // Ignores a connection that arrives after the activity has started closing.
         if (!isDestroyed() && !isFinishing()) {
            VerbaliserBinder binder = (VerbaliserBinder) service;
            Verbaliser verbaliser = (Verbaliser) binder.getService();
            book = verbaliser.getBook();
            if (book == null) {
               if (Log.isLoggable("", android.util.Log.ERROR)) Log.error("", "Failed to start bookmark, book was null.");
               setResult(Activity.RESULT_CANCELED);
               finish();
            } else {
               // If no note exists at the parsed position, a new one is created with the blue
               // type.
               Sentence key = Sentence.parse(bookmarkPosition);
               bookmark = book.getNoteAt(key);
               if (bookmark == null) {
                  if (Log.isLoggable("", android.util.Log.DEBUG))
                     Log.debug("", "No bookmark at position " + key + ", will start a new one.");
                  bookmark = book.createNote(key, ColorScheme.blue);
               }
               updateView();
            }
         }
      }

      @Override public void onServiceDisconnected(ComponentName name) {
         // Losing the service closes the editor without setting a result.
         finish();
      }
   }
}
