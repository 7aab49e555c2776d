package docx;

/**
 *  Marks a line break or page break.
 */
public class Break extends Node {
}
