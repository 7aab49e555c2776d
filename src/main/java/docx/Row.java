package docx;

/**
 *  An object represented by a row of ruled cells in a document.
 */
public class Row extends Container {
}
