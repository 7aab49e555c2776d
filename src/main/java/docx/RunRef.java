/*
 * Container node holding a Run property map set inside the package.
 */
package docx;

public class RunRef extends Container {
    Run run;
}
