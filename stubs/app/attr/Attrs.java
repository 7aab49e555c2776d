package app.attr;

import com.velvara.evoicereader.R;

/** Stand-in for Material's elevation-overlay theme attribute ids (app.attr.Attrs), bound to the app's R. */
public final class Attrs {
    public static int overlayEnabled = R.attr.overlayEnabled;
    public static int overlayBackgroundColor = R.attr.overlayBackgroundColor;
    public static int overlaySurfaceColor = R.attr.overlaySurfaceColor;
    public static int overlayColor = R.attr.overlayColor;
}
