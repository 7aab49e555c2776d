package app.res;

import com.velvara.evoicereader.R;

/** Plurals resource ids, named after their hexadecimal value. */
public final class PluralIds {
    /**
     * 0x7f150000 (2132082688) + 3 = 2132082691.
     */
    public static int plural7f150003 = 2132082691;
    public static int plural7f150007 = 2132082695;
    public static int plural7f150008 = 2132082696;
    public static int plural7f150009 = 2132082697;

    // Names the callers use, bound to the resources that aapt compiles.
    public static int tts_preferences = R.xml.tts_preferences;
    public static int web_page_preferences = R.xml.web_page_preferences;
}
