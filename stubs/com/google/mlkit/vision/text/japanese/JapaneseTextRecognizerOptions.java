// Stand-in for ML Kit's Japanese text recognizer options
// (com.google.mlkit.vision.text.japanese.JapaneseTextRecognizerOptions): its Builder and build().
// Read by Tesseract's "jpn" data.
package com.google.mlkit.vision.text.japanese;

import com.google.mlkit.vision.text.TextRecognizerOptionsInterface;

public final class JapaneseTextRecognizerOptions implements TextRecognizerOptionsInterface
{
	public static final class Builder
	{
		public JapaneseTextRecognizerOptions build()
		{
			return new JapaneseTextRecognizerOptions();
		}
	}

	@Override
	public String tesseractLanguage()
	{
		return "jpn";
	}
}
