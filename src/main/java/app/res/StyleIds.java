package app.res;

/** Style resource ids, named after their hexadecimal value. */
public final class StyleIds {
    /**
     * 0x7f130000 (2131951616) + 12 = 2131951628. The next entries are 13, 15 and 296.
     */
    public static int style7f13000c = 2131951628;

    public static int style7f13000d = 2131951629;

    public static int style7f13000f = 2131951631;

    public static int style7f130128 = 2131951912;
}
