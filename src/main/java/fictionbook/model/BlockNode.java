/*
 * Base for block nodes that keeps a source location fixed at construction and reports it from
 * getLocation.
 */
package fictionbook.model;

import xmlwriter.SourceLocation;

public abstract class BlockNode extends FictionBookNode {
    private final SourceLocation location;

    /**
     * The constructor is package-private, so only subclasses in this package can be created.
     */
    BlockNode(SourceLocation location) {
        this.location = location;
    }

    @Override
    public SourceLocation getLocation() {
        return location;
    }

}
