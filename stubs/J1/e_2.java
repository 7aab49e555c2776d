package J1;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PurchaseHistoryRecord;
import java.util.List;

/** Stand-in for Play Billing's PurchaseHistoryResponseListener. */
public interface e_2 {
    void a(BillingResult billingResult, List<PurchaseHistoryRecord> records);
}
