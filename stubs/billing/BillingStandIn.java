/*
 * Stand-in for the app store's billing service, which is not rebuilt here. It takes no payment
 * and answers every purchase unpaid; only a test's own call to setPaid makes it answer paid.
 */
package billing;

import android.app.Activity;

import java.util.UUID;

public final class BillingStandIn {

    /**
     * Gets the answer to a purchase: the purchase token, or null when it was not paid.
     */
    public interface PurchaseListener {
        void onPurchaseResult(String productId, String purchaseToken);
    }

    private static boolean paid;

    private BillingStandIn() {
    }

    /**
     * For tests only.
     */
    public static void setPaid(boolean answerPaid) {
        paid = answerPaid;
    }

    public static void purchase(Activity activity, String productId, PurchaseListener listener) {
        listener.onPurchaseResult(productId, paid ? UUID.randomUUID().toString() : null);
    }
}
