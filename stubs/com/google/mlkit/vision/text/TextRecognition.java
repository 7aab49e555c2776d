// Stand-in for ML Kit's TextRecognition (com.google.mlkit.vision.text.TextRecognition): getClient.
package com.google.mlkit.vision.text;

public final class TextRecognition
{
	private TextRecognition()
	{
	}

	public static TextRecognizer getClient(TextRecognizerOptionsInterface options)
	{
		return new TextRecognizer(options);
	}
}
