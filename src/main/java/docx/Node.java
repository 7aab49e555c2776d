/*
 * Base node with no text and no children. getPlainText gathers text by calling appendText, which
 * subclasses override to add their own.
 */
package docx;

import java.util.Iterator;
import java.util.Vector;

/**
 * Base class for a document structure element.
 */
public class Node {
    private static final Vector EMPTY = new Vector();

    void appendText( StringBuffer buffer ) {
    }

    public Iterator getChildren() {
        return EMPTY.iterator();
    }

    public final String getPlainText() {
        StringBuffer buffer = new StringBuffer();
        this.appendText( buffer );
        return buffer.toString();
    }
}
