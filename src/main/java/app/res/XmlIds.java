package app.res;

import com.velvara.evoicereader.R;

/** XML resource ids (preference screens). */
public final class XmlIds {
    public static int pdf_preferences = R.xml.pdf_preferences;
    public static int preferences_all = R.xml.preferences_all;
}
