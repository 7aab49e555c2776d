/*
 * Element handler that creates a fresh RunStarter for every child element. When such a child ends,
 * it keeps that child's run and stores the resolved form of any reference, found through the
 * caller's Lookup.
 */
package docx;

import org.xml.sax.Attributes;

import parsing.RunBuilder;
import parsing.RunStarter;
import xml.ElementHandler;

/**
 * Takes the run of a finished child handler and resolves its reference.
 */
public class ParagraphHandler extends Node implements ElementHandler {
    private RunBuilder run;

    ParagraphHandler() {
    }

    public void childEnded( Object lookup, ElementHandler child ) {
        if ( child instanceof RunStarter ) {
            RunStarter starter = (RunStarter) child;
            // Only the most recently finished run is kept for getRun.
            this.run = starter.getRun();
            String reference = this.run.getReference();
            if ( reference != null ) {
                // The lookup object must implement Lookup for this cast; runs with no reference
                // skip resolution.
                reference = ( (Lookup) lookup ).resolve( reference );
                this.run.setResolvedReference( reference );
            }
        }
    }

    public ElementHandler childHandler( Object context, String namespace, String name, Attributes attributes ) {
        return new RunStarter();
    }

    interface Lookup {
        String resolve( String key );
    }

    public RunBuilder getRun() {
        return this.run;
    }
}
