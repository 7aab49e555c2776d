package docx;

/**
 *  Leaf node that contains a string.
 */
public class TextNode extends Node {
    /**
     * Starts empty, so getPlainText of an untouched node returns an empty string.
     */
    String text = "";
    boolean trimmed;

    //// methods

    void appendText( StringBuffer buffer ) {
        buffer.append( this.text );
    }

    //// getters

    public String getText() {
        return this.text;
    }
}
