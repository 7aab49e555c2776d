/*
 * Container node with a target string assigned from inside the package.
 */
package docx;

public class Hyperlink extends Container {
    String target;

    public String getTarget() {
        return this.target;
    }
}
