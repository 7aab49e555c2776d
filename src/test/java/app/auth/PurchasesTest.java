/*
 * Exercises the purchase flows against the local backend, with a freshly signed-in account for
 * each test. The flows are voice credit bought through the purchase handler, a sound pack bought,
 * downloaded and deleted, an unpaid purchase and a donation that both end in error messages, and a
 * purchase acknowledgement sent to an address with no backend. Each flow reports to the Screen
 * activity, whose lists the tests poll through Accounts.await while the main looper runs.
 */
package app.auth;

import static app.auth.Accounts.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.ListView;

import app.errors.CloudServiceException;
import app.errors.ForbiddenException;
import app.errors.NetworkException;
import app.res.IdRes;
import app.res.StringIds;

import com.amazonaws.mobileconnectors.apigateway.ApiClientException;
import com.amazonaws.mobileconnectors.apigateway.ApiClientFactory;
import com.android.billingclient.api.BillingClient;
import com.velvara.evoicereader.App;
import com.velvara.evoicereader.ui.account.AccountBaseActivity;
import com.velvara.evoicereader.ui.account.ProductState;
import com.velvara.evoicereader.ui.account.PurchaseHandler;
import com.velvara.evoicereader.ui.account.SfxBillingHelper;

import donation.DonationDialog;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PurchasesTest {
    /** A purchase screen that records what the purchase flow tells it. */
    public static class Screen extends AccountBaseActivity {
        /**
         * Copy-on-write lists let the test thread read them while a flow adds entries from another
         * thread.
         */
        final List<Integer> errors = new CopyOnWriteArrayList<>();
        final List<JSONObject> responses = new CopyOnWriteArrayList<>();

        @Override
        public void showErrorMessage(int detailsMessageId) {
            errors.add(detailsMessageId);
        }

        @Override
        public void onPurchaseFinished() {
        }

        @Override
        public void onPurchaseResponse(JSONObject jsonObject) {
            // A null response is stored as an empty object so that polls reading responses.get(0)
            // see an arrival, because await treats a null value as not there yet.
            responses.add(jsonObject == null ? new JSONObject() : jsonObject);
        }
    }

    private Screen screen;

    @Before
    public void setUp() throws Exception {
        Accounts.start();
        // Each test starts from a newly created account, which the assertions on zero neural
        // credit and an unowned pack rely on.
        Accounts.signInNewUser();
        screen = Robolectric.buildActivity(Screen.class).setup().get();
    }

    @Test
    public void registersPaidVoiceCreditAndReportsUsage() throws Exception {
        // The product is marked paid in the billing client so that the handler's purchase goes
        // through and the backend registers the credit.
        BillingClient.markPaidForTest("1000000_polly");
        new PurchaseHandler(screen).startProductPurchase("1000000_polly");
        JSONObject response = await(() -> screen.responses.isEmpty() ? null : screen.responses.get(0));
        assertEquals(1000000, response.getJSONObject("polly").getLong("credit"));
        JSONObject usage = new PurchaseApiClient(AuthService.getMobileClient()).queryUsage();
        assertEquals(1000000, usage.getJSONObject("polly").getLong("credit"));
        // Only the bought kind gains credit; the other kind stays at zero.
        assertEquals(0, usage.getJSONObject("neural_polly").getLong("credit"));
    }

    @Test
    public void buysDownloadsAndDeletesASoundPack() throws Exception {
        SfxApiClient sfx = new SfxApiClient(AuthService.getMobileClient());
        SoundPack rain = sfx.getSoundPacks().stream().filter(p -> "rain".equals(p.getId())).findFirst().get();
        assertEquals(ProductState.NOT_OWNED, SoundPackFiles.getPackStatus(App.context, rain));
        // Before any purchase, the server refuses a download link for the pack with
        // ForbiddenException.
        try {
            sfx.getDownloadUrl("rain");
            fail("not owned, yet downloadable");
        } catch (ForbiddenException expected) {
        }

        BillingClient.markPaidForTest("sound_pack_rain");
        new SfxBillingHelper(screen).startProductPurchase("sound_pack_rain");
        await(() -> screen.responses.isEmpty() ? null : true);
        // The pack list is fetched again because the earlier SoundPack object was read before the
        // purchase.
        rain = sfx.getSoundPacks().stream().filter(p -> "rain".equals(p.getId())).findFirst().get();
        assertEquals(ProductState.DOWNLOADABLE, SoundPackFiles.getPackStatus(App.context, rain));

        SoundPackFiles.downloadPack(App.context, sfx.getDownloadUrl("rain"), "rain");
        assertEquals(ProductState.READY, SoundPackFiles.getPackStatus(App.context, rain));
        assertEquals(List.of("rain"), SoundPackFiles.listInstalledPacks(App.context));
        assertEquals("rain", SoundPackFiles.loadPackInfo(App.context, "rain").getProperty("name"));
        SoundPackFiles.deletePack(App.context, "rain");
        assertTrue(SoundPackFiles.listInstalledPacks(App.context).isEmpty());
    }

    @Test
    public void unpaidPurchaseAndDonationEndWithTheAppsMessage() throws Exception {
        // This product was never marked paid, so the flow must end by reporting the purchase title
        // id as an error.
        new PurchaseHandler(screen).startProductPurchase("400000_polly");
        assertEquals(StringIds.purchase_title, (int) await(() -> screen.errors.isEmpty() ? null : screen.errors.get(0)));

        new DonationDialog(screen).showDonationDialog();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ListView list = dialog.findViewById(IdRes.donationList);
        // The donation list's adapter is awaited until it holds three entries before the positive
        // button is pressed.
        await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The donation's failure is the second error entry, after the one from the unpaid
        // purchase.
        assertEquals(StringIds.donationTitle, (int) await(() -> screen.errors.size() < 2 ? null : screen.errors.get(1)));
        assertTrue(screen.responses.isEmpty());
    }

    /** A connection failure must not read as the backend's "bad purchase" (which consumes it). */
    @Test
    public void unreachableBackendIsNotABadPurchase() throws Exception {
        // The endpoint is saved and put back in finally so that later tests reach the local
        // backend again.
        String url = System.getProperty(ApiClientFactory.ENDPOINT_PROPERTY);
        System.setProperty(ApiClientFactory.ENDPOINT_PROPERTY, "http://127.0.0.1:9");
        try {
            // An ApiClientException here would be read as the backend's bad-purchase answer, so
            // the connection failure must surface as a cloud-service or network exception instead.
            new PurchaseApiClient(AuthService.getMobileClient()).acknowledgePurchase("{\"productId\":\"400000_polly\"}");
            fail("no backend, yet registered");
        } catch (ApiClientException e) {
            fail("a connection failure taken for HTTP 400");
        } catch (CloudServiceException | NetworkException expected) {
        } finally {
            System.setProperty(ApiClientFactory.ENDPOINT_PROPERTY, url);
        }
    }
}
