// Stand-in for ML Kit's Chinese text recognizer options
// (com.google.mlkit.vision.text.chinese.ChineseTextRecognizerOptions): its Builder and build().
// Read by Tesseract's "chi_sim" data.
package com.google.mlkit.vision.text.chinese;

import com.google.mlkit.vision.text.TextRecognizerOptionsInterface;

public final class ChineseTextRecognizerOptions implements TextRecognizerOptionsInterface
{
	public static final class Builder
	{
		public ChineseTextRecognizerOptions build()
		{
			return new ChineseTextRecognizerOptions();
		}
	}

	@Override
	public String tesseractLanguage()
	{
		return "chi_sim";
	}
}
