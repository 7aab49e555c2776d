// Stand-in for ML Kit's TextRecognizerOptions (Latin script,
// com.google.mlkit.vision.text.latin.TextRecognizerOptions): DEFAULT_OPTIONS, read by Tesseract's
// "eng" data.
package com.google.mlkit.vision.text.latin;

import com.google.mlkit.vision.text.TextRecognizerOptionsInterface;

public final class TextRecognizerOptions implements TextRecognizerOptionsInterface
{
	public static final TextRecognizerOptions DEFAULT_OPTIONS = new TextRecognizerOptions();

	@Override
	public String tesseractLanguage()
	{
		return "eng";
	}
}
