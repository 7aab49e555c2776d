package fictionbook.model;

public class Section extends FictionBookNode {
    String annotation;

    Title title;

    private final String sectionName;

    /**
     * The given name becomes the element tag; title and annotation stay null until their setters
     * run.
     */
    public Section(String sectionName) {
        this.sectionName = sectionName;
    }

    /**
     * Returns the element name.
     *
     * @return The element name.
     */
    @Override
    public String tagName() {
        return sectionName;
    }

    public String getAnnotation() {
        return annotation;
    }

    public Title getTitle() {
        return title;
    }

    public void setAnnotation(String annotation) {
        this.annotation = annotation;
    }

    /**
     * Only records the title; to be written out it must also be among the children.
     */
    public void setTitle(Title title) {
        this.title = title;
    }
}
