package J1;

import com.android.billingclient.api.BillingResult;

/** Stand-in for Play Billing's BillingClientStateListener (a = onBillingSetupFinished, b = onBillingServiceDisconnected). */
public interface a_2 {
    void a(BillingResult billingResult);

    void b();
}
