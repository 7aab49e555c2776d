/*
 * Opens the bundled welcome book through BookLoader and checks its title, author, four chapters,
 * the starting chapter index and the text of the first two sentences.
 */
package app.book;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WelcomeBookTest {
	@Test
	public void opensTheWelcomeBook() throws Exception {
		// Chapter numbers start at 0: getChapterIndex is 0 at the start, and getChapter(1) is the
		// second of the four chapters.
		BookSession book = BookLoader.open(Book.WELCOME, true, null);
		assertEquals("Welcome to eVoice Reader", book.getTitle());
		assertEquals("eVoice Reader", book.getAuthor());
		assertEquals(4, book.getChapterCount());
		assertEquals("Opening books", book.getChapter(1).getTitle());
		assertEquals(0, book.getChapterIndex());
		assertTrue(book.getChapterPageCount(0) >= 2);
		// endsWith pins only the tail of the first sentence, while the second sentence must match
		// in full.
		assertTrue(book.getTextAt(new Sentence(0, 0)).endsWith("read aloud like any other book."));
		assertEquals("Press the play button and the app reads the text sentence by sentence.",
				book.getTextAt(new Sentence(0, 1)));
	}
}
