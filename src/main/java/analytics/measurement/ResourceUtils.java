package analytics.measurement;

import android.content.Context;
import android.content.res.Resources;

/**
 * Class to access resources from application.
 */
public final class ResourceUtils {

    /**
     * Get the package name of the resources, or the context's package name if the resource is not found.
     *
     * @param context The application context.
     * @return The package name of the application resources.
     */
    public static String resolvePackageName(Context context) {
        String name;
        try {
            // If the marker resource is missing, fall back to the context's own package name.
            name = context.getResources().getResourcePackageName(resources.ResourceIds.packageMarker);
        } catch (Resources.NotFoundException e) {
            name = context.getPackageName();
        }
        return name;
    }

    /**
     * Find a string by its key in the resources file.
     *
     * @param resName The resources key.
     * @param resources The application resources.
     * @param resPackageName The package name where this string is stored.
     * @return The String found in the resources table, or null if there is none.
     */
    public static final String getStringByName(String resName, Resources resources, String resPackageName) {
        String value;
        // getIdentifier returns 0 for an unknown name; that case, and a lookup that still fails,
        // both give null.
        int resId = resources.getIdentifier(resName, "string", resPackageName);
        value = null;
        if (resId != 0) {
            try {
                value = resources.getString(resId);
            } catch (Resources.NotFoundException e) {
            }
        }
        return value;
    }
}
