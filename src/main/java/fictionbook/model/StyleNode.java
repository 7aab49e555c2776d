/*
 * Inline node written with the fixed tag style. The style name is only kept for getStyleName and
 * is not turned into an attribute here.
 */
package fictionbook.model;

/**
 * This class represents the FictionBook tag &lt;style&gt;.
 */
public class StyleNode extends InlineNode {
    private final String styleName;

    public StyleNode(String styleName) {
        this.styleName = styleName;
    }

    @Override
    public String tagName() {
        return "style";
    }

    public String getStyleName() {
        return styleName;
    }


}
