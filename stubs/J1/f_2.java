package J1;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import java.util.List;

/** Stand-in for Play Billing's PurchasesResponseListener. */
public interface f_2 {
    void a(BillingResult billingResult, List<Purchase> purchases);
}
