package com.velvara.evoicereader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.velvara.evoicereader.preference.AppPrefs;
import com.velvara.evoicereader.preference.PreferenceFlags;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
	@Test
	public void startsWithPreferencesAndTheLicenceChecksInForce() {
		assertTrue(RuntimeEnvironment.getApplication() instanceof App);
		assertEquals(RuntimeEnvironment.getApplication(), App.context);
		// Preferences are open: a value written is read back, and the defaults hold before that.
		assertEquals(16, AppPrefs.fontSize);
		AppPrefs.setSkipAmount(45);
		assertEquals(45, AppPrefs.getSkipAmount());
		// No trusted store installed this copy, and no licence can be verified.
		assertTrue(App.isSideloaded());
		PreferenceFlags.load();
		assertTrue(PreferenceFlags.isEnabled());
	}
}
