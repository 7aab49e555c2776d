/*
 * Exercises SettingsBottomSheet page by page through its ViewPager. Choosing a font family and a
 * size writes AppPrefs without calling the listener, while picking a night-mode row calls onApply
 * and changes the night bits of activities built afterwards. The second test starts MainActivity,
 * accepts its launch alert and changes the line spacing and the paragraph style. It then checks
 * that the reading text's line height is kept and that the text is brighter than the page.
 */
package app.reader.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.*;
import android.widget.*;

import androidx.viewpager.widget.ViewPager;

import app.res.IdRes;

import com.velvara.evoicereader.preference.AppPrefs;
import com.velvara.evoicereader.ui.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class SettingsBottomSheetTest {
    /**
     * calls[0] counts onApply and calls[1] counts onNoChange, and each test instance starts both
     * at zero.
     */
    private final int[] calls = new int[2];

    /**
     * Masking uiMode leaves only its night bits, which are UI_MODE_NIGHT_YES or UI_MODE_NIGHT_NO.
     */
    private static int nightOf(Activity activity) {
        return activity.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
    }

    @Test
    public void fontsAndThemeAreWrittenAndTheNightModeApplies() {
        Activity page = Robolectric.buildActivity(NotEnoughCreditActivity.class).setup().get();
        SettingsBottomSheet.SettingsActionListener listener = new SettingsBottomSheet.SettingsActionListener() {
            public void onApply() { calls[0]++; }
            public void onNoChange() { calls[1]++; }
        };
        SettingsBottomSheet sheet = new SettingsBottomSheet(page).setListener(listener);
        sheet.show();
        ViewPager pager = sheet.findViewById(IdRes.settingsPager);

        // Idling lets the pager build page 3. Its next-to-last child is then taken as the
        // font-family list, and row 1 must store "serif".
        pager.setCurrentItem(3);
        Screens.idle();
        ListView families = (ListView) pager.getChildAt(pager.getChildCount() - 2);
        shadowOf(families).performItemClick(1);
        assertEquals("serif", AppPrefs.getFontFamily());
        pager.setCurrentItem(4);
        Screens.idle();
        // Progress 14 must store a font size of 24, and the listener still has not been called.
        Screens.find(pager.getChildAt(pager.getChildCount() - 2), SeekBar.class).setProgress(14);
        assertEquals(24, AppPrefs.fontSize);
        assertEquals(0, calls[0]);

        pager.setCurrentItem(0);
        Screens.idle();
        // Row 1 of the night-mode list calls onApply once, and an activity built afterwards
        // reports UI_MODE_NIGHT_NO.
        shadowOf((ListView) sheet.findViewById(IdRes.nightModeList)).performItemClick(1);
        assertEquals(1, calls[0]);
        assertEquals(Configuration.UI_MODE_NIGHT_NO, nightOf(Robolectric.buildActivity(NotEnoughCreditActivity.class).setup().get()));
        // A second sheet is opened for the next choice: row 0 brings back UI_MODE_NIGHT_YES and
        // makes onApply's second call.
        SettingsBottomSheet again = new SettingsBottomSheet(page).setListener(listener);
        again.show();
        shadowOf((ListView) again.findViewById(IdRes.nightModeList)).performItemClick(0);
        assertEquals(2, calls[0]);
        assertEquals(Configuration.UI_MODE_NIGHT_YES, nightOf(Robolectric.buildActivity(NotEnoughCreditActivity.class).setup().get()));
    }

    /**
     * NATIVE graphics mode supplies real font metrics, so getLineHeight reflects the spacing that
     * was chosen.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // line heights from real font metrics
    public void theReadingPageKeepsItsLineSpacingAndIsDarkAtNight() throws Exception {
        Screens.service();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The start shows an alert, and only after its positive button is pressed does the reading
        // TextView appear with text, which the test waits for.
        Screens.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screens.waitFor(() -> activity.findViewById(IdRes.contentTextViewResId) != null
                && ((TextView) activity.findViewById(IdRes.contentTextViewResId)).length() > 0);
        TextView text = activity.findViewById(IdRes.contentTextViewResId);

        // Line spacing 1.3, then another change with the same spacing: the line height stays.
        activity.showVisualPreferences();
        Dialog sheet = ShadowDialog.getLatestDialog();
        ((ViewPager) sheet.findViewById(IdRes.settingsPager)).setCurrentItem(5);
        Screens.idle();
        // The height is read after both spacing presses, so the comparison measures only the
        // effect of toggling the paragraph switch.
        sheet.findViewById(IdRes.lineSpacingSmallButton).performClick();
        sheet.findViewById(IdRes.lineSpacingLargeButton).performClick();
        int height = text.getLineHeight();
        ((CompoundButton) sheet.findViewById(IdRes.elegantParagraphsSwitch)).toggle();
        assertEquals(height, text.getLineHeight());

        // Night mode is on by default: light text on a dark page.
        int page = ((ColorDrawable) activity.findViewById(IdRes.mainLayout).getBackground()).getColor();
        // Color.luminance gives relative brightness, so text brighter than the background means a
        // dark page.
        assertTrue(Color.luminance(text.getCurrentTextColor()) > Color.luminance(page));
    }
}
