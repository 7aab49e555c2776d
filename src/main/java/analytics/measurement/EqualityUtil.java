package analytics.measurement;

/**
 * A utility class providing null-safe equality methods.
 */
public final class EqualityUtil {

    /**
     * Checks two objects for equality while considering null values.
     *
     * @param a The first object to check for equality. May be null.
     * @param b The second object to check for equality. May be null.
     * @return true if both parameters are null or if a.equals(b) returns true, else false.
     */
    public static boolean areEqual(Object a, Object b) {
        // Same rule as NullSafeEquality: identical references, both null included, are equal, and
        // a null a never equals a non-null b.
        if (a == b) return true;
        if (a == null) return false;
        return a.equals(b);
    }
}
