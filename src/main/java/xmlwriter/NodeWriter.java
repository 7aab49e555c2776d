/*
 * Appends XML to one StringBuilder as start, text and end calls arrive. It keeps two parallel
 * stacks of open element names and namespaces, so endElement closes the latest open tag and a
 * namespace declaration appears only where the namespace changes. Calls must nest, with each
 * startElement matched by one endElement. currentPosition reports the output length and nesting
 * depth, together with the location from setSourceLocation, which applies only until the next
 * startElement.
 */
package xmlwriter;

import java.util.ArrayDeque;
import java.util.HashSet;

import org.xml.sax.Attributes;

/**
 * Writes a node tree out as XML text. A namespace is declared where it differs from the parent
 * element's; prefixed attributes declare their own prefix.
 */
public class NodeWriter {
    private final StringBuilder out = new StringBuilder();
    private final ArrayDeque<String> names = new ArrayDeque<String>();
    private final ArrayDeque<String> namespaces = new ArrayDeque<String>();
    private SourceLocation location;

    public void startElement(String namespace, String name, Attributes attributes) {
        out.append('<').append(name);
        // A null namespace counts as empty, and the root's parent is taken as empty, so a root
        // without a namespace gets no xmlns attribute.
        String ns = namespace == null ? "" : namespace;
        if (!ns.equals(namespaces.isEmpty() ? "" : namespaces.peek()))
            attribute("xmlns", ns);
        HashSet<String> declared = new HashSet<String>();
        if (attributes != null)
            for (int i = 0; i < attributes.getLength(); i++) {
                String qName = attributes.getQName(i);
                int colon = qName.indexOf(':');
                String uri = attributes.getURI(i);
                // Each prefix is declared once per element, from its attribute's namespace URI.
                // Attributes starting with xmlns are copied as they are and never cause a
                // declaration.
                if (colon > 0 && uri != null && uri.length() > 0 && !qName.startsWith("xmlns")
                        && declared.add(qName.substring(0, colon)))
                    attribute("xmlns:" + qName.substring(0, colon), uri);
                attribute(qName, attributes.getValue(i));
            }
        out.append('>');
        names.push(name);
        namespaces.push(ns);
        location = null;
    }

    private void attribute(String name, String value) {
        out.append(' ').append(name).append("=\"");
        escape(value, true);
        out.append('"');
    }

    /** The source location of the element just started. */
    public void setSourceLocation(SourceLocation location) {
        this.location = location;
    }

    public ElementPosition currentPosition() {
        return new ElementPosition(out.length(), names.size(), location);
    }

    public void characters(String text) {
        escape(text, false);
    }

    public void endElement() {
        // With no element open, pop throws NoSuchElementException.
        out.append("</").append(names.pop()).append('>');
        namespaces.pop();
    }

    private void escape(String text, boolean attribute) {
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // Quotes are escaped only in attribute values, which are always double-quoted;
            // apostrophes are never escaped.
            if (c == '<') out.append("&lt;");
            else if (c == '&') out.append("&amp;");
            else if (c == '>') out.append("&gt;");
            else if (c == '"' && attribute) out.append("&quot;");
            else out.append(c);
        }
    }

    /** The XML written so far. */
    @Override
    public String toString() {
        return out.toString();
    }
}
