/*
 * Holds attribute-id arrays and the index constants that pick positions within them.
 */
package app.res;

public final class StyleableIds {
    /** Positions of attributes within the attribute arrays below. */
    public static int attrIndex0;

    public static int attrIndex1 = 1;
    public static int attrIndex2 = 2;
    public static int attrIndex3 = 3;
    /**
     * This array has two entries, so only attrIndex0 and attrIndex1 are in range here. The
     * four-entry arrays also accept attrIndex2 and attrIndex3.
     */
    public static int[] attrSet7f04003e = {2130968638, 2130968639};
    public static int[] attrSet01010098 = {16842904, 2130968684, 2130968685, 2130969511};
    public static int[] attrSet01010136 = {16843062, 16843245, 2130969405, 2130969875};
}
