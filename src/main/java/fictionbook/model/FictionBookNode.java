/*
 * Base of every document node. Each node holds an ordered children array that mixes child nodes
 * and plain text, plus the attributes written on its start tag. write walks this tree depth-first
 * through a NodeWriter, recording the writer's position at each start tag. toText and
 * getContentLength walk the same children to flatten the text or total its length, and the length
 * is cached after the first computation.
 */
package fictionbook.model;

import xmlwriter.ElementPosition;
import xmlwriter.NodeWriter;
import xmlwriter.SourceLocation;

public abstract class FictionBookNode {
    /**
     * The label is package-private and is never assigned in this class; getLabel returns null
     * unless same-package code sets it.
     */
    String label;

    /**
     * Child nodes and text pieces.
     */
    Object[] children = new Object[0];

    org.xml.sax.Attributes attributes;

    /**
     * A value of -1 means the length has not been computed yet. setChildren does not reset it, so
     * children should be set before the first call to getContentLength.
     */
    private int contentLength = -1;

    private ElementPosition position;

    /**
     * For example, children {"ab", node with children {"cde"}} sum to 2 + 3 = 5.
     */
    private void computeLength() {
        contentLength = 0;
        for (int i = 0; i < children.length; i++)
            contentLength += (lengthOf(children[i]));
    }

    /**
     * Child nodes give their own cached length, and any other child counts the characters of its
     * toString. A null child is not handled here.
     */
    public static int lengthOf(Object o) {
        if (o instanceof FictionBookNode) {
            return ((FictionBookNode) o).getContentLength();
        } else
            return o.toString().length();
    }

    /**
     * Text children are appended as is, but each child node is followed by one space. For example,
     * {"Hello", node{"world"}} gives "Helloworld ".
     */
    private void appendText(StringBuffer sb) {
        for (int i = 0; i < children.length; i++) {
            Object child = children[i];
            if (child instanceof FictionBookNode) {
                ((FictionBookNode) child).appendText(sb);
                sb.append(" ");
            } else
                sb.append(child);
        }
    }

    public abstract String tagName();

    /**
     * Every node writes into the same fixed FictionBook namespace unless a same-package subclass
     * overrides this.
     */
    String namespace() {
        return "http://www.gribuser.ru/xml/fictionbook/2.0";
    }

    /**
     * The default is null; nodes that keep a source location override this.
     */
    SourceLocation getLocation() {
        return null;
    }

    public void write(NodeWriter writer) {
        writer.startElement(namespace(), tagName(), attributes);

        // The location is set after the start tag, so it goes with this element rather than its
        // parent.
        writer.setSourceLocation(getLocation());

        // The position is captured once the start tag is out; getPosition returns null until write
        // has run.
        position = writer.currentPosition();

        for (int i = 0; i < children.length; i++) {
            Object child = children[i];
            if (child instanceof FictionBookNode)
                ((FictionBookNode) child).write(writer);
            else
                writer.characters(child.toString());
        }

        writer.endElement();
    }

    public String toText() {
        StringBuffer sb = new StringBuffer();
        appendText(sb);
        return sb.toString();
    }

    public boolean containsText() {
        return false;
    }

    public ElementPosition getPosition() {
        return position;
    }

    public Object[] getChildren() {
        return children;
    }

    /**
     * Child nodes and text pieces (Strings), in document order.
     */
    public void setChildren(Object[] children) {
        this.children = children;
    }

    /**
     * Attributes written on this node's start tag (id, l:href...).
     */
    public void setAttributes(org.xml.sax.Attributes attributes) {
        this.attributes = attributes;
    }

    public String getLabel() {
        return label;
    }

    public int getContentLength() {
        if (contentLength < 0)
            computeLength();
        return contentLength;
    }
}
