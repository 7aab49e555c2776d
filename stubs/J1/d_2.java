package J1;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import java.util.List;

/** Stand-in for Play Billing's ProductDetailsResponseListener. */
public interface d_2 {
    void a(BillingResult billingResult, List<ProductDetails> productDetails);
}
