/*
 * Callback that receives a purchase's result together with its purchase details.
 */
package app.billing;

public interface PurchaseListener {
    void onPurchaseFinished(IabResult result, PurchaseInfo info);
}
