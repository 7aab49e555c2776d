// Stand-in for androidx.appcompat.app.AppCompatDelegate (AndroidX is not served by Maven Central):
// keeps the app-wide night mode.
package androidx.appcompat.app;

public class AppCompatDelegate
{
	public static final int MODE_NIGHT_FOLLOW_SYSTEM = -1;
	public static final int MODE_NIGHT_NO = 1;
	public static final int MODE_NIGHT_YES = 2;

	private static int defaultNightMode = MODE_NIGHT_FOLLOW_SYSTEM;

	public static int getDefaultNightMode()
	{
		return defaultNightMode;
	}

	public static void setDefaultNightMode(int mode)
	{
		defaultNightMode = mode;
	}
}
