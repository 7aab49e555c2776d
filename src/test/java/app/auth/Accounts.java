package app.auth;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import androidx.lifecycle.MutableLiveData;

import com.amazonaws.mobile.client.AWSMobileClient;
import com.android.billingclient.api.BillingClient;
import com.velvara.evoicereader.ui.account.PurchaseHandler;
import com.velvara.evoicereader.App;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import localbackend.LocalBackend;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** What the account tests share: the replacement started, a user signed in, waiting for results. */
public final class Accounts {
    private static int users;

    private Accounts() {
    }

    /** Starts the local backend replacement and the sign-in client, as the app does. */
    public static void start() throws Exception {
        LocalBackend.start();
        if (App.context == null) {
            App.context = RuntimeEnvironment.getApplication();
        }
        AuthService.initializeClient(App.context);
        AuthService.signOut2();
    }

    /** Runs the main looper until the value is there (results come from worker threads). */
    public static <T> T await(Callable<T> value) throws Exception {
        for (int i = 0; i < 2000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            T v = value.call();
            if (v != null && !Boolean.FALSE.equals(v)) {
                return v;
            }
            Thread.sleep(10);
        }
        fail("no result");
        return null;
    }

    public static LoginResult await(MutableLiveData<LoginResult> result) throws Exception {
        LoginResult r = await(result::getValue);
        result.setValue(null);
        return r;
    }

    /** Buys voice credit through the app's purchase handler (paid by the test) and waits for it. */
    public static long buyCredit(Activity activity, String product, String kind) throws Exception {
        BillingClient.markPaidForTest(product);
        new PurchaseHandler(activity).startProductPurchase(product);
        PurchaseApiClient purchases = new PurchaseApiClient(AuthService.getMobileClient());
        return await(() -> {
            long credit = purchases.queryUsage().getJSONObject(kind).getLong("credit");
            return credit > 0 ? credit : null;
        });
    }

    /** The last code the sign-in stand-in "mailed" (wrote to the log). */
    public static String lastCode() {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("AWSMobileClient");
        Matcher m = Pattern.compile("(\\d{6})$").matcher(logs.get(logs.size() - 1).msg);
        return m.find() ? m.group(1) : null;
    }

    /** A new account, created with a temporary password and signed in with its own one. */
    public static String signInNewUser() throws Exception {
        String user = "reader" + (++users) + "." + System.nanoTime() + "@example.org";
        AWSMobileClient.getInstance().adminCreateUser(user, "Temporary1");
        MutableLiveData<LoginResult> result = new MutableLiveData<>();
        AuthService.signIn(user, "Temporary1", result);
        await(result);
        AuthService.confirmSignIn("Own-password1", result);
        await(result);
        return user;
    }
}
