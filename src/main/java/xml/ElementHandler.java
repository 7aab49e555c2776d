package xml;

import org.xml.sax.Attributes;

/**
 * Handles one XML element while a document is read: childHandler gives the handler for each child
 * element (null skips the child and all inside it), childEnded hands the finished child back, and
 * text receives the element's character data.
 */
public interface ElementHandler {
    ElementHandler childHandler(Object context, String namespace, String name, Attributes attributes);

    default void childEnded(Object context, ElementHandler child) {
    }

    default void text(Object context, char[] ch, int start, int length) {
    }
}
