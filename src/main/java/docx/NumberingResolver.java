/*
 * Builds a table of numbering levels inherited through a style, doing the work once. It looks up
 * styleId in the document's styles and requires the "numbering" type. It then follows
 * paragraphStyle and its nested properties to a numId and merges that definition's levels into
 * numberingAttrs. Each early exit returns the table as it stands.
 */
package docx;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Numbering levels taken from the numbering properties of a style.
 */
class NumberingResolver {
    String styleId;
    final Hashtable numberingAttrs = new Hashtable();
    /* users */ final Vector users = new Vector();
    private boolean resolved;

    public Hashtable resolveNumbering( Document document ) {
        if ( this.styleId == null || this.resolved )
            return this.numberingAttrs;

        // Marked resolved before the lookup, so if the chain leads back here the inner call
        // returns the current table instead of recursing.
        this.resolved = true;
        Element style = (Element) document.stylesById.get( this.styleId );
        if ( !style.type.equals( "numbering" ) )
            return this.numberingAttrs;

        Style2 paragraphStyle = style.paragraphStyle;
        if ( paragraphStyle == null )
            return this.numberingAttrs;

        PropertyMap properties = paragraphStyle.properties2;
        if ( properties == null )
            return this.numberingAttrs;

        Integer numId = (Integer) properties.get( "numId" );
        if ( numId == null )
            return this.numberingAttrs;

        NumberingLevels levels = (NumberingLevels) document.numberingById.get( numId );
        Hashtable levelTable = levels.getLevels();
        NumberingLevels.mergeLevels( this.numberingAttrs, levelTable );
        return this.numberingAttrs;
    }
}
