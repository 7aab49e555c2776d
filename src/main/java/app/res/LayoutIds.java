package app.res;

/** Layout resource ids, named after their hexadecimal value. */
public final class LayoutIds {
    /**
     * The name is the value in base 16. For example, 0x7f0c0000 is 2131492864, and adding 0x1c
     * (28) gives 2131492892. If you change only the name or only the value, they no longer match.
     */
    public static int layout7f0c001c = 2131492892;
    public static int layout7f0c001d = 2131492893;
    public static int layout7f0c001e = 2131492894;
    public static int layout7f0c001f = 2131492895;
    public static int layout7f0c0020 = 2131492896;
    public static int layout7f0c0021 = 2131492897;
    public static int layout7f0c0022 = 2131492898;
    public static int layout7f0c0023 = 2131492899;
    public static int layout7f0c0024 = 2131492900;
    public static int layout7f0c0025 = 2131492901;
    public static int layout7f0c0026 = 2131492902;
    public static int layout7f0c0027 = 2131492903;
    public static int layout7f0c0028 = 2131492904;
    public static int layout7f0c0029 = 2131492905;
    public static int layout7f0c002a = 2131492906;
    public static int layout7f0c002b = 2131492907;
    public static int layout7f0c002c = 2131492908;
    public static int layout7f0c002d = 2131492909;
    public static int layout7f0c002e = 2131492910;
    public static int layout7f0c002f = 2131492911;
    /**
     * Entry numbers jump from 0x002f (47) to 0x0042 (66) here, and later ones skip too. You cannot
     * find an id by adding an offset to a neighbouring id.
     */
    public static int layout7f0c0042 = 2131492930;
    public static int layout7f0c0043 = 2131492931;
    public static int layout7f0c0044 = 2131492932;
    public static int layout7f0c0045 = 2131492933;
    public static int layout7f0c0046 = 2131492934;
    public static int layout7f0c0047 = 2131492935;
    public static int layout7f0c0048 = 2131492936;
    public static int layout7f0c0049 = 2131492937;
    public static int layout7f0c004a = 2131492938;
    public static int layout7f0c004b = 2131492939;
    public static int layout7f0c004c = 2131492940;
    public static int layout7f0c0051 = 2131492945;
    public static int layout7f0c006e = 2131492974;
    public static int layout7f0c006f = 2131492975;
    public static int layout7f0c0070 = 2131492976;
    public static int layout7f0c0071 = 2131492977;
    public static int layout7f0c0072 = 2131492978;
    public static int layout7f0c0093 = 2131493011;
    public static int layout7f0c009b = 2131493019;
    public static int layout7f0c00a7 = 2131493031;
    public static int layout7f0c00a8 = 2131493032;
    public static int layout7f0c00b9 = 2131493049;
    public static int layout7f0c00ba = 2131493050;
    public static int layout7f0c00be = 2131493054;
    public static int layout7f0c00bf = 2131493055;
    public static int layout7f0c00c0 = 2131493056;
    public static int layout7f0c00c1 = 2131493057;
    public static int layout7f0c00c3 = 2131493059;
    public static int layout7f0c00c4 = 2131493060;
    public static int layout7f0c00c6 = 2131493062;
    public static int layout7f0c00c7 = 2131493063;
    public static int layout7f0c00c8 = 2131493064;
    public static int layout7f0c00c9 = 2131493065;
    public static int layout7f0c00ca = 2131493066;
    public static int layout7f0c00cb = 2131493067;
    public static int layout7f0c00cc = 2131493068;
}
