package app.book;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import app.dialog.ColorScheme;
import app.reader.model.Annotation;

import com.velvara.evoicereader.preference.AppPrefs;

import java.util.function.Predicate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PositionAndNotesTest {
	/** Notes are saved on a thread of their own; reopens the book until the saved state shows. */
	private static BookSession reopenWhen(Predicate<BookSession> saved) throws Exception {
		for (int i = 0; i < 50; i++) {
			BookSession book = BookLoader.open(Book.WELCOME, true, null);
			if (saved.test(book)) return book;
			Thread.sleep(100);
		}
		throw new AssertionError("the notes were not saved");
	}

	@Test
	public void positionIsRestoredAndNotesPersist() throws Exception {
		BookSession book = BookLoader.open(Book.WELCOME, true, null);
		book.seekTo(1, 1);
		// The narration service saves the position this way as it reads.
		AppPrefs.setBookPos(book.getBookDir(), book.getPositionLabel());
		book.close();
		book = BookLoader.open(Book.WELCOME, true, null);
		assertEquals(new Sentence(1, 1), book.getPosition());
		assertEquals("The app reads EPUB, PDF, plain text, HTML pages, FB2, DOCX and RTF files.",
				book.getCurrentText());

		book.addNote(book.createBookmark());
		Annotation note = book.createNote(new Sentence(2, 0), ColorScheme.green);
		note.setNote("Check the voices");
		book.addNote(note);
		book.saveNotesAsync();
		book = reopenWhen(b -> b.getBookmarks().size() == 2);
		assertEquals("Check the voices", book.getNoteAt(new Sentence(2, 0)).getNote());
		assertEquals(ColorScheme.green, book.getNoteAt(new Sentence(2, 0)).getType());

		Annotation edited = book.getNoteAt(new Sentence(2, 0));
		edited.setNote("Voices checked");
		book.addNote(edited);
		book.saveNotesAsync();
		book = reopenWhen(b -> "Voices checked".equals(b.getNoteAt(new Sentence(2, 0)).getNote()));

		book.removeNote(new Sentence(1, 1));
		book.removeNote(new Sentence(2, 0));
		book.saveNotesAsync();
		book = reopenWhen(b -> b.getBookmarks().isEmpty());
		assertNull(book.getNoteAt(new Sentence(1, 1)));
	}
}
