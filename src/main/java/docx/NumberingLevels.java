/*
 * Holds the levels of one numbering definition, keyed by Integer level index, and fills gaps from
 * a NumberingResolver the first time getLevels runs. getLevel hands out a LevelFormatter for each
 * level; the formatter is created on demand and cached on the LevelState. formatText expands level
 * placeholders by asking those formatters for their current text. setResolver must supply a
 * resolver before the first lookup.
 */
package docx;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;

/**
 * Levels of a numbering definition.
 */
public class NumberingLevels {
    private final Document document;
    final int numId;
    final Hashtable formats = new Hashtable();
    final Hashtable levels = new Hashtable();
    private NumberingResolver resolver;
    private boolean resolved;

    NumberingLevels( Document document, int numId ) {
        this.document = document;
        this.numId = numId;
    }

    //// methods

    /**
     * Transfer level formatting from source to target, if targets are missing.
     */
    static void mergeLevels( Hashtable target, Hashtable source ) {
        // Entries already in target win, and only missing keys get a copy, so later edits to a
        // copy's index, start or text do not reach the source level.
        for ( Enumeration keys = source.keys(); keys.hasMoreElements();  ) {
            Integer key = (Integer) keys.nextElement();
            Object existing = target.get( key );
            if ( existing == null ) {
                LevelState level = (LevelState) source.get( key );
                level = level.copy();
                target.put( key, level );
            }
        }
    }

    /**
     * Replaces "%1".."%9" with the text of the given level; "%" followed by any
     * other character yields that character.
     */
    String formatText( String text, int levelIndex ) {
        // A text with no percent sign is returned as it is.
        int percent = text.indexOf( 37 );
        if ( percent < 0 )
            return text;

        int start = 0;
        StringBuffer buffer = new StringBuffer();

        // For "%1.%2" at levelIndex 1 the result is level 0's text, a dot, then level 1's text. A
        // digit whose level is above levelIndex adds nothing, and a lone trailing percent sign is
        // dropped.
        while (true) {
            buffer.append( text.substring( start, percent ) );

            ++percent;
            if ( percent >= text.length() )
                break;

            int ch = text.charAt( percent );
            if ( '1' <= ch && ch <= '9' ) {
                // Turns '1'..'9' into level indexes 0..8.
                ch -= 49;
                if ( ch <= levelIndex ) {
                    LevelFormatter formatter = (LevelFormatter) this.getLevel( ch );
                    if ( formatter != null )
                        buffer.append( formatter.currentText() );
                }
            } else {
                buffer.append( (char) ch );
            }

            // When no further percent sign exists, percent is set to the length, so the next pass
            // copies the tail and then stops.
            start = percent + 1;
            percent = text.indexOf( 37, start );
            if ( percent < 0 )
                percent = text.length();
        }

        return buffer.toString();
    }

    Hashtable getLevels() {
        // Merging runs at most once per instance, and the flag is set before the resolver is
        // called.
        if ( !this.resolved ) {
            this.resolved = true;
            Hashtable inherited = this.resolver.resolveNumbering( this.document );
            mergeLevels( this.levels, inherited );
        }

        return this.levels;
    }

    /**
     * Get a level option, numbered starting at zero.
     * @param index Index of the option inside a group.
     */
    public Iterator getLevel( int index ) {
        Integer key = new Integer( index );
        LevelState level = (LevelState) this.getLevels().get( key );
        if ( null == level )
            return null;
        else if ( null == level.formatter )
            level.formatter = new LevelFormatter( this, level );
        return level.formatter;
    }

    void updateLevels( int levelIndex ) {
        // Walks only the entries already in levels, without calling getLevels, so inherited levels
        // are not merged in here.
        for ( Enumeration keys = this.levels.keys(); keys.hasMoreElements();  ) {
            Integer key = (Integer) keys.nextElement();
            LevelState level = (LevelState) this.levels.get( key );
            if ( level == null )
                continue;

            // Each level whose key is at most levelIndex gets a formatter if it lacks one and has
            // any pending restart cleared.
            if ( key.intValue() <= levelIndex ) {
                if ( level.formatter == null )
                    level.formatter = new LevelFormatter( this, level );

                level.formatter.restartPending = false;
            } else if ( level.numId == levelIndex && level.formatter != null ) {
                level.formatter.restart();
            }
        }
    }

    void setResolver( NumberingResolver resolver ) {
        // A null resolver is ignored. Each non-null call adds this instance to the resolver's
        // users again, so repeated calls add duplicates.
        if ( resolver != null ) {
            this.resolver = resolver;
            this.resolver.users.add( this );
        }
    }
}
