package fictionbook.model;

public class Section extends FictionBookNode {
    String annotation;

    Title title;

    private final String sectionName;

    /**
     * The given name becomes the element tag; title and annotation stay null until assigned within
     * the package.
     */
    Section(String sectionName) {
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
}
