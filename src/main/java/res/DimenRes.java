package res;

import com.velvara.evoicereader.R;

/** Dimension resource ids under the names the callers use, bound to R. */
public final class DimenRes {
    public static int badgeContentHeight = R.dimen.badge_content_height;
    public static int badgeContentWidth = R.dimen.badge_content_width;
    public static int badgeHorizontalOffset = R.dimen.badge_horizontal_offset;
    public static int badgeRadius = R.dimen.badge_radius;
    public static int badgeVerticalOffset = R.dimen.badge_vertical_offset;
    public static int badgeWithTextRadius = R.dimen.badge_with_text_radius;
}
