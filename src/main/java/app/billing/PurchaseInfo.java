/*
 * Holds one purchase decoded from its JSON text, plus a type, extra text and a SHA-256 hex hash of
 * its token, and converts it to and from an "@@@"-joined string for storage.
 */
package app.billing;

import com.android.billingclient.api.Purchase;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;

import org.json.JSONException;
import org.json.JSONObject;

import app.draw.PadUtils;

public class PurchaseInfo {
    String itemType;
    String json;

    String orderId;
    String packageName;
    String productId;
    long purchaseTime;
    int purchaseState;
    String developerPayload;
    String token;
    String tokenHash;
    boolean autoRenewing;

    String extra;

    boolean acknowledged;

    private Purchase purchase;

    public PurchaseInfo(String itemType, String json, String extra, Purchase purchase) throws UnsupportedEncodingException, NoSuchAlgorithmException, JSONException {
        this.itemType = itemType;
        this.json = json;
        JSONObject o = new JSONObject(this.json);
        orderId = o.optString("orderId");
        packageName = o.optString("packageName");
        productId = o.optString("productId");
        purchaseTime = o.optLong("purchaseTime");
        purchaseState = o.optInt("purchaseState");
        developerPayload = o.optString("developerPayload");
        // Reads "token" first and falls back to "purchaseToken"; with both absent the token is an
        // empty string, which is still hashed.
        token = o.optString("token", o.optString("purchaseToken"));
        tokenHash = PadUtils.sha256Hex(token);

        autoRenewing = o.optBoolean("autoRenewing");

        this.extra = extra;

        // Starts unacknowledged whatever the JSON holds; only setAcknowledged changes it.
        this.acknowledged = false;

        this.purchase = purchase;
    }

    /**
     * Uses only the first three fields written by serialize (type, JSON, extra); product ID and
     * token hash are recomputed from the JSON, and the live Purchase stays null.
     */
    public static PurchaseInfo parse(String input) throws UnsupportedEncodingException, NoSuchAlgorithmException, JSONException {
        String[] res = input.split("@@@");
        return new PurchaseInfo(res[0],res[1],res[2], null);
    }

    public String getItemType() {
        return itemType;
    }

    public String getJson() {
        return json;
    }

    public long getPurchaseTime() {
        return purchaseTime;
    }

    /**
     * Field order here must match the indexes parse reads: type, JSON and extra come first.
     */
    public String serialize() {
        return itemType + "@@@" + json + "@@@" + extra + "@@@" + productId + "@@@" + tokenHash;
    }

    public String getExtra() {
        return extra;
    }

    public String getProductId() {
        return productId;
    }

    public void setAcknowledged(boolean acknowledged) {
        this.acknowledged = acknowledged;
    }

    @Override
    public String toString() {
        return "PurchaseInfo(type:" + itemType + "):" + json;
    }
}
