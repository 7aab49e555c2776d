/*
 * Node that keeps child nodes in insertion order and builds its plain text by asking each child,
 * depth first, to append its own text.
 */
package docx;

import java.util.Iterator;
import java.util.Vector;

/**
 * Base class for a node that contains other nodes.
 */
public class Container extends Node {
    private final Vector children = new Vector();

    void appendText( StringBuffer buffer ) {
        Iterator children = this.getChildren();
        while ( children.hasNext() ) {
            Node child = (Node) children.next();
            child.appendText( buffer );
        }
    }

    void addChild( Node child ) {
        this.children.add( child );
    }

    public Iterator getChildren() {
        return this.children.iterator();
    }
}
