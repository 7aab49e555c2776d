/*
 * Property map tied to an owning Element. Two formats are equal only when their entries match and
 * their parents are the same Element object, because Element keeps identity equality.
 */
package docx;

/**
 *  Formatting properties linked to a parent element.
 */
public class CellFormat extends PropertyMap {
    Element parent;

    //// getters

    public Element getParent() {
        return this.parent;
    }

    //// methods

    public boolean equals( Object other ) {
        if ( !super.equals( other ) )
            return false;

        Element otherParent = other instanceof CellFormat ? ( (CellFormat) other ).parent : null;
        if ( this.parent == null ? otherParent != null : !this.parent.equals( otherParent ) )
            return false;

        return true;
    }

    public int hashCode() {
        int hash = super.hashCode();
        // Adds the parent's hash so that formats which are equal under equals also share a hash.
        hash += this.parent == null ? 0 : this.parent.hashCode();
        return hash;
    }
}
