package app.overlay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;

import com.velvara.evoicereader.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ElevationOverlayTest {

    @Test
    public void compositesTheThemeOverlayOverASurface() {
        Context context = RuntimeEnvironment.getApplication();
        context.setTheme(R.style.AppTheme);
        ElevationOverlay overlay = new ElevationOverlay(context);
        // The app's light theme turns the overlay off: colours pass unchanged.
        assertFalse(overlay.isEnabled());
        assertEquals(0xFFFFFFFF, overlay.compositeIfEnabled(0xFFFFFFFF, 8f));

        // 8dp: black at round(255 * 0.1189) = 30 over white gives 225, then the accent #3F51B5
        // at 5/255 over that.
        assertEquals(0xFFDEDEE0, overlay.compositeOverlay(0xFFFFFFFF, 8f));
        // The surface's own alpha is kept.
        assertEquals(0x80DEDEE0, overlay.compositeOverlay(0x80FFFFFF, 8f));
        assertEquals(0xFFFFFFFF, overlay.compositeOverlay(0xFFFFFFFF, 0f));
    }
}
