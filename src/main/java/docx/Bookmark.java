/*
 * Container node with an anchor string assigned from inside the package.
 */
package docx;

/**
 *  A bookmark anchor.
 */
public class Bookmark extends Container {
    String anchor;

    public String getAnchor() {
        return this.anchor;
    }
}
