/*
 * Shows the reader settings as a bottom sheet with a six-page pager and cancel and reset buttons.
 * Each page is one settings panel, built when the pager asks for it. The panel callbacks write
 * AppPrefs and then notify the caller's SettingsActionListener. onApply follows a night mode
 * switch, after the sheet is cancelled; onNoChange follows other stored changes. setListener must
 * be called before the sheet is used, because the panel callbacks and reset call the listener
 * without a null check.
 */
package app.reader.settings;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.AppCompatButton;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.PagerTabStrip;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.velvara.evoicereader.preference.AppPrefs;

import app.res.ColorRes;
import app.res.IdRes;
import app.res.LayoutIds;
import app.res.StringIds;

public class SettingsBottomSheet extends BottomSheetDialog {
    private final Activity activity;
    /**
     * Set through setListener; stays null until then.
     */
    private SettingsActionListener listener = null;

    public interface SettingsActionListener {
        void onApply();
        void onNoChange();
    }

    public SettingsBottomSheet(Activity context) {
        super(context);
        activity = context;
    }

    private void onCancelClicked(View v) {
        dismiss();
    }

    private void onResetClicked(View v) {
        resetSettings();
    }

    /**
     * The two colors come from color resources resolved against the activity's theme; the other
     * defaults are literals. Justify is stored as true with no Android version check, and
     * ReadingStylePanel treats it as off below 8.0.
     */
    private void resetSettings() {
        Resources res = activity.getResources();
        AppPrefs.setReadingModeBgColor(res.getColor(ColorRes.defaultReadingBackground, activity.getTheme()));
        AppPrefs.setFabOpacity(0.5f);
        AppPrefs.setReadingModeFgColor(res.getColor(ColorRes.defaultReadingForeground, activity.getTheme()));
        AppPrefs.setFontFamily("sans-serif");
        AppPrefs.setFontSize(16);
        AppPrefs.setJustifyText(true);
        AppPrefs.setLineSpacing(1.15f);
        AppPrefs.setElegantParagraphs(true);
        listener.onNoChange();
        dismiss();
    }

    /**
     * Returns this so the call can be chained after the constructor.
     */
    public SettingsBottomSheet setListener(SettingsActionListener listener) {
        this.listener = listener;
        return this;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.settingsSheet);
        final ViewPager pager = findViewById(IdRes.settingsPager);
        final AppCompatButton cancel = findViewById(IdRes.cancelButton);
        final AppCompatButton reset = findViewById(IdRes.resetButton);
        final PagerTabStrip tabStrip = findViewById(IdRes.pagerTabStrip);

        // If the layout lacks any of these views, the sheet shows with nothing wired up and no
        // handlers attached.
        if (cancel == null || reset == null || pager == null || tabStrip == null) {
            return;
        }

        final Resources res = activity.getResources();
        pager.setAdapter(new PagerAdapter() {

            // Applies only a real change: it stores the preference, sets the app-wide default
            // night mode, cancels the sheet and sends onApply. Choosing the current mode again
            // ends in onNoChange. So does the opacity slider in OptionListPanel, as long as the
            // mode it reports still matches AppPrefs.
            private void onNightModeSelected(int newValue) {
                if (newValue != AppPrefs.getNightMode()) {
                    AppPrefs.setNightMode(newValue);
                    AppCompatDelegate.setDefaultNightMode(newValue);
                    SettingsBottomSheet.this.cancel();
                    listener.onApply();
                } else {
                    listener.onNoChange();
                }
            }

            private void onBgColorSelected(int newValue) {
                AppPrefs.setReadingModeBgColor(newValue);
                listener.onNoChange();
            }

            private void onFgColorSelected(int color) {
                AppPrefs.setReadingModeFgColor(color);
                listener.onNoChange();
            }

            private void onFontFamilySelected(String fontFamily) {
                AppPrefs.setFontFamily(fontFamily);
                listener.onNoChange();
            }

            private void onFontSizeSelected(int fontSize) {
                AppPrefs.setFontSize(fontSize);
                listener.onNoChange();
            }

            // Compares each value with AppPrefs and writes only the ones that changed, except
            // elegantParagraphs, which is always written. Justification is compared only on
            // Android 8.0 and later, so below that it never counts as a change. onNoChange is sent
            // only if something differed; picking spacing 1.15 when 1.15 is already stored sends
            // nothing.
            private void onStyleChanged(int justifyMode, float lineSpacing, boolean elegantParagraphs) {
                boolean recreate = false;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    boolean justify = (justifyMode == 1);
                    boolean isChanged = (AppPrefs.isJustifyText() != justify);
                    recreate |= isChanged;
                    if (isChanged) {
                        AppPrefs.setJustifyText(justify);
                    }
                }
                boolean lineSpacingChanged = (AppPrefs.lineSpacing != lineSpacing);
                recreate |= lineSpacingChanged;
                if (lineSpacingChanged) {
                    AppPrefs.setLineSpacing(lineSpacing);
                }
                boolean elegantParaChanged = (AppPrefs.elegantParagraphs != elegantParagraphs);
                recreate |= elegantParaChanged;
                AppPrefs.setElegantParagraphs(elegantParagraphs);

                if (recreate) {
                    listener.onNoChange();
                }
            }

            @Override
            public int getCount() {
                // Must match the cases in getPageTitle, instantiateItem and onPageSelected.
                return 6;
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                // instantiateItem returns each page's root view as its key, so an identity check
                // is enough.
                return view == object;
            }

            @Override
            public void destroyItem(ViewGroup container, int pos, Object object) {
                // Undoes the addView that each panel's createView performs on the container.
                container.removeView((View) object);
            }

            @Override
            public CharSequence getPageTitle(int pos) {
                switch (pos) {
                case 0:
                    return res.getString(StringIds.tabTheme);
                case 1:
                    return res.getString(StringIds.tabBackgroundColor);
                case 2:
                    return res.getString(StringIds.tabTextColor);
                case 3:
                    return res.getString(StringIds.tabFontFamily);
                case 4:
                    return res.getString(StringIds.tabFontSize);
                case 5:
                    return res.getString(StringIds.tabTextLayout);
                default:
                    throw new IllegalArgumentException("No such page");
                }
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                // Each panel's createView attaches its root to container and returns it, which
                // serves as the page key. Panels read AppPrefs again whenever the pager recreates
                // a page.
                switch (position) {
                case 0:
                    // for night mode
                    OptionListPanel.OnOptionSelectedListener onNightModeListener = this::onNightModeSelected;
                    final OptionListPanel panel = new OptionListPanel(activity, onNightModeListener);
                    return panel.createView(container);
                case 1:
                    // for reading mode bg color
                    ColorPickerPanel.OnColorChangedListener newBgColor = this::onBgColorSelected;
                    // The resource color is passed as the default for when no background color is
                    // stored.
                    return new ColorPickerPanel(activity,
                            AppPrefs.getReadingModeBgColor(activity.getColor(ColorRes.defaultReadingBackground)),
                            newBgColor).createView(container);
                case 2:
                    // for reading mode fg color
                    ColorPickerPanel.OnColorChangedListener newFgColor = this::onFgColorSelected;
                    return new ColorPickerPanel(activity,
                            AppPrefs.getReadingModeFgColor(activity.getColor(ColorRes.defaultReadingForeground)),
                            newFgColor).createView(container);
                case 3:
                    // for reading mode font family
                    FontFamilyPanel.OnFontFamilyChangeListener newFontFamily = this::onFontFamilySelected;
                    return new FontFamilyPanel(activity, newFontFamily).createView(container);
                case 4:
                    // for reading mode font size
                    FontSizePanel.OnFontSizeChangeListener newFontSize = this::onFontSizeSelected;
                    return new FontSizePanel(activity, newFontSize).createView(container);
                case 5:
                    // for text alignment, line spacing and paragraph style
                    ReadingStylePanel.OnStyleChangeListener newStyle = this::onStyleChanged;
                    return new ReadingStylePanel(newStyle).createView(container);
                default:
                    throw new IllegalArgumentException("No such page");
                }
            }
        });

        ViewPager.OnPageChangeListener l = new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // don't care
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // don't care
            }

            @Override
            public void onPageSelected(int position) {
                String message;
                switch (position) {
                case 0:
                    message = res.getString(StringIds.tabTheme);
                    break;
                case 1:
                    message = res.getString(StringIds.tabBackgroundColor);
                    break;
                case 2:
                    message = res.getString(StringIds.tabTextColor);
                    break;
                case 3:
                    message = res.getString(StringIds.tabFontFamily);
                    break;
                case 4:
                    message = res.getString(StringIds.tabFontSize);
                    break;
                case 5:
                    message = res.getString(StringIds.tabTextLayout);
                    break;
                default:
                    message = "";
                }
                pager.announceForAccessibility(message);
            }
        };
        pager.addOnPageChangeListener(l);

        cancel.setOnClickListener(this::onCancelClicked);
        reset.setOnClickListener(this::onResetClicked);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Removes the dim behind the sheet so the page underneath keeps its normal brightness, and
        // opens the sheet fully expanded.
        Window window = getWindow();
        if (window != null) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            BottomSheetBehavior<?> behavior = getBehavior();
            behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        }
    }
}
