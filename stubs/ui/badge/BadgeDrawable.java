/*
 * Lays out a badge from a BadgeState at a corner of its anchor and paints it, taking its text size
 * from the number appearance.
 */
package ui.badge;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Stand-in for Material's BadgeDrawable: paints a BadgeState (a dot, or a pill holding its number
 * or text) at the corner of the anchor that the badge's gravity names, moved in by its offsets.
 */
public class BadgeDrawable extends android.graphics.drawable.Drawable {
    private final BadgeState state;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF badgeBounds = new RectF();
    private FrameLayout customBadgeParent;

    /** A badge built from a badge XML resource (a {@code <badge>} element). */
    public BadgeDrawable(Context context, int badgeResId) {
        state = new BadgeState(context, badgeResId, 0, 0, null);
        TypedArray a = context.obtainStyledAttributes(state.getNumberAppearanceResId(), new int[] {android.R.attr.textSize});
        paint.setTextSize(a.getDimension(0, state.badgeWithTextRadius));
        a.recycle();
        paint.setTextAlign(Paint.Align.CENTER);
    }

    public FrameLayout getCustomBadgeParent() {
        return customBadgeParent;
    }

    /** Places the badge on the anchor; a non-null parent draws it and gets its coordinates. */
    public void updateBadgeCoordinates(View anchor, FrameLayout customBadgeParent) {
        this.customBadgeParent = customBadgeParent;
        Rect anchorRect = new Rect();
        anchor.getDrawingRect(anchorRect);
        if (customBadgeParent != null && customBadgeParent != anchor) {
            customBadgeParent.offsetDescendantRectToMyCoords(anchor, anchorRect);
        }
        String label = label();
        boolean withText = label != null;
        float radius = withText ? state.badgeWithTextRadius : state.badgeRadius;
        int horizontalOffset = withText ? state.getHorizontalOffsetWithText() : state.getHorizontalOffset();
        int verticalOffset = withText ? state.getVerticalOffsetWithText() : state.getVerticalOffset();
        int gravity = Gravity.getAbsoluteGravity(state.getGravity(), anchor.getLayoutDirection());
        float centerX = (gravity & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.LEFT
                ? anchorRect.left + horizontalOffset : anchorRect.right - horizontalOffset;
        float centerY = (gravity & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.BOTTOM
                ? anchorRect.bottom - verticalOffset : anchorRect.top + verticalOffset;
        float halfWidth = withText ? Math.max(radius, paint.measureText(label) / 2 + radius / 2) : radius;
        badgeBounds.set(centerX - halfWidth, centerY - radius, centerX + halfWidth, centerY + radius);
        invalidateSelf();
    }

    private String label() {
        if (state.hasText()) {
            return state.getBadgeText();
        }
        if (!state.hasNumber()) {
            return null;
        }
        int max = state.getMaxNumber();
        return max > 0 && state.getNumber() > max
                ? String.format(state.getLocale(), "%d+", max)
                : String.format(state.getLocale(), "%d", state.getNumber());
    }

    @Override
    public void draw(Canvas canvas) {
        if (!state.isEnabled() || badgeBounds.isEmpty()) {
            return;
        }
        float radius = badgeBounds.height() / 2;
        paint.setColor(state.getBackgroundColor());
        paint.setAlpha(state.getAlpha());
        canvas.drawRoundRect(badgeBounds, radius, radius, paint);
        String label = label();
        if (label != null) {
            paint.setColor(state.getTextColor());
            paint.setAlpha(state.getAlpha());
            float baseline = badgeBounds.centerY() - (paint.descent() + paint.ascent()) / 2;
            canvas.drawText(label, badgeBounds.centerX(), baseline, paint);
        }
    }

    @Override
    public void setAlpha(int alpha) {
        state.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        // The filter goes on the shared paint, so it tints both the pill and its label, whereas
        // Material's BadgeDrawable ignores a colour filter because its setColorFilter is empty.
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
