package resources;

import com.velvara.evoicereader.R;

/**
 * Stand-in for the Play services resource marker (resources.ResourceIds): a resource of the app's
 * own package, whose package name ResourceUtils reads.
 */
public final class ResourceIds {
    public static int packageMarker = R.string.app_name;
}
