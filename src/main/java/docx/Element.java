/*
 * Named record that links to a following Element through next. Style2.getProperties walks that
 * chain, and NumberingResolver checks type against "numbering" and reads paragraphStyle.
 */
package docx;

/**
 *  Container for formatting data.
 */
public class Element {
    String name;
    String type;
    Element next;
    String styleId;
    Style section;
    Style2 paragraphStyle;
    CellFormat format;

    //// getters

    public String getStyleId() {
        return this.styleId;
    }

    public Style2 getParagraphStyle() {
        return this.paragraphStyle;
    }

    public Element getNext() {
        return this.next;
    }

    public CellFormat getFormat() {
        return this.format;
    }

    public String getName() {
        return this.name;
    }

    public Style getSection() {
        return this.section;
    }

    //// constructors

    public Element( String name ) {
        this.name = name;
    }

    public Element() {
    }
}
