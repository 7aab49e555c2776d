// Stand-in for androidx.lifecycle.ViewModelStore (lifecycle-viewmodel, an AAR): the view models an
// owner keeps, one per class.
package androidx.lifecycle;

import java.util.HashMap;
import java.util.Map;

public class ViewModelStore {
    final Map<String, ViewModel> models = new HashMap<>();

    public final void clear() {
        models.clear();
    }
}
