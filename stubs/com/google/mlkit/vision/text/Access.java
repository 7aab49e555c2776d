// Part of the ML Kit stand-in: lets the module-install stand-in ask a recognizer whether
// tesseract can serve it.
package com.google.mlkit.vision.text;

public final class Access
{
	private Access()
	{
	}

	public static boolean isAvailable(TextRecognizer recognizer)
	{
		return recognizer.isAvailable();
	}
}
