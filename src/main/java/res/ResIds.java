package res;

import com.velvara.evoicereader.R;

/** Badge style resource ids under the names the callers use, bound to R. */
public final class ResIds {
    public static int badgeDefaultAppearance = R.style.badge_default_appearance;
    public static int badgeNumberStyle = R.style.badge_number_style;
}
