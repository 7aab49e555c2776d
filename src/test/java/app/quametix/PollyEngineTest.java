/*
 * Starts Accounts, signs in a new user and builds a PollyEngine from AuthService's mobile client.
 * It then checks that more than ten voice languages are listed and that "eng" maps to English.
 */
package app.quametix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.auth.Accounts;
import app.auth.AuthService;
import app.auth.AwsSdkTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(AwsSdkTestRunner.class)
public class PollyEngineTest {
    @Test
    public void loadsPollyVoices() throws Exception {
        // Accounts must be started before the sign-in, and the engine is built only afterwards,
        // from the signed-in mobile client.
        Accounts.start();
        Accounts.signInNewUser();
        PollyEngine engine = new PollyEngine(false, "Amazon Polly", AuthService.getMobileClient());
        // One language per voice of the list, as Polly would answer it.
        assertTrue(engine.getVoices().size() > 10);
        assertEquals("English", engine.getVoices().get("eng"));
    }
}
