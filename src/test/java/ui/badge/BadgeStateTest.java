/*
 * Builds a BadgeState from the R.xml.badge resource under Robolectric with a plain Application and
 * checks each value it resolves. These are the values the XML sets, the plain horizontal offset
 * used where no with-text one is given, and defaults for the rest.
 */
package ui.badge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.Gravity;

import com.velvara.evoicereader.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class BadgeStateTest {

    @Test
    public void badgeXmlGivesNumberColoursAndOffsets() {
        Context context = RuntimeEnvironment.getApplication();
        BadgeState state = new BadgeState(context, R.xml.badge, 0, 0, null);

        assertTrue(state.hasNumber());
        assertFalse(state.hasText());
        assertEquals(7, state.getNumber());
        assertEquals(999, state.getMaxNumber());
        // Colours compare as full ARGB ints, so the 0xFF alpha byte must come back as well.
        assertEquals(0xFFFFFFFF, state.getTextColor());
        assertEquals(0xFFB3261E, state.getBackgroundColor());
        assertEquals(Gravity.TOP | Gravity.END, state.getGravity());
        assertEquals(2, state.getHorizontalOffset());
        assertEquals(3, state.getVerticalOffset());
        // No offset with text in the XML: the plain one is used.
        assertEquals(2, state.getHorizontalOffsetWithText());
        assertEquals(5, state.getVerticalOffsetWithText());
        // Values the XML leaves out come from the dimens and strings.
        assertEquals(6f, state.horizontalOffset, 0f);
        assertEquals(16, state.getBadgeWidth());
        assertEquals("New notifications", state.getNumberContentDescription().toString());
        assertEquals(255, state.getAlpha());
    }
}
