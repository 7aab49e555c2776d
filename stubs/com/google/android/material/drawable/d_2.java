// Stand-in for Material's obfuscated drawable.DrawableUtils (Material, not served as a jar),
// named d_2 as ui/badge/BadgeState calls it: i(...) = parseDrawableXml, the attributes of the
// first start tag of the given name in an XML resource.
package com.google.android.material.drawable;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.util.AttributeSet;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;

public final class d_2 {

    private d_2() {
    }

    /** The attributes of the first startTag element in XML resource id. */
    public static AttributeSet i(Context context, int id, CharSequence startTag) {
        try {
            XmlResourceParser parser = context.getResources().getXml(id);
            int type;
            do {
                type = parser.next();
            } while (type != XmlPullParser.START_TAG && type != XmlPullParser.END_DOCUMENT);
            if (type != XmlPullParser.START_TAG) {
                throw new XmlPullParserException("No start tag found");
            }
            if (!String.valueOf(startTag).contentEquals(parser.getName())) {
                throw new XmlPullParserException("Must have a <" + startTag + "> start tag");
            }
            return Xml.asAttributeSet(parser);
        } catch (XmlPullParserException | IOException e) {
            Resources.NotFoundException nfe = new Resources.NotFoundException(
                    "Can't load badge resource ID #0x" + Integer.toHexString(id));
            nfe.initCause(e);
            throw nfe;
        }
    }
}
