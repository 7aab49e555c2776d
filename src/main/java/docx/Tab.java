package docx;

/**
 *  A tab character.
 */
public class Tab extends Node {
    /**
     * Tab does not override appendText, so tabs add nothing to plain text.
     */
    String value;

    public String getValue() {
        return this.value;
    }
}
