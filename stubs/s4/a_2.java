// Stand-in for ML Kit's Text result, under the obfuscated names the app uses: a() = getTextBlocks,
// e_2 = TextBlock (c() = getLines), b_2 = Line (c() = getText).
package s4;

import java.util.ArrayList;
import java.util.List;

public final class a_2
{
	public static final class b_2
	{
		private final String text;

		b_2(String text)
		{
			this.text = text;
		}

		public String c()
		{
			return text;
		}
	}

	public static final class e_2
	{
		private final List<b_2> lines = new ArrayList<>();

		public List<b_2> c()
		{
			return lines;
		}
	}

	private final List<e_2> blocks = new ArrayList<>();

	/** Builds the result from recognized text: blocks are parted by blank lines. */
	static a_2 fromText(String text)
	{
		a_2 result = new a_2();
		e_2 block = null;
		for (String line : text.split("\n"))
		{
			if (line.trim().isEmpty())
			{
				block = null;
				continue;
			}
			if (block == null)
			{
				block = new e_2();
				result.blocks.add(block);
			}
			block.lines.add(new b_2(line.trim()));
		}
		return result;
	}

	public List<e_2> a()
	{
		return blocks;
	}
}
