package com.google.android.material.drawable;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;

/**
 * Stand-in for Material's drawable XML helper (com.google.android.material.drawable.DrawableUtils):
 * parseDrawableXml opens an XML resource and gives the attributes of its first element, which
 * must be the expected tag.
 */
public final class DrawableUtils {
    private DrawableUtils() {
    }

    public static AttributeSet parseDrawableXml(Context context, int xmlResId, CharSequence startTag) {
        try {
            XmlResourceParser parser = context.getResources().getXml(xmlResId);
            int type;
            do {
                type = parser.next();
            } while (type != XmlPullParser.START_TAG && type != XmlPullParser.END_DOCUMENT);
            if (type != XmlPullParser.START_TAG) {
                throw new XmlPullParserException("No start tag found");
            }
            if (!TextUtils.equals(parser.getName(), startTag)) {
                throw new XmlPullParserException("Must have a <" + startTag + "> start tag");
            }
            return Xml.asAttributeSet(parser);
        } catch (XmlPullParserException | IOException e) {
            // The message names the start tag, where Material's says badge resource; the parsing
            // steps match.
            Resources.NotFoundException notFound =
                    new Resources.NotFoundException("Can't load <" + startTag + "> resource #0x" + Integer.toHexString(xmlResId));
            notFound.initCause(e);
            throw notFound;
        }
    }
}
