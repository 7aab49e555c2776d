package fictionbook.model;

/**
 * The FictionBook tag &lt;title&gt; of a section or body; its children are paragraphs and empty
 * lines.
 */
public class Title extends FictionBookNode {
    public Title() {
    }

    @Override
    public String tagName() {
        return "title";
    }
}
