/*
 * Container node type with no members of its own.
 */
package docx;

public class Paragraph extends Container {
}
