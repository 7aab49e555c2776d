// Stand-in for ML Kit's Devanagari text recognizer options
// (com.google.mlkit.vision.text.devanagari.DevanagariTextRecognizerOptions):
// its Builder and build(). Read by Tesseract's "hin" data.
package com.google.mlkit.vision.text.devanagari;

import com.google.mlkit.vision.text.TextRecognizerOptionsInterface;

public final class DevanagariTextRecognizerOptions implements TextRecognizerOptionsInterface
{
	public static final class Builder
	{
		public DevanagariTextRecognizerOptions build()
		{
			return new DevanagariTextRecognizerOptions();
		}
	}

	@Override
	public String tesseractLanguage()
	{
		return "hin";
	}
}
