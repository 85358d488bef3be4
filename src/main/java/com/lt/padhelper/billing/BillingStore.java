/*
 * Keeps the SKU details and purchases collected for one SetupStatus, each in a map keyed by its
 * id, so a later entry with the same key replaces the earlier one. The add methods are
 * package-private, so only billing code in this package fills the store. The getters return the
 * live maps, not copies.
 */
package com.lt.padhelper.billing;

import java.util.HashMap;
import java.util.Map;

import app.billing.PurchaseInfo;
import app.billing.SkuInfo;

public class BillingStore {
    Map<String, SkuInfo> skuDetails = new HashMap<>();
    Map<String, PurchaseInfo> purchases = new HashMap<>();

    void addSkuDetails(SkuInfo skuInfo) {
        this.skuDetails.put(skuInfo.getSku(), skuInfo);
    }

    void addPurchase(PurchaseInfo purchaseInfo) {
        this.purchases.put(purchaseInfo.getProductId(), purchaseInfo);
    }

    public Map<String, PurchaseInfo> getPurchases() {
        return this.purchases;
    }

    public SkuInfo findSkuDetails(String sku) {
        return this.skuDetails.get(sku);
    }

    public Map<String, SkuInfo> getSkuDetails() {
        return this.skuDetails;
    }

    /**
     * Builds a new map holding only the SKUs whose type equals itemType and whose subscription
     * flag equals isSubscribable. When nothing matches, it returns an empty map rather than null.
     */
    public Map<String, SkuInfo> filterSkuDetails(String itemType, boolean isSubscribable) {
        Map<String, SkuInfo> result = new HashMap<>();
        for (Map.Entry<String, SkuInfo> entry : this.skuDetails.entrySet()) {
            if (entry.getValue().getType().equals(itemType) && entry.getValue().isSubscription() == isSubscribable)
                result.put(entry.getKey(), entry.getValue());
        }
        return result;
    }
}
