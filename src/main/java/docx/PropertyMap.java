/*
 * Name-to-value store whose Hashtable is created on the first put. A map never written to and a
 * map with an empty table both count as empty, so equals treats them as equal and hashCode gives
 * both 0.
 */
package docx;

import java.util.Hashtable;
import java.util.Iterator;

/**
 *  A set of named values.
 */
public class PropertyMap {
    private Hashtable properties;

    //// methods

    /**
     * Get a value for a key, or null.
     */
    public Object get( String key ) {
        if ( this.properties == null )
            return null;

        return this.properties.get( key );
    }

    public boolean isEmpty() {
        return this.properties == null || this.properties.isEmpty();
    }

    public Iterator keys() {
        // Call this only when isEmpty is false, since a map that never had a put has no table to
        // iterate.
        return this.properties.keySet().iterator();
    }

    void put( String key, Object value ) {
        if ( this.properties == null )
            this.properties = new Hashtable();

        this.properties.put( key, value );
    }

    /**
     * Compare all key/value pairs in two property maps (empty => equal).
     */
    public boolean equals( Object other ) {
        if ( other == null )
            return false;

        // Requires an exact class match, so a subclass instance never equals a plain PropertyMap
        // holding the same entries.
        if ( other.getClass() != this.getClass() )
            return false;

        PropertyMap map = (PropertyMap) other;
        if ( this.isEmpty() ) {
            return map.isEmpty();
        } else {
            return this.properties.equals( map.properties );
        }
    }

    public int hashCode() {
        return this.isEmpty() ? 0 : this.properties.hashCode();
    }
}
