package docx;

/**
 *  An object represented by a ruled area inside a document.
 */
public class Cell extends Container {
}
