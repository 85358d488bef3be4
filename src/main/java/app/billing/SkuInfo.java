/*
 * Holds one store product's listing, read field by field from its JSON text, together with the
 * caller's subscription flag and the original SkuDetails.
 */
package app.billing;

import com.android.billingclient.api.SkuDetails;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuInfo {
    private final String sku;
    private final String productId;
    private final String type;
    private final String price;
    private final long priceAmountMicros;
    private final String priceCurrencyCode;
    private final String title;
    private final String description;
    private final String json;
    private SkuDetails skuDetails;
    private boolean subscription;

    public SkuInfo(String sku, String json, boolean subscription, SkuDetails details) throws JSONException {
        this.sku = sku;
        this.json = json;
        // Missing JSON fields become empty strings or 0 instead of failing; only text that is not
        // a JSON object throws.
        JSONObject o = new JSONObject(json);
        productId = o.optString("productId");
        type = o.optString("type");
        price = o.optString("price");
        // Price in millionths of the currency unit, e.g. 1990000 for 1.99.
        priceAmountMicros = o.optLong("price_amount_micros");
        priceCurrencyCode = o.optString("price_currency_code");
        title = o.optString("title");
        description = o.optString("description");
        skuDetails = details;
        this.subscription = subscription;
    }

    public String getDescription() {
        return description;
    }

    public String getPrice() {
        return price;
    }

    public SkuDetails getSkuDetails() {
        return skuDetails;
    }

    public String getProductId() {
        return productId;
    }

    public String getSku() {
        return sku;
    }

    /**
     * Drops everything from the last "(" on, e.g. "Pro Plan (Helper)" gives "Pro Plan " with its
     * trailing space kept; titles without "(" are returned as they are.
     */
    public String getTitle() {

        if (title.contains("(")) {
            return title.substring(0, title.lastIndexOf("("));
        }

        return title;
    }

    public String getType() {
        return type;
    }

    public boolean isSubscription() {
        return subscription;
    }

    @Override
    public String toString() {
        return "SkuDetails:" + json;
    }
}
