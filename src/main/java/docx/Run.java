/*
 * Property map type adding nothing to PropertyMap's stored entries.
 */
package docx;

public class Run extends PropertyMap {
}
