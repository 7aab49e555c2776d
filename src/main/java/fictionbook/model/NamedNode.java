/*
 * Node whose tag name and source location come from the caller, so one class can write any element
 * name.
 */
package fictionbook.model;

import xmlwriter.SourceLocation;

public class NamedNode extends FictionBookNode {
    private final String nodeName;
    private final SourceLocation location;

    public NamedNode(String nodeName, SourceLocation location) {
        this.location = location;
        this.nodeName = nodeName;
    }

    @Override
    public String tagName() {
        return nodeName;
    }

    @Override
    public SourceLocation getLocation() {
        return location;
    }

}
