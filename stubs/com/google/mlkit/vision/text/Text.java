// Stand-in for ML Kit's Text result (com.google.mlkit.vision.text.Text): getTextBlocks, TextBlock
// (getLines) and Line (getText).
package com.google.mlkit.vision.text;

import java.util.ArrayList;
import java.util.List;

public final class Text
{
	public static final class Line
	{
		private final String text;

		Line(String text)
		{
			this.text = text;
		}

		public String getText()
		{
			return text;
		}
	}

	public static final class TextBlock
	{
		private final List<Line> lines = new ArrayList<>();

		public List<Line> getLines()
		{
			return lines;
		}
	}

	private final List<TextBlock> blocks = new ArrayList<>();

	/** Builds the result from recognized text: blocks are parted by blank lines. */
	static Text fromText(String text)
	{
		Text result = new Text();
		TextBlock block = null;
		for (String line : text.split("\n"))
		{
			if (line.trim().isEmpty())
			{
				block = null;
				continue;
			}
			if (block == null)
			{
				block = new TextBlock();
				result.blocks.add(block);
			}
			block.lines.add(new Line(line.trim()));
		}
		return result;
	}

	public List<TextBlock> getTextBlocks()
	{
		return blocks;
	}
}
