// Stand-in for ML Kit's TextRecognizerOptionsInterface
// (com.google.mlkit.vision.text.TextRecognizerOptionsInterface): here it names the Tesseract
// language that reads the script.
package com.google.mlkit.vision.text;

public interface TextRecognizerOptionsInterface
{
	String tesseractLanguage();
}
