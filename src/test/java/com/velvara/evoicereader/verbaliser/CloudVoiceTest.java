package com.velvara.evoicereader.verbaliser;

import static com.velvara.evoicereader.verbaliser.Narration.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import app.auth.PurchaseApiClient;
import app.book.Sentence;

import com.amazonaws.mobile.client.AWSMobileClient;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryProductDetailsParams;

import J1.a_2;
import localbackend.LocalBackend;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

/** A cloud voice: sign-in, then credit, then the sentence audio from the local backend. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.velvara.evoicereader.verbaliser")
public class CloudVoiceTest {
    /** The screen's side: which engine needs a sign-in, which one more credit. */
    static class Screen extends ActivityFeedback<Activity> {
        volatile String loginRequired;
        volatile String notEnoughCredit;

        Screen(Activity activity) {
            super(activity);
        }

        @Override
        public void onErrorMessage(String engine) {
            loginRequired = engine;
        }

        @Override
        public void onItemLabel(String engine) {
            notEnoughCredit = engine;
        }
    }

    /** Buys voice credit through the store and registers the purchase, as the credit screen does. */
    private static void buyCredit(Activity activity, String productId) throws Exception {
        BillingClient.markPaidForTest(productId);
        CompletableFuture<Purchase> bought = new CompletableFuture<>();
        BillingClient billing = BillingClient.newBuilder(activity)
                .d((result, purchases) -> bought.complete(purchases.get(0))).b().a();
        billing.i(new a_2() {
            @Override
            public void a(BillingResult result) {
            }

            @Override
            public void b() {
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
        CompletableFuture<ProductDetails> listed = new CompletableFuture<>();
        billing.queryProductDetailsAsync(QueryProductDetailsParams.a().setProductList(Collections.singletonList(
                QueryProductDetailsParams.Product.a().b(productId).c("inapp").a())).a(),
                (result, details) -> listed.complete(details.get(0)));
        billing.launchBillingFlow(activity, BillingFlowParams.a().setProductDetailsParamsList(Collections.singletonList(
                BillingFlowParams.ProductDetailsParams.a().setProductDetails(listed.get(10, TimeUnit.SECONDS)).a())).a());
        shadowOf(Looper.getMainLooper()).idle();
        new PurchaseApiClient(AWSMobileClient.getInstance()).acknowledgePurchase(bought.get(10, TimeUnit.SECONDS).b());
    }

    @Test
    public void cloudVoiceNeedsSignInThenCreditThenPlaysTheBackendsAudio() throws Exception {
        LocalBackend.start();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Screen screen = new Screen(activity);
        Narration.chooseEngine("Amazon Polly");
        Verbaliser verbaliser = Narration.bind();
        verbaliser.setUiCallback(screen);
        verbaliser.openBook(Narration.openBook());
        assertTrue(waitFor(() -> "Amazon Polly".equals(screen.loginRequired)));

        Narration.signIn();
        verbaliser.loadTranslationTts("Amazon Polly", false);
        assertTrue(waitFor(verbaliser::isPlayable));
        verbaliser.play();
        assertTrue(waitFor(() -> "Amazon Polly".equals(screen.notEnoughCredit)));
        assertFalse(verbaliser.isSpeaking());

        buyCredit(activity, "100000_polly");
        verbaliser.play();
        assertTrue(waitFor(() -> "0:1".equals(verbaliser.getBook().getPositionLabel())));
        byte[] audio = Files.readAllBytes(new File(verbaliser.getAudioPath(new Sentence(0, 0))).toPath());
        assertEquals("OggS", new String(audio, 0, 4, StandardCharsets.US_ASCII));
        verbaliser.shutdown();
    }
}
