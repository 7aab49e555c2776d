package app.res;

import com.velvara.evoicereader.R;

/** Style resource ids, named after their hexadecimal value. */
public final class StyleIds {
    /**
     * 0x7f130000 (2131951616) + 12 = 2131951628. The next entries are 13, 15 and 296.
     */
    public static int style7f13000c = 2131951628;

    public static int style7f13000d = 2131951629;

    public static int style7f13000f = 2131951631;

    public static int style7f130128 = 2131951912;

    // Names the callers use, bound to the resources that aapt compiles.
    public static int AlertDialogTheme = R.style.alert_dialog_theme;
    public static int badgeSemantics = R.style.badge_semantics;
    public static int dialog_theme = R.style.dialog_theme;
    public static int dialogTheme = R.style.dialog_theme;
    public static int imageDialog = R.style.image_dialog;
    public static int preference_theme = R.style.preference_theme;
    public static int preferences_theme = R.style.preferences_theme;
    public static int PreferenceThemeOverlay = R.style.preference_theme_overlay;
    public static int spinner_theme = R.style.spinner_theme;
}
