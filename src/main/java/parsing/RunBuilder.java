package parsing;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * What one run (w:r) of a .docx holds: its pieces in order (text, "\t" for a tab, "\n" for a
 * break), its properties (element name to w:val, "true" when there is none) and the relationship
 * id of a picture in it, with the target that id resolves to.
 */
public class RunBuilder {
    public final List<String> pieces = new ArrayList<String>();
    public final Map<String, Object> properties = new HashMap<String, Object>();
    String reference;
    private String resolvedReference;

    public String getReference() {
        return reference;
    }

    public void setResolvedReference(String resolvedReference) {
        this.resolvedReference = resolvedReference;
    }

    public String getResolvedReference() {
        return resolvedReference;
    }
}
