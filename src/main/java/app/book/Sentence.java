package app.book;

/**
 * A reading position: the chapter (a PDF page counts as a chapter) and the sentence ("page")
 * within it. Its string form, made by serialize and read by parse, is "chapter:page".
 */
public class Sentence
{
	public int chapter;
	public int page;

	public Sentence(final int chapter, final int page)
	{
		this.chapter = chapter;
		this.page = page;
	}

	public Sentence(final Sentence other)
	{
		this(other.chapter, other.page);
	}

	/** Reads the form made by serialize; anything else gives the start of the book (0, 0). */
	public static Sentence parse(final String text)
	{
		try
		{
			final int sep = text.indexOf(':');
			return new Sentence(Integer.parseInt(text.substring(0, sep).trim()),
					Integer.parseInt(text.substring(sep + 1).trim()));
		}
		catch (Exception e)
		{
			return new Sentence(0, 0);
		}
	}

	public String serialize()
	{
		return chapter + ":" + page;
	}

	@Override
	public boolean equals(final Object o)
	{
		if (!(o instanceof Sentence)) return false;
		final Sentence s = (Sentence) o;
		return s.chapter == chapter && s.page == page;
	}

	@Override
	public int hashCode()
	{
		return chapter * 31 + page;
	}

	@Override
	public String toString()
	{
		return serialize();
	}
}
