/*
 * Tagged string value: read takes an int length from the record and passes it to readString, and
 * getTag returns a fixed constant.
 */
package app.rtf.tag;

import data.RecordReader;

final class TaggedString implements Tagged {

    public final String text;
    private TaggedString( String text ) { this.text = text; }

    public static TaggedString read( RecordReader source) {
        int len = source.readInt();
        return new TaggedString( source.readString( len ) );
    }

    @Override
    public int getTag() { return 1852994675; }

}
