package docx;

/**
 *  A whitespace character.
 */
public class Space extends Node {
    //// methods

    void appendText( StringBuffer buffer ) {
        // Contributes exactly one space character to getPlainText output.
        buffer.append( " " );
    }
}
