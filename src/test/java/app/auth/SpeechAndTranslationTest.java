/*
 * Checks speech synthesis and translation for a newly signed-in account. Synthesis is refused
 * until credit is bought through the purchase flow; after that both engines return Ogg audio and
 * the standard credit shrinks. Translation works only for an installed language pair.
 */
package app.auth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.app.Activity;

import app.errors.AccessDeniedException;
import app.errors.CloudServiceException;


import java.io.InputStream;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SpeechAndTranslationTest {
    @Before
    public void setUp() throws Exception {
        Accounts.start();
        Accounts.signInNewUser();
    }

    @Test
    public void synthesizesWithCreditAndIsDeniedWithout() throws Exception {
        SpeechSynthesisClient speech = new SpeechSynthesisClient(AuthService.getMobileClient());
        try {
            speech.synthesize("standard", "<speak>Hello there.</speak>", "en");
            fail("no credit, yet audio");
        } catch (AccessDeniedException expected) {
        }
        // buyCredit needs an activity for the purchase handler, and it waits until the usage query
        // shows credit of the given kind.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Accounts.buyCredit(activity, "400000_polly", "polly");
        Accounts.buyCredit(activity, "200000_neural_polly", "neural_polly");
        for (String engine : new String[]{"standard", "neural"}) {
            try (InputStream audio = speech.synthesize(engine, "<speak>Hello there.</speak>", "en")) {
                // Only the first four bytes are compared, against the Ogg container's "OggS"
                // capture pattern.
                assertArrayEquals("OggS".getBytes(), Arrays.copyOf(audio.readAllBytes(), 4));
            }
        }
        PurchaseApiClient purchases = new PurchaseApiClient(AuthService.getMobileClient());
        // After the calls above, the standard credit must end exactly 12 below the bought 400000.
        assertEquals(400000 - 12, purchases.queryUsage().getJSONObject("polly").getLong("credit"));
    }

    @Test
    public void translatesInstalledPairOnly() throws Exception {
        TranslationClient translator = new TranslationClient(AuthService.getMobileClient());
        assertEquals("El gato es negro.", translator.translate("The cat is black.", "en", "es"));
        try {
            translator.translate("The cat is black.", "en", "fr");
            fail("no English to French pair is installed");
        } catch (CloudServiceException expected) {
        }
    }
}
