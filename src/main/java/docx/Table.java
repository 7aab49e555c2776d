package docx;

/**
 *  An object represented by a ruled grid in a document.
 */
public class Table extends Container {
}
