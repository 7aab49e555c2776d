// Stand-in for androidx.viewpager.widget.PagerAdapter (androidx.viewpager, not served as a jar).
// Supplies the pages of a ViewPager: the adapter adds each page's view to the container in
// instantiateItem and returns a key object that isViewFromObject matches to that view.
package androidx.viewpager.widget;

import android.view.View;
import android.view.ViewGroup;

public abstract class PagerAdapter {

    public abstract int getCount();

    public abstract boolean isViewFromObject(View view, Object object);

    /** Adds the page at position to container and returns its key object. */
    public Object instantiateItem(ViewGroup container, int position) {
        throw new UnsupportedOperationException("instantiateItem is not implemented");
    }

    /** Removes the page at position, whose key is object, from container. */
    public void destroyItem(ViewGroup container, int position, Object object) {
        throw new UnsupportedOperationException("destroyItem is not implemented");
    }

    /** The title that a PagerTabStrip shows for position; null by default. */
    public CharSequence getPageTitle(int position) {
        return null;
    }
}
