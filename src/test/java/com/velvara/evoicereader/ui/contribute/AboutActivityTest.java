/*
 * Checks the About screen and the not-enough-credit screen under Robolectric. Each activity is
 * built, its buttons are clicked, and the Intents they start are read back through the shadow.
 */
package com.velvara.evoicereader.ui.contribute;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import app.res.IdRes;

import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.install.model.UpdateAvailability;

import com.velvara.evoicereader.preference.TtsPreferenceActivity;
import com.velvara.evoicereader.ui.*;
import com.velvara.evoicereader.ui.account.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Method;

@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {

    @Test
    public void showsTheVersionOpensLinksAndTheDonationPicker() throws Exception {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        // Idling lets the update check answer before the button is read.
        Screens.idle();
        assertEquals("Version 13.2.3", ((TextView) about.findViewById(IdRes.version_text)).getText().toString());
        // the update check answers that there is none
        assertEquals(View.VISIBLE, about.findViewById(IdRes.update_button).getVisibility());
        assertEquals(about.getString(app.res.StringIds.coming_soon), ((TextView) about.findViewById(IdRes.update_button)).getText().toString());

        about.findViewById(IdRes.link_button).performClick();
        Intent link = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        // The link button opens the about_link address with ACTION_VIEW.
        assertEquals(about.getString(app.res.StringIds.about_link), link.getDataString());

        // the store answers that there is an update: the button opens the app's store page
        Method answer = AboutActivity.class.getDeclaredMethod("onUpgradeInfo", AppUpdateInfo.class);
        answer.setAccessible(true);
        answer.invoke(about, new AppUpdateInfo(UpdateAvailability.UPDATE_AVAILABLE));
        Screens.idle();
        about.findViewById(IdRes.update_button).performClick();
        assertEquals(about.getString(app.res.StringIds.update_link), shadowOf(about).getNextStartedActivity().getDataString());

        // The licenses button opens a dialog once the main looper has idled.
        about.findViewById(IdRes.licenses_button).performClick();
        Screens.idle();
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void notEnoughCreditLeadsToTheVoiceSettingsOrTheLogin() {
        NotEnoughCreditActivity credit = Robolectric.buildActivity(NotEnoughCreditActivity.class).setup().get();
        credit.findViewById(IdRes.preferences_button).performClick();
        // Both buttons start their screens for a result, so the child's answer comes back to this
        // screen.
        Intent settings = shadowOf(credit).getNextStartedActivityForResult().intent;
        assertEquals(TtsPreferenceActivity.class.getName(), settings.getComponent().getClassName());
        credit.findViewById(IdRes.login_button).performClick();
        Intent login = shadowOf(credit).getNextStartedActivityForResult().intent;
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        // the child's answer is passed on
        shadowOf(credit).receiveResult(login, Activity.RESULT_OK, null);
        // The RESULT_OK from the login becomes this screen's own result, and the screen finishes.
        assertEquals(Activity.RESULT_OK, shadowOf(credit).getResultCode());
        assertTrue(credit.isFinishing());
    }
}
