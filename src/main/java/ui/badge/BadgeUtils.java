/*
 * Attaches a BadgeDrawable to an anchor view, either as the foreground of the badge's custom
 * parent FrameLayout or through the view's overlay, and detaches it from the same host. Bounds
 * come from the anchor's drawing rectangle before the badge computes its own coordinates.
 */
package ui.badge;

import android.graphics.Rect;
import android.view.View;
import android.widget.FrameLayout;

public class BadgeUtils {
   /**
    * Fixed at false: attachBadge never throws, and detachBadge chooses its path only by whether a
    * custom parent exists.
    */
   public static final boolean DEBUG;

   static {
      DEBUG = false;
   }

   public static void attachBadge(BadgeDrawable badgeDrawable, View view, FrameLayout badgeContainer) {
      // Bounds are set first, and then the badge goes to exactly one host.
      updateBadgeBounds(badgeDrawable, view, badgeContainer);
      if (badgeDrawable.getCustomBadgeParent() != null) {
         FrameLayout customBadgeParent = badgeDrawable.getCustomBadgeParent();
         customBadgeParent.setForeground(badgeDrawable);
      } else {
         if (DEBUG) {
            throw new IllegalArgumentException("Trying to reference null customBadgeParent");
         }
         view.getOverlay().add(badgeDrawable);
      }
   }

   public static void detachBadge(BadgeDrawable badgeDrawable, View view) {
      // A null badge makes detaching a no-op.
      if (badgeDrawable == null) {
         return;
      }
      if (!DEBUG && badgeDrawable.getCustomBadgeParent() == null) {
         view.getOverlay().remove(badgeDrawable);
      } else {
         badgeDrawable.getCustomBadgeParent().setForeground(null);
      }
   }

   public static void updateBadgeBounds(
           BadgeDrawable badgeDrawable, View view, FrameLayout badgeContainer) {
      Rect anchorRect = new Rect();
      // getDrawingRect gives the view's visible area in its own coordinates, including scroll
      // offsets.
      view.getDrawingRect(anchorRect);
      badgeDrawable.setBounds(anchorRect);
      badgeDrawable.updateBadgeCoordinates(view, badgeContainer);
   }

   public static void setRectFromCenter(
           Rect rect, float centerX, float centerY, float halfWidth, float halfHeight) {
      // The casts truncate toward zero. Example: center 10.6 with half width 2 gives left 8 and
      // right 12.
      rect.set((int)(centerX - halfWidth), (int)(centerY - halfHeight), (int)(centerX + halfWidth), (int)(centerY + halfHeight));
   }
}
