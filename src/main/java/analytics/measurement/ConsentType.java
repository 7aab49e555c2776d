package analytics.measurement;

/**
 * The consent types.
 */
public enum ConsentType {

    /**
     * Constant for ads storage consent.
     */
    AD_STORAGE("ad_storage"),

    /**
     * Constant for analytics storage consent.
     */
    ANALYTICS_STORAGE("analytics_storage");

    /**
     * All the supported consent types as an array.
     */
    public static final ConsentType[] ALL_TYPES = new ConsentType[] {AD_STORAGE, ANALYTICS_STORAGE};

    /**
     * The string representation of this ConsentType.
     */
    public final String key;

    /**
     * Instantiate the ConsentType enum type.
     *
     * @param key The String representation of the enumeration.
     */
    private ConsentType(String key) {
        // key holds the lowercase string form; ALL_TYPES lists the same constants in declaration
        // order, matching values().
        this.key = key;
    }
}
