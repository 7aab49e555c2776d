package sentences;

import java.util.Locale;

/**
 * The state of a text search within one chapter: the chapter's text and where the last match was
 * found. Each findForward looks after the last match (from the start the first time), each
 * findBackward before it (from the end the first time). Case is ignored.
 */
public class ChapterSearch
{
  private final int chapterIndex;
  private final String text;
  private int start = -1;
  private int end = -1;

  public ChapterSearch(int chapterIndex, CharSequence text)
  {
    this.chapterIndex = chapterIndex;
    this.text = text == null ? "" : text.toString().toLowerCase(Locale.ROOT);
  }

  public boolean findForward(String phrase)
  {
    if (phrase == null || phrase.isEmpty())
      return false;
    int from = start < 0 ? 0 : start + 1;
    return select(text.indexOf(phrase.toLowerCase(Locale.ROOT), from), phrase);
  }

  public boolean findBackward(String phrase)
  {
    if (phrase == null || phrase.isEmpty())
      return false;
    int from = start < 0 ? text.length() : start - 1;
    return from >= 0 && select(text.lastIndexOf(phrase.toLowerCase(Locale.ROOT), from), phrase);
  }

  private boolean select(int found, String phrase)
  {
    // A failed search keeps the last match, so the user can go back the other way.
    if (found < 0)
      return false;
    start = found;
    end = found + phrase.length();
    return true;
  }

  public boolean hasMatch()
  {
    return start >= 0;
  }

  public int getChapterIndex()
  {
    return chapterIndex;
  }

  public int getStart()
  {
    return start;
  }

  public int getEnd()
  {
    return end;
  }
}
