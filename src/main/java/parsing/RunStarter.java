/*
 * Acts as the SAX handler for one run: childHandler sorts each child element, childEnded collects
 * what a child handler gathered, and the RunBuilder it fills is read through getRun(). w:rPr goes
 * to a Properties handler that writes straight into the run's property map. w:t goes to a Text
 * handler whose characters become one piece when it ends. w:tab, w:br and w:cr add their marker
 * pieces at once, in document order.
 */
package parsing;

import java.util.HashMap;
import java.util.Map;

import org.xml.sax.Attributes;

import xml.ElementHandler;

/**
 * Reads one w:r element of WordprocessingML into a RunBuilder. Elements it does not know
 * (w:drawing, w:pict and what they hold) are searched for the picture's relationship id.
 */
public class RunStarter implements ElementHandler {
    public static final String W = "http://schemas.openxmlformats.org/wordprocessingml/2006/main";
    public static final String R = "http://schemas.openxmlformats.org/officeDocument/2006/relationships";

    private final RunBuilder run = new RunBuilder();

    public RunBuilder getRun() {
        return run;
    }

    public ElementHandler childHandler(Object context, String namespace, String name, Attributes attributes) {
        boolean w = W.equals(namespace);
        if (w && name.equals("rPr"))
            return new Properties(name, run.properties);
        if (w && name.equals("t"))
            return new Text();
        if (w && name.equals("tab"))
            run.pieces.add("\t");
        else if (w && (name.equals("br") || name.equals("cr")))
            run.pieces.add("\n");
        else if (name.equals("blip"))
            run.reference = attributes.getValue(R, "embed");
        else if (name.equals("imagedata"))
            run.reference = attributes.getValue(R, "id");
        else
            return this;
        return null;
    }

    public void childEnded(Object context, ElementHandler child) {
        // Only Text children carry data here: a Properties child has already written into
        // run.properties, and this handler itself is not a Text.
        if (child instanceof Text)
            run.pieces.add(((Text) child).text.toString());
    }

    private static final class Text implements ElementHandler {
        final StringBuilder text = new StringBuilder();

        public ElementHandler childHandler(Object context, String namespace, String name, Attributes attributes) {
            return null;
        }

        public void text(Object context, char[] ch, int start, int length) {
            text.append(ch, start, length);
        }
    }

    /**
     * A properties element (w:rPr, w:pPr...): each child element's w:val (or "true") under its
     * name; a child that holds elements of its own (w:numPr) becomes a nested Map.
     */
    public static final class Properties implements ElementHandler {
        public final String name;
        public final Map<String, Object> values;

        public Properties(String name, Map<String, Object> values) {
            this.name = name;
            this.values = values;
        }

        public ElementHandler childHandler(Object context, String namespace, String name, Attributes attributes) {
            String value = attributes.getValue(W, "val");
            // Every child is recorded as soon as it starts, by local name: an empty w:b as "b" to
            // "true", and w:sz with w:val 24 as "sz" to "24".
            values.put(name, value != null ? value : "true");
            return new Properties(name, new HashMap<String, Object>());
        }

        public void childEnded(Object context, ElementHandler child) {
            // The cast holds because childHandler only returns Properties. The child's entry
            // becomes its nested map only when it held elements: w:numPr with w:ilvl and w:numId
            // becomes a Map of those two.
            Properties nested = (Properties) child;
            if (!nested.values.isEmpty())
                values.put(nested.name, nested.values);
        }
    }
}
