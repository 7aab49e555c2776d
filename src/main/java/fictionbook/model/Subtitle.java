/*
 * Block node written as subtitle that keeps its source location and reports that it contains text.
 */
package fictionbook.model;

import xmlwriter.SourceLocation;

public class Subtitle extends BlockNode {

    public Subtitle(SourceLocation location) {
        super(location);
    }

    @Override
    public boolean containsText() {
        return true;
    }

    @Override
    public String tagName() {
        return "subtitle";
    }

}
