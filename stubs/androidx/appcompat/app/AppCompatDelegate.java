// Stand-in for androidx.appcompat.app.AppCompatDelegate (AndroidX is not served by Maven Central):
// keeps the app-wide night mode; AppCompatActivity applies it, and a change recreates the
// activities that are alive.
package androidx.appcompat.app;

import android.app.Activity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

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

	/** The activities alive now (weakly held: a dropped one is simply forgotten). */
	private static final Set<Activity> activeActivities = Collections.newSetFromMap(new WeakHashMap<>());

	public static void setDefaultNightMode(int mode)
	{
		if (defaultNightMode == mode) return;
		defaultNightMode = mode;
		for (Activity activity : new ArrayList<>(activeActivities))
		{
			if (!activity.isFinishing() && !activity.isDestroyed()) activity.recreate();
		}
	}

	/** An activity of another Application instance was left by an earlier process (in tests, an
		earlier test): it is no longer alive, so it is forgotten. */
	static void addActiveActivity(Activity activity)
	{
		activeActivities.removeIf(a -> a.getApplication() != activity.getApplication());
		activeActivities.add(activity);
	}

	static void removeActiveActivity(Activity activity)
	{
		activeActivities.remove(activity);
	}
}
