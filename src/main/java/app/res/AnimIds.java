package app.res;

import com.velvara.evoicereader.R;

/** Animation resource ids, named after their hexadecimal value. */
public final class AnimIds {
    /**
     * The entries are contiguous, from 2131623936 + 0 to 2131623936 + 4.
     */
    public static int anim7f0e0000 = 2131623936;
    public static int anim7f0e0001 = 2131623937;
    public static int anim7f0e0002 = 2131623938;
    public static int anim7f0e0003 = 2131623939;
    public static int anim7f0e0004 = 2131623940;

    // Names the callers use, bound to the resources that aapt compiles.
    public static int a = R.menu.a;
    public static int phonemes = R.menu.phonemes;
    public static int FLASH = R.anim.flash;
}
