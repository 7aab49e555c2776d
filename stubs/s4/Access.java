// Part of the ML Kit stand-in: lets the module-install stand-in ask a recognizer whether
// tesseract can serve it.
package s4;

public final class Access
{
	private Access()
	{
	}

	public static boolean isAvailable(c_2 recognizer)
	{
		return recognizer.isAvailable();
	}
}
