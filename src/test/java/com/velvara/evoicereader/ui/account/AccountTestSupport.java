package com.velvara.evoicereader.ui.account;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import app.auth.AuthService;

import com.amazonaws.mobile.client.AWSMobileClient;
import com.amazonaws.mobile.client.Callback;
import com.velvara.evoicereader.App;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import localbackend.LocalBackend;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

/** What the account screen tests share: the services, waiting for them, and reading the screen. */
final class AccountTestSupport {
    private AccountTestSupport() {
    }

    /** Starts the local backend and binds the sign-in stand-in to this test's app. */
    static void startServices() throws Exception {
        LocalBackend.start();
        AuthService.initializeClient(App.context);
        AuthService.signOut2();
        ShadowLog.clear();
    }

    /** Runs the main looper until the condition holds (the services answer on other threads). */
    static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            Thread.sleep(20);
        }
        throw new AssertionError("Timed out waiting for " + what + "; dialog: " + dialogMessage());
    }

    /** The last code the sign-in stand-in "mailed" (wrote to the log) for this purpose. */
    static String codeFromLog(String purpose, String user) {
        Pattern p = Pattern.compile("The " + purpose + " code for " + Pattern.quote(user) + " is (\\d+)");
        String code = null;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AWSMobileClient")) {
            Matcher m = p.matcher(item.msg);
            if (m.find()) code = m.group(1);
        }
        return code;
    }

    /** An account not confirmed yet, made through the sign-in client. */
    static void signUp(String user, String password) throws Exception {
        CountDownLatch signedUp = new CountDownLatch(1);
        AuthService.getMobileClient().signUp(user, password, null, null, done(signedUp));
        assertTrue(signedUp.await(5, TimeUnit.SECONDS));
    }

    /** A confirmed account, made and confirmed through the sign-in client. */
    static void createAccount(String user, String password) throws Exception {
        AWSMobileClient client = AuthService.getMobileClient();
        signUp(user, password);
        CountDownLatch confirmed = new CountDownLatch(1);
        client.confirmSignUp(user, codeFromLog("confirmation", user), done(confirmed));
        assertTrue(confirmed.await(5, TimeUnit.SECONDS));
    }

    static void signIn(String user, String password) throws Exception {
        CountDownLatch signedIn = new CountDownLatch(1);
        AuthService.getMobileClient().signIn(user, password, null, done(signedIn));
        assertTrue(signedIn.await(5, TimeUnit.SECONDS));
    }

    private static <R> Callback<R> done(CountDownLatch latch) {
        return new Callback<R>() {
            @Override
            public void onResult(R result) {
                latch.countDown();
            }

            @Override
            public void onError(Exception e) {
                throw new AssertionError(e);
            }
        };
    }

    static <T extends Activity> T start(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    /** The texts of the shown (non-editable) text views under a view. */
    static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE) return texts;
        if (view instanceof TextView && !(view instanceof EditText)) texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return texts;
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The message of the dialog shown last, or null. */
    static String dialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null || !dialog.isShowing() ? null : String.valueOf(shadowOf(dialog).getMessage());
    }

    static String string(int id, Object... args) {
        return App.context.getString(id, args);
    }
}
