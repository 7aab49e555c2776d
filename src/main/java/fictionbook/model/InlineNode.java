/*
 * Base for inline nodes that reports containsText as true.
 */
package fictionbook.model;

public abstract class InlineNode extends FictionBookNode {

    @Override
    public boolean containsText() {
        return true;
    }

}
