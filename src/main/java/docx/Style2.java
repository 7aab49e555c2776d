/*
 * Property map extended with a parent Element, nested Attributes2 and a CellFormat. equals
 * compares all three, with the parent compared by identity. matches compares only the parent and
 * the top-level entries, checking keys in both directions. getProperties finds nested properties
 * by walking the Element chain.
 */
package docx;

import java.util.Iterator;

/**
 * Formatting properties with a parent element, nested properties and a format.
 */
public class Style2 extends PropertyMap {
    LevelRef numbering;
    Element parent;
    Attributes2 properties2;
    CellFormat format;

    //// getters

    public LevelRef getNumbering() {
        return this.numbering;
    }

    public boolean equals( Object other ) {
        if ( !super.equals( other ) )
            return false;

        // The cast holds because super.equals already required the same class.
        Style2 style = (Style2) other;
        if ( style.parent != this.parent )
            return false;

        if ( this.properties2 == null ) {
            if ( style.properties2 != null )
                return false;
        } else if ( !this.properties2.equals( style.properties2 ) )
            return false;

        if ( this.format == null ) {
            if ( style.format != null )
                return false;
        } else if ( !this.format.equals( style.format ) )
            return false;

        return true;
    }

    /**
     * Nested properties of this style, or of the nearest style up the parent chain.
     */
    Attributes2 getProperties() {
        // Suppose this style has no nested properties but its parent's paragraphStyle has some;
        // the second pass then returns those. The walk follows each Element's next link, not the
        // styles' own parents, and ends with null once both the style and the next element run
        // out.
        Element element = this.parent;
        Style2 style = this;
        while ( true ) {
            if ( style != null && style.properties2 != null )
                break;

            if ( element == null )
                return null;

            style = element.paragraphStyle;
            element = element.getNext();

            if ( style != null || element != null )
                continue;

            return null;
        }

        return style.properties2;
    }

    public Element getParent() {
        return this.parent;
    }

    public CellFormat getFormat() {
        return this.format;
    }

    public int hashCode() {
        int hash = super.hashCode();
        hash += this.format == null ? 0 : this.format.hashCode();
        hash += this.properties2 == null ? 0 : this.properties2.hashCode();
        hash += this.parent != null ? this.parent.hashCode() : 0;
        return hash;
    }

    public boolean matches( Style2 other ) {
        if ( other.parent != this.parent )
            return false;

        if ( !this.isEmpty() ) {
            for ( Iterator keys = this.keys(); keys.hasNext();  ) {
                String key = (String) keys.next();
                Object value = this.get( key );
                Object otherValue = other.get( key );
                // The identity test lets shared values, including two nulls, pass without calling
                // equals.
                if ( value != otherValue )
                    if ( value == null || otherValue == null || !value.equals( otherValue ) )
                        return false;
            }
        }

        // This reverse pass catches keys that only other has. With this holding bold and other
        // holding bold and italic, italic is missing here and the result is false.
        if ( !other.isEmpty() ) {
            for ( Iterator otherKeys = other.keys(); otherKeys.hasNext();  )
                if ( this.get( (String) otherKeys.next() ) == null )
                    return false;
        }

        return true;
    }
}
