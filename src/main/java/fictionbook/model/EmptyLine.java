/*
 * Node with the fixed tag name empty-line and no content unless children are set.
 */
package fictionbook.model;

public class EmptyLine extends FictionBookNode {

    public EmptyLine() {
    }

    @Override
    public String tagName() {
        return "empty-line";
    }

}
