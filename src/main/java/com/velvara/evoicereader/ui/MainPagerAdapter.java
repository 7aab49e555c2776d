/*
 * Drives the main screen's five-position ViewPager. A screen object is built only when the pager
 * asks for its position and is keyed in a shared MainActivityCallbacks so events reach it. It is
 * unkeyed again when the pager destroys that position. A selection change is forwarded to all
 * pages as the new shown index and spoken as an accessibility announcement.
 */
package com.velvara.evoicereader.ui;

import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.res.IdRes;
import app.res.StringIds;

import com.velvara.evoicereader.verbaliser.Verbaliser;

/**
 * Adapter for the five pages of the main screen: cover, contents, reading,
 * sleep and learn. Creates each page view on demand and registers it with
 * the callbacks.
 */
class MainPagerAdapter extends PagerAdapter implements ViewPager.OnPageChangeListener {

    private final MainActivity activity;
    private final MainActivityCallbacks callbacks;
    private final Verbaliser verbaliser;
    private ReadModeController readingPage;

    MainPagerAdapter(MainActivity activity, Verbaliser verbaliser) {
        this.activity = activity;
        this.verbaliser = verbaliser;
        // The adapter owns the single callbacks instance; other code reaches it through
        // getCallbacks.
        this.callbacks = new MainActivityCallbacks(activity);
    }

    @Override
    public int getCount() {
        return 5;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // The key object returned by instantiateItem is the inflated view itself, so an identity
        // comparison is enough.
        return view == object;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        switch (position) {
            case 0:
                return activity.getString(StringIds.cover_page_title);
            case 1:
                return activity.getString(StringIds.contents_page_title);
            case 3:
                return activity.getString(StringIds.sleep_page_title);
            case 4:
                return activity.getString(StringIds.learning_page_title);
            // Position 2, and any position outside 0 to 4, falls to the default and gets the
            // reading title.
            default:
                return activity.getString(StringIds.reading_page_title);
        }
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        BaseScreen component;
        switch (position) {
            case 0:
                component = new CoverScreen(position, activity, verbaliser, container);
                break;
            case 1:
                component = new ContentsPage(position, activity, verbaliser, container);
                break;
            case 3:
                component = new SleepPage(position, activity, verbaliser, container);
                break;
            case 4:
                component = new LearnFragment(position, activity, verbaliser, container);
                break;
            default:            // reading view
                component = new ReadModeController(position, activity, verbaliser, container);
                // Keeps the latest reading screen for getReadingPage; the field is null until
                // position 2 is first instantiated.
                readingPage = (ReadModeController) component;
                break;
        }
        // Registered under its position so the callbacks' fan-out includes it; destroyItem removes
        // it by the same key.
        callbacks.addPage(position, component);
        return component.inflateContent();
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Unregistering first stops further events for this position before the screen removes its
        // content. A position with no entry is skipped.
        BaseScreen component = callbacks.removePage(position);
        if (component != null) {
            component.removeContent();
        }
    }

    @Override
    public void onPageSelected(int position) {
        // Every page gets the new position through updateShown, whether or not it is the selected
        // one.
        callbacks.updatePagesShown(position);
        String name;
        switch (position) {
            case 0:
                name = "Cover view";
                break;
            case 1:
                name = "Contents view";
                break;
            case 2:
                name = "Reading view";
                break;
            case 3:
                name = "Sleep view";
                break;
            case 4:
                name = "Learning view";
                break;
            default:
                name = "";
                break;
        }
        ((ViewPager) activity.findViewById(IdRes.view_pager)).announceForAccessibility(name);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    MainActivityCallbacks getCallbacks() {
        return callbacks;
    }

    ReadModeController getReadingPage() {
        return readingPage;
    }
}
