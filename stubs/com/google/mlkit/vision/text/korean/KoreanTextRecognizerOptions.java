// Stand-in for ML Kit's Korean text recognizer options
// (com.google.mlkit.vision.text.korean.KoreanTextRecognizerOptions): its Builder and build().
// Read by Tesseract's "kor" data.
package com.google.mlkit.vision.text.korean;

import com.google.mlkit.vision.text.TextRecognizerOptionsInterface;

public final class KoreanTextRecognizerOptions implements TextRecognizerOptionsInterface
{
	public static final class Builder
	{
		public KoreanTextRecognizerOptions build()
		{
			return new KoreanTextRecognizerOptions();
		}
	}

	@Override
	public String tesseractLanguage()
	{
		return "kor";
	}
}
