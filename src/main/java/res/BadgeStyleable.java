/*
 * Exposes the Badge attribute set and the index of each of its attributes, each value read from
 * the generated R class when this class is first loaded. Badge is the array of attribute ids
 * handed to obtainStyledAttributes, and every other field is a position in that array and so in
 * the TypedArray it returns.
 */
package res;

import com.velvara.evoicereader.R;

/** The Badge attribute set and the positions of its attributes, bound to R. */
public final class BadgeStyleable {
    /**
     * Its order fixes every index below, so reading a TypedArray at an index taken from another
     * styleable would return the wrong attribute.
     */
    public static int[] Badge = R.styleable.Badge;
    public static int Badge_autoVisible = R.styleable.Badge_badgeAutoVisible;
    public static int Badge_background = R.styleable.Badge_badgeBackground;
    public static int Badge_backgroundColor = R.styleable.Badge_badgeBackgroundColor;
    /**
     * This field and the next three keep the badge prefix of their R names, while the other fields
     * drop it: Badge_gravity reads badgeGravity, but Badge_badgeMode reads badgeMode.
     */
    public static int Badge_badgeMode = R.styleable.Badge_badgeMode;
    public static int Badge_badgeText = R.styleable.Badge_badgeText;
    public static int Badge_badgeWidth = R.styleable.Badge_badgeWidth;
    public static int Badge_badgeWithTextWidth = R.styleable.Badge_badgeWithTextWidth;
    public static int Badge_contentAppearance = R.styleable.Badge_badgeContentAppearance;
    public static int Badge_contentHeight = R.styleable.Badge_badgeContentHeight;
    public static int Badge_contentWidth = R.styleable.Badge_badgeContentWidth;
    public static int Badge_gravity = R.styleable.Badge_badgeGravity;
    public static int Badge_horizontalInset = R.styleable.Badge_badgeHorizontalInset;
    public static int Badge_horizontalOffset = R.styleable.Badge_badgeHorizontalOffset;
    public static int Badge_horizontalOffsetSize = R.styleable.Badge_badgeHorizontalOffsetSize;
    public static int Badge_horizontalOffsetWithText = R.styleable.Badge_badgeHorizontalOffsetWithText;
    public static int Badge_horizontalOffsetWithTextSize = R.styleable.Badge_badgeHorizontalOffsetWithTextSize;
    public static int Badge_maxNumber = R.styleable.Badge_badgeMaxNumber;
    public static int Badge_minNumber = R.styleable.Badge_badgeMinNumber;
    public static int Badge_number = R.styleable.Badge_badgeNumber;
    public static int Badge_numberAppearance = R.styleable.Badge_badgeNumberAppearance;
    public static int Badge_numberStyle = R.styleable.Badge_badgeNumberStyle;
    public static int Badge_textAppearance = R.styleable.Badge_badgeTextAppearance;
    public static int Badge_textColor = R.styleable.Badge_badgeTextColor;
    public static int Badge_verticalOffset = R.styleable.Badge_badgeVerticalOffset;
    public static int Badge_verticalOffsetSize = R.styleable.Badge_badgeVerticalOffsetSize;
    public static int Badge_verticalOffsetWithText = R.styleable.Badge_badgeVerticalOffsetWithText;
    public static int Badge_verticalOffsetWithTextSize = R.styleable.Badge_badgeVerticalOffsetWithTextSize;
}
