package J1;

import com.android.billingclient.api.BillingResult;

/** Stand-in for Play Billing's ConsumeResponseListener. */
public interface c_2 {
    void a(BillingResult billingResult, String purchaseToken);
}
