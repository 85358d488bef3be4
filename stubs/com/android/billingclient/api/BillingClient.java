// Stand-in for Play Billing's com.android.billingclient.api.BillingClient (the library is not
// served here). It answers unpaid: setup succeeds, queried SKUs come back as SkuDetails built from
// their ids, no purchase exists, and the purchase flow ends cancelled. Callbacks run on the main
// thread, as Play's do. Only a test may add a purchase (addPurchaseForTest).
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class BillingClient {
    private static final List<Purchase> testPurchases = new ArrayList<>();

    private final PurchasesUpdatedListener purchasesUpdatedListener;
    private final Handler main = new Handler(Looper.getMainLooper());
    private volatile boolean ready;

    public @interface SkuType {
        String SUBS = "subs";
    }

    public @interface BillingResponseCode {
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int SERVICE_UNAVAILABLE = 2;
        int BILLING_UNAVAILABLE = 3;
        int ITEM_UNAVAILABLE = 4;
        int DEVELOPER_ERROR = 5;
        int ERROR = 6;
        int ITEM_ALREADY_OWNED = 7;
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * Does nothing here; this build never requires it to have been called.
         */
        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            if (listener == null) {
                throw new IllegalArgumentException("Please provide a valid listener for purchases updates.");
            }
            return new BillingClient(listener);
        }
    }

    private BillingClient(PurchasesUpdatedListener listener) {
        this.purchasesUpdatedListener = listener;
    }

    /**
     * The context is ignored; no Play service is bound.
     */
    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    /** Test-only: the account now owns this purchase. No app code calls this. */
    public static void addPurchaseForTest(Purchase purchase) {
        synchronized (testPurchases) {
            testPurchases.add(purchase);
        }
    }

    /** Test-only: the account owns nothing again. */
    public static void clearPurchasesForTest() {
        synchronized (testPurchases) {
            testPurchases.clear();
        }
    }

    private BillingResult result() {
        return ready ? new BillingResult(BillingResponseCode.OK, "")
                : new BillingResult(BillingResponseCode.SERVICE_DISCONNECTED, "Service disconnected.");
    }

    public void startConnection(final BillingClientStateListener listener) {
        // Ready is set at once and setup always reports OK; Play connects to its service first and
        // can fail.
        ready = true;
        main.post(new Runnable() {
            @Override
            public void run() {
                listener.onBillingSetupFinished(result());
            }
        });
    }

    public boolean isReady() {
        return ready;
    }

    public void endConnection() {
        ready = false;
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener listener) {
        final BillingResult result = result();
        final List<SkuDetails> details = new ArrayList<>();
        try {
            for (String sku : params.skusList) {
                // Every SKU queried comes back as found, at a fixed price of $0.99 USD.
                details.add(new SkuDetails(new JSONObject()
                        .put("productId", sku)
                        .put("type", params.skuType)
                        .put("price", "$0.99")
                        .put("price_amount_micros", 990000)
                        .put("price_currency_code", "USD")
                        .put("title", sku + " (stand-in store)")
                        .put("description", "Subscription " + sku)
                        .toString()));
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        main.post(new Runnable() {
            @Override
            public void run() {
                listener.onSkuDetailsResponse(result, result.getResponseCode() == BillingResponseCode.OK ? details : null);
            }
        });
    }

    public void queryPurchasesAsync(String skuType, final PurchasesResponseListener listener) {
        final BillingResult result = result();
        final List<Purchase> purchases = new ArrayList<>();
        if (ready) {
            synchronized (testPurchases) {
                purchases.addAll(testPurchases);
            }
        }
        main.post(new Runnable() {
            @Override
            public void run() {
                listener.onQueryPurchasesResponse(result, purchases);
            }
        });
    }

    /** The flow starts, and ends as if the user backed out of it: no purchase is made. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        final BillingResult result = result();
        if (ready) {
            main.post(new Runnable() {
                @Override
                public void run() {
                    purchasesUpdatedListener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED, "User canceled."), null);
                }
            });
        }
        return result;
    }

    public void acknowledgePurchase(final AcknowledgePurchaseParams params, final AcknowledgePurchaseResponseListener listener) {
        boolean owned = false;
        synchronized (testPurchases) {
            for (Purchase purchase : testPurchases) {
                owned |= purchase.getPurchaseToken().equals(params.purchaseToken);
            }
        }
        // An acknowledgement fails with ERROR when the token matches no added purchase, and
        // succeeds without changing the purchase's acknowledged flag.
        final BillingResult result = ready && !owned ? new BillingResult(BillingResponseCode.ERROR, "Item not owned.") : result();
        main.post(new Runnable() {
            @Override
            public void run() {
                listener.onAcknowledgePurchaseResponse(result);
            }
        });
    }
}
