/*
 * Resolves badge settings once, at construction. Most values come from the saved state when set
 * there, otherwise from the badge style's attributes, otherwise from a resource or fixed default.
 * The float dimensions, radii and badgeMode come only from attributes and resources. Resolved
 * values live in state, a fresh SavedState, while the caller's object is kept as overrideState.
 * setAlpha writes both, and every getter reads only state. SavedState is the Parcelable form,
 * written and read field by field in one fixed order.
 */
package ui.badge;

import app.res.StringIds;
import app.res.StyleIds;

import res.BadgeStyleable;
import res.DimenRes;
import res.ResIds;

import resources.ColorResolver;
import resources.ColorStateHolder;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;

import com.google.android.material.internal.ThemeEnforcement;

import java.util.Locale;

public final class BadgeState {
   /**
    * The SavedState passed in, or the fresh one made when none was, held by reference so that
    * setAlpha records its value there as well.
    */
   private final SavedState overrideState;
   /**
    * Fully resolved values; every getter reads from here, never from overrideState.
    */
   private final SavedState state;

   /**
    * Pixel width from the style, or -1 when the attribute is absent; badgeWithTextWidth follows
    * the same rule.
    */
   final float badgeWidth;

   final float badgeWithTextWidth;

   /**
    * These four float offsets fall back to the badge offset dimension resources. The with-text
    * variants share the same resource defaults as the plain ones.
    */
   final float horizontalOffset;

   final float verticalOffset;

   final float horizontalOffsetWithText;

   final float verticalOffsetWithText;
   /**
    * Both radii are read from dimension resources only; no style attribute can change them.
    */
   final int badgeRadius;
   final int badgeWithTextRadius;
   /**
    * Not final; it is 1 when the style sets no mode.
    */
   int badgeMode;
   BadgeState(
           Context context, int primaryBadge, int defStyleAttr, int defStyleRes, SavedState savedState) {
      // state starts blank and is filled field by field below. savedState is only read, except
      // that its styleResId may be overwritten.
      this.state = new BadgeState.SavedState();
      // A fresh SavedState has its unset markers (-2, 0 or null) in place, so most fields fall
      // through to the style. Its alpha, however, starts at 255.
      if (savedState == null) {
         savedState = new BadgeState.SavedState();
      }

      // A nonzero style resource replaces the saved one and so also ends up in overrideState.
      if (primaryBadge != 0) {
         savedState.styleResId = primaryBadge;
      }

      // Every attribute read from this TypedArray must come before the recycle call further down.
      TypedArray a = this.obtainStyledAttributes(context, savedState.styleResId, defStyleAttr, defStyleRes);
      Resources res = context.getResources();
      this.badgeWidth = (float)a.getDimensionPixelSize(BadgeStyleable.Badge_badgeWidth, -1);
      this.badgeRadius = context.getResources().getDimensionPixelSize(DimenRes.badgeRadius);
      this.badgeWithTextRadius = context.getResources().getDimensionPixelSize(DimenRes.badgeWithTextRadius);
      this.badgeWithTextWidth = (float)a.getDimensionPixelSize(BadgeStyleable.Badge_badgeWithTextWidth, -1);
      this.horizontalOffset = a.getDimension(BadgeStyleable.Badge_horizontalOffsetSize, res.getDimension(DimenRes.badgeHorizontalOffset));
      this.verticalOffset = a.getDimension(BadgeStyleable.Badge_verticalOffsetSize, res.getDimension(DimenRes.badgeVerticalOffset));
      this.horizontalOffsetWithText = a.getDimension(BadgeStyleable.Badge_horizontalOffsetWithTextSize, res.getDimension(DimenRes.badgeHorizontalOffset));
      this.verticalOffsetWithText = a.getDimension(BadgeStyleable.Badge_verticalOffsetWithTextSize, res.getDimension(DimenRes.badgeVerticalOffset));
      this.badgeMode = a.getInt(BadgeStyleable.Badge_badgeMode, 1);
      // -2 marks a value that was never set in the saved state
      this.state.alpha = savedState.alpha == -2 ? 255 : savedState.alpha;
      // Precedence is the saved number, then the style, then -1, which hasNumber treats as no
      // number. Example: a saved -2 and no style value give -1.
      if (savedState.number != -2) {
         this.state.number = savedState.number;
      } else if (a.hasValue(BadgeStyleable.Badge_number)) {
         this.state.number = a.getInt(BadgeStyleable.Badge_number, 0);
      } else {
         this.state.number = -1;
      }

      // badgeText stays null when neither source sets it, and hasText then reports false.
      if (savedState.badgeText != null) {
         this.state.badgeText = savedState.badgeText;
      } else if (a.hasValue(BadgeStyleable.Badge_badgeText)) {
         this.state.badgeText = a.getString(BadgeStyleable.Badge_badgeText);
      }

      // Copied as is; no style or resource fallback exists for this description.
      this.state.contentDescription = savedState.contentDescription;
      this.state.numberContentDescription =
              savedState.numberContentDescription == null ? context.getString(StringIds.badgeNumberContentDescription) : savedState.numberContentDescription;
      // Zero means unset here and for maxCharacterCount on the next line; each falls back to a
      // constant from the res classes.
      this.state.semanticsResId = savedState.semanticsResId == 0 ? StyleIds.badgeSemantics : savedState.semanticsResId;
      this.state.maxCharacterCount = savedState.maxCharacterCount == 0 ? StringIds.badgeMaxCharacterCount : savedState.maxCharacterCount;
      // A null enabled value counts as true.
      this.state.enabled = savedState.enabled == null || savedState.enabled;
      // An unset max or min number is read from the style with -2 as its default too, so -2 can
      // reach state.
      this.state.maxNumber = savedState.maxNumber == -2 ? a.getInt(BadgeStyleable.Badge_maxNumber, -2) : savedState.maxNumber;
      this.state.minNumber = savedState.minNumber == -2 ? a.getInt(BadgeStyleable.Badge_minNumber, -2) : savedState.minNumber;
      // For these resource ids null means unset. numberAppearance and background default to
      // ResIds.badgeDefaultAppearance, while text and content appearance default to 0.
      this.state.numberAppearanceResId =
              savedState.numberAppearanceResId == null ? a.getResourceId(BadgeStyleable.Badge_numberAppearance, ResIds.badgeDefaultAppearance) : savedState.numberAppearanceResId;
      this.state.textAppearanceResId =
              savedState.textAppearanceResId == null ? a.getResourceId(BadgeStyleable.Badge_textAppearance, 0) : savedState.textAppearanceResId;
      this.state.backgroundResId =
              savedState.backgroundResId == null ? a.getResourceId(BadgeStyleable.Badge_background, ResIds.badgeDefaultAppearance) : savedState.backgroundResId;
      this.state.contentAppearanceResId =
              savedState.contentAppearanceResId == null ? a.getResourceId(BadgeStyleable.Badge_contentAppearance, 0) : savedState.contentAppearanceResId;
      // Keeps only the default color of the attribute's ColorStateList.
      this.state.textColor = savedState.textColor == null
              ? resolveColor(context, a, BadgeStyleable.Badge_textColor)
              : savedState.textColor;
      // Must be resolved before backgroundColor, whose last fallback takes the default color of
      // the numberResId style.
      this.state.numberResId =
              savedState.numberResId == null ? a.getResourceId(BadgeStyleable.Badge_numberStyle, ResIds.badgeNumberStyle) : savedState.numberResId;
      // Precedence is the saved color, then the style attribute, then the number style's default
      // color.
      this.state.backgroundColor = savedState.backgroundColor != null
              ? savedState.backgroundColor
              : (a.hasValue(BadgeStyleable.Badge_backgroundColor)
              ? resolveColor(context, a, BadgeStyleable.Badge_backgroundColor)
              : new ColorStateHolder(context, this.state.numberResId).getColorStateList().getDefaultColor());
      this.state.gravity = savedState.gravity == null ? a.getInt(BadgeStyleable.Badge_gravity, 8388661) : savedState.gravity;
      // Content size falls back to dimension resources; the plain offsets and the inset fall back
      // to 0.
      this.state.badgeWidth =
              savedState.badgeWidth == null ? a.getDimensionPixelSize(BadgeStyleable.Badge_contentWidth, res.getDimensionPixelSize(DimenRes.badgeContentWidth)) : savedState.badgeWidth;
      this.state.badgeHeight =
              savedState.badgeHeight == null ? a.getDimensionPixelSize(BadgeStyleable.Badge_contentHeight, res.getDimensionPixelSize(DimenRes.badgeContentHeight)) : savedState.badgeHeight;
      this.state.horizontalOffset =
              savedState.horizontalOffset == null ? a.getDimensionPixelOffset(BadgeStyleable.Badge_horizontalOffset, 0) : savedState.horizontalOffset;
      this.state.verticalOffset =
              savedState.verticalOffset == null ? a.getDimensionPixelOffset(BadgeStyleable.Badge_verticalOffset, 0) : savedState.verticalOffset;
      // The with-text offsets default to the plain offsets resolved just above, so those
      // assignments must stay first.
      this.state.horizontalOffsetWithText = savedState.horizontalOffsetWithText == null
              ? a.getDimensionPixelOffset(BadgeStyleable.Badge_horizontalOffsetWithText, this.state.horizontalOffset)
              : savedState.horizontalOffsetWithText;
      this.state.verticalOffsetWithText = savedState.verticalOffsetWithText == null
              ? a.getDimensionPixelOffset(BadgeStyleable.Badge_verticalOffsetWithText, this.state.verticalOffset)
              : savedState.verticalOffsetWithText;
      this.state.horizontalInset =
              savedState.horizontalInset == null ? a.getDimensionPixelOffset(BadgeStyleable.Badge_horizontalInset, 0) : savedState.horizontalInset;
      // Paddings have no style attribute, so null simply means 0.
      this.state.startPadding = savedState.startPadding == null ? 0 : savedState.startPadding;
      this.state.endPadding = savedState.endPadding == null ? 0 : savedState.endPadding;
      // Defaults to false when neither the saved state nor the style sets it.
      this.state.autoVisible = savedState.autoVisible == null ? a.getBoolean(BadgeStyleable.Badge_autoVisible, false) : savedState.autoVisible;
      // No TypedArray reads may follow this call.
      a.recycle();
      // Falls back to the default locale for formatting when none was saved.
      if (savedState.locale == null) {
         this.state.locale = Locale.getDefault(Locale.Category.FORMAT);
      } else {
         this.state.locale = savedState.locale;
      }

      // Stores the caller's object itself (or the fresh one), not a copy.
      this.overrideState = savedState;
   }

   /**
    * Builds the attribute's ColorStateList through ColorResolver and keeps only its default color.
    */
   private static int resolveColor(Context context, TypedArray a, int index) {
      return ColorResolver.getColorStateList(context, a, index).getDefaultColor();
   }

   /**
    * When a badge style resource is given, parses it as badge XML and uses the style it names in
    * place of defStyleRes. Without one, the attribute set stays null and values come from
    * defStyleAttr and defStyleRes alone.
    */
   private TypedArray obtainStyledAttributes(
           Context context, int primaryBadge, int defStyleAttr, int defStyleRes) {
      int fallbackStyle = 0;
      AttributeSet set = null;
      if (primaryBadge != 0) {
         set = com.google.android.material.drawable.DrawableUtils.parseDrawableXml(context, primaryBadge, "badge");
         fallbackStyle = set.getStyleAttribute();
      }

      if (fallbackStyle != 0) {
         defStyleRes = fallbackStyle;
      }

      return ThemeEnforcement.obtainStyledAttributes(context, set, BadgeStyleable.Badge, defStyleAttr, defStyleRes);
   }

   /**
    * Returns the integer pixel offset in state, not the float field of a similar name.
    */
   int getVerticalOffsetWithText() {
      return this.state.verticalOffsetWithText;
   }

   int getVerticalOffset() {
      return this.state.verticalOffset;
   }

   /**
    * Any value other than -1 counts, including 0.
    */
   boolean hasNumber() {
      return this.state.number != -1;
   }

   boolean hasText() {
      return this.state.badgeText != null;
   }

   boolean isAutoVisible() {
      return this.state.autoVisible;
   }

   boolean isEnabled() {
      return this.state.enabled;
   }

   /**
    * Writes both copies, so the caller's saved state and the resolved state agree.
    */
   void setAlpha(int alpha) {
      this.overrideState.alpha = alpha;
      this.state.alpha = alpha;
   }

   int getStartPadding() {
      return this.state.startPadding;
   }

   int getEndPadding() {
      return this.state.endPadding;
   }

   int getAlpha() {
      return this.state.alpha;
   }

   int getTextColor() {
      return this.state.textColor;
   }

   int getGravity() {
      return this.state.gravity;
   }

   /**
    * The content width in state, which differs from the float badgeWidth field read from the
    * style.
    */
   int getBadgeWidth() {
      return this.state.badgeWidth;
   }

   int getTextAppearanceResId() {
      return this.state.textAppearanceResId;
   }

   int getNumberAppearanceResId() {
      return this.state.numberAppearanceResId;
   }

   int getBackgroundColor() {
      return this.state.backgroundColor;
   }

   int getBadgeHeight() {
      return this.state.badgeHeight;
   }

   int getContentAppearanceResId() {
      return this.state.contentAppearanceResId;
   }

   int getBackgroundResId() {
      return this.state.backgroundResId;
   }

   int getMaxCharacterCount() {
      return this.state.maxCharacterCount;
   }

   CharSequence getContentDescription() {
      return this.state.contentDescription;
   }

   CharSequence getNumberContentDescription() {
      return this.state.numberContentDescription;
   }

   int getSemanticsResId() {
      return this.state.semanticsResId;
   }

   int getHorizontalOffsetWithText() {
      return this.state.horizontalOffsetWithText;
   }

   int getHorizontalOffset() {
      return this.state.horizontalOffset;
   }

   int getHorizontalInset() {
      return this.state.horizontalInset;
   }

   int getMaxNumber() {
      return this.state.maxNumber;
   }

   int getMinNumber() {
      return this.state.minNumber;
   }

   int getNumber() {
      return this.state.number;
   }

   Locale getLocale() {
      return this.state.locale;
   }

   String getBadgeText() {
      return this.state.badgeText;
   }

   int getNumberResId() {
      return this.state.numberResId;
   }

   /**
    * Parcelable carrier for badge settings. Boxed fields use null and int fields -2 or 0 to mean
    * unset, and the BadgeState constructor tests for these markers.
    */
   public static final class SavedState implements Parcelable {
      public static final Creator<BadgeState.SavedState> CREATOR = new Creator<BadgeState.SavedState>() {
         @Override
         public BadgeState.SavedState createFromParcel(Parcel in) {
            return new BadgeState.SavedState(in);
         }

         @Override
         public BadgeState.SavedState[] newArray(int size) {
            return new BadgeState.SavedState[size];
         }
      };

      private int styleResId;
      private Integer textColor;
      private Integer backgroundColor;
      private Integer numberResId;
      private Integer numberAppearanceResId;
      private Integer textAppearanceResId;
      private Integer backgroundResId;
      private Integer contentAppearanceResId;

      /**
       * Starts at 255, not -2, so a fresh SavedState passes 255 through as the alpha.
       */
      private int alpha = 255;

      private String badgeText;
      private int number = -2;
      private int maxNumber = -2;
      private int minNumber = -2;

      private CharSequence contentDescription;
      private CharSequence numberContentDescription;
      private int semanticsResId;

      private Integer gravity;

      private Integer badgeWidth;

      private Integer badgeHeight;

      private Integer horizontalOffset;

      private Integer verticalOffset;

      private Integer horizontalOffsetWithText;

      private Integer verticalOffsetWithText;

      private Integer horizontalInset;

      private Integer startPadding;

      private Integer endPadding;

      private int maxCharacterCount;

      private Boolean autoVisible;

      /**
       * Starts as true, but a parcel can restore null, which the constructor also treats as true.
       */
      private Boolean enabled = true;

      private Locale locale;

      public SavedState() {
      }

      /**
       * Reads in exactly the order writeToParcel writes. Adding a field means placing it at the
       * same position in both.
       */
      SavedState(Parcel in) {
         this.styleResId = in.readInt();
         // Boxed values go through readSerializable so that null survives the round trip.
         this.textColor = (Integer)in.readSerializable();
         this.backgroundColor = (Integer)in.readSerializable();
         this.numberResId = (Integer)in.readSerializable();
         this.numberAppearanceResId = (Integer)in.readSerializable();
         this.textAppearanceResId = (Integer)in.readSerializable();
         this.backgroundResId = (Integer)in.readSerializable();
         this.contentAppearanceResId = (Integer)in.readSerializable();
         this.alpha = in.readInt();
         this.badgeText = in.readString();
         this.number = in.readInt();
         this.maxNumber = in.readInt();
         this.minNumber = in.readInt();
         // The descriptions come back as plain Strings, so any spans in the original CharSequence
         // are gone.
         this.contentDescription = in.readString();
         this.numberContentDescription = in.readString();
         this.semanticsResId = in.readInt();
         this.gravity = (Integer)in.readSerializable();
         this.badgeWidth = (Integer)in.readSerializable();
         this.badgeHeight = (Integer)in.readSerializable();
         this.horizontalOffset = (Integer)in.readSerializable();
         this.verticalOffset = (Integer)in.readSerializable();
         this.horizontalOffsetWithText = (Integer)in.readSerializable();
         this.verticalOffsetWithText = (Integer)in.readSerializable();
         this.horizontalInset = (Integer)in.readSerializable();
         this.startPadding = (Integer)in.readSerializable();
         this.endPadding = (Integer)in.readSerializable();
         this.enabled = (Boolean)in.readSerializable();
         this.locale = (Locale)in.readSerializable();
         this.autoVisible = (Boolean)in.readSerializable();
      }

      @Override
      public int describeContents() {
         return 0;
      }

      @Override
      public void writeToParcel(Parcel dest, int flags) {
         // Keep this order in step with SavedState(Parcel).
         dest.writeInt(this.styleResId);
         dest.writeSerializable(this.textColor);
         dest.writeSerializable(this.backgroundColor);
         dest.writeSerializable(this.numberResId);
         dest.writeSerializable(this.numberAppearanceResId);
         dest.writeSerializable(this.textAppearanceResId);
         dest.writeSerializable(this.backgroundResId);
         dest.writeSerializable(this.contentAppearanceResId);
         dest.writeInt(this.alpha);
         dest.writeString(this.badgeText);
         dest.writeInt(this.number);
         dest.writeInt(this.maxNumber);
         dest.writeInt(this.minNumber);
         dest.writeString(this.contentDescription != null ? this.contentDescription.toString() : null);
         dest.writeString(this.numberContentDescription != null ? this.numberContentDescription.toString() : null);
         dest.writeInt(this.semanticsResId);
         dest.writeSerializable(this.gravity);
         dest.writeSerializable(this.badgeWidth);
         dest.writeSerializable(this.badgeHeight);
         dest.writeSerializable(this.horizontalOffset);
         dest.writeSerializable(this.verticalOffset);
         dest.writeSerializable(this.horizontalOffsetWithText);
         dest.writeSerializable(this.verticalOffsetWithText);
         dest.writeSerializable(this.horizontalInset);
         dest.writeSerializable(this.startPadding);
         dest.writeSerializable(this.endPadding);
         dest.writeSerializable(this.enabled);
         dest.writeSerializable(this.locale);
         dest.writeSerializable(this.autoVisible);
      }
   }
}
