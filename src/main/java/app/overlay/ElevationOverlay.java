package app.overlay;

import android.content.Context;
import android.graphics.Color;

import androidx.core.graphics.ColorUtils;

import app.attr.Attrs;
import app.color.Colors;
import app.theme.ThemeAttributes;

/**
 * This class can be used to apply an elevation overlay to a surface. You can check the opacity of
 * the overlay that would be applied by reading {@link #calculateOverlayAlpha(float)}. In addition,
 * you can obtain the overlay with the elevation applied by reading
 * {@link #compositeOverlay(int, float)}.
 */
public class ElevationOverlay {

  /**
   * Opacity used to tint the surface color: round(0.02 * 255) = round(5.1) = 5 out of 255.
   */
  private static final int OVERLAY_OPACITY = Math.round(0.02f * 255);

  private final boolean enabled;
  private final int backgroundColor;
  private final int surfaceColor;
  private final int overlayColor;
  private final float displayDensity;

  /**
   * @param context Context used to fetch style attributes used for the overlay calculation.
   */
  public ElevationOverlay(Context context) {
    // When an attribute is missing, the overlay is disabled and each color falls back to 0.
    this(
        ThemeAttributes.resolveBoolean(
            context,
        Attrs.overlayEnabled,
            false),
    Colors.getColor(context, Attrs.overlayBackgroundColor, 0),
    Colors.getColor(context, Attrs.overlaySurfaceColor, 0),
    Colors.getColor(context, Attrs.overlayColor, 0),
        context.getResources().getDisplayMetrics().density);
  }

  public ElevationOverlay(final boolean enabled,
          final int backgroundColor,
          final int surfaceColor,
          final int overlayColor,
          final float density) {

    this.enabled = enabled;
    this.backgroundColor = backgroundColor;
    this.surfaceColor = surfaceColor;
    this.overlayColor = overlayColor;
    this.displayDensity = density;
  }

  /**
   * If the overlay is enabled and the given color matches {@code overlayColor} (with or without
   * any alpha), an overlay will be applied based on the elevation and the returned color will
   * be the result of {@link #compositeOverlay(int, float)}. If the overlay is disabled or the
   * given color does not match {@code overlayColor}, the unchanged color will be returned.
   *
   * @param color The starting surface color, corresponding to a 0dp overlay elevation.
   * @param elevation The elevation of the surface on which color is drawn, used to calculate
   *     the opacity of the overlay.
   * @return The color with any overlay applied.
   * @see #calculateOverlayAlpha(float)
   * @see #compositeOverlay(int, float)
   */
  public int compositeIfEnabled(int color, float elevation) {
    // Only colors whose RGB equals overlayColor get an overlay. Any other color is returned
    // unchanged, whatever its alpha.
    return this.enabled && this.isOpaqueSurface(color)
      ? this.compositeOverlay(color, elevation)
      : color;
  }

  /**
   * Composite the overlay colors over the given surface color, keeping the surface color's
   * alpha.
   *
   * @param backgroundColor the color of the surface to calculate an overlay for
   * @param elevation used to resolve overlay alpha
   * @return the resolved color after being composited at the provided elevation
   */
  public int compositeOverlay(int backgroundColor, float elevation) {
    float alpha = this.calculateOverlayAlpha(elevation);
    // The blend runs on a fully opaque copy, and this alpha is put back at the end. So the result
    // keeps the caller's transparency.
    int backgroundAlpha = Color.alpha(backgroundColor);
    int compositeColor = Colors.blend(
        ColorUtils.setAlphaComponent(backgroundColor, 255), this.backgroundColor, alpha);
    // Use setAlphaComponent to keep overlay alpha below a certain threshold.
    if (alpha > 0 && surfaceColor != 0) {
      compositeColor = Colors.overlay(
          compositeColor, ColorUtils.setAlphaComponent(surfaceColor, ElevationOverlay.OVERLAY_OPACITY));
    }
    return ColorUtils.setAlphaComponent(compositeColor, backgroundAlpha);
  }

  public float calculateOverlayAlpha(float elevation) {
    // A zero or negative density or elevation means no overlay. This also avoids dividing by zero
    // below.
    if (displayDensity <= 0 || elevation <= 0) {
      return 0f;
    }
    // Pixels are turned into dp by dividing by the density. For example, 8 at density 2 gives 4dp.
    float dp = elevation / displayDensity;
    // For 4dp: (4.5 * ln(5) + 2) / 100 = (7.24 + 2) / 100 ≈ 0.092. At 0dp the curve would start at
    // 0.02.
    float alpha = (4.5f * (float) Math.log1p(dp) + 2) / 100f;
    return Math.min(alpha, 1f);
  }

  /** Returns whether the given color matches {@code overlayColor}, ignoring its alpha. */
  private boolean isOpaqueSurface(int color) {
    // An overlayColor with alpha below 255 can never match, since the compared value is always
    // opaque.
    return ColorUtils.setAlphaComponent(color, 255) == overlayColor;
  }

  public boolean isEnabled() {
    return enabled;
  }

}
