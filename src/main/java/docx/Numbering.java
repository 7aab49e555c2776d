/*
 * Property map kind kept apart from other maps by class-exact equality.
 */
package docx;

public class Numbering extends PropertyMap {
}
