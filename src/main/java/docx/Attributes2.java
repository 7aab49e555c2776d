/*
 * Property map kind that PropertyMap.equals keeps apart from other subclasses.
 */
package docx;

class Attributes2 extends PropertyMap {
    Attributes2() {
    }
}
