/*
 * Keeps the app's record of owned and expired subscriptions in the shared preferences store. Each
 * owned product ID maps to a string made of a serialized purchase, the "###" marker and remote
 * JSON text, and the "subscriptionList" set names the IDs that have such an entry; the save, read
 * and delete methods keep the two in step, and readers delete entries they cannot parse. Tiers
 * rank by their index in the SKU array. Expired purchases are tracked separately by purchase time.
 */
package app.billing;

import android.content.SharedPreferences;

import com.lt.padhelper.PadHelperApplication;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentSkipListSet;

import org.json.JSONException;
import org.json.JSONObject;

import app.draw.PadUtils;

public class OwnedSubscriptions {

    /**
     * Ordered from lowest to highest tier; the best-subscription lookups pick the highest index
     * found in the owned list, so the order here sets the ranking.
     */
    public static String subscriptionSkus[] = {
            "com.lt.padhelper.subscriptions.monthly.128.1",
            "com.lt.padhelper.subscriptions.monthly.256.1",
            "com.lt.padhelper.subscriptions.monthly.512.1"
    };

    /**
     * Parallel to subscriptionSkus: the size at index i belongs to the SKU at index i.
     */
    public static Integer tierSizes[] = {
            128,
            256,
            512
    };

    /**
     * Records the purchase under its purchase time written as a decimal string, the same key
     * isExpired looks up; a time already present leaves the set unchanged.
     */
    public static void saveExpiredSubscription(PurchaseInfo subscription, String extra) {
        PadUtils.logDebug("Adding Expired subs : " + subscription.getPurchaseTime());
        // Works on a copy, since the set instance returned by getStringSet is not to be modified
        // in place.
        Set<String> subscriptionList = new HashSet<>(PadHelperApplication.settings.getStringSet("expiredSubscriptions", new HashSet<String>()));
        SharedPreferences.Editor editor = PadHelperApplication.settings.edit();
        subscriptionList.add("" + subscription.getPurchaseTime());
        editor.putStringSet("expiredSubscriptions", subscriptionList);
        editor.apply();
    }

    /**
     * Overwrites any earlier entry for the product and adds the ID to the list only if missing, so
     * saving the same product twice keeps one list member.
     */
    public static void saveOwnedSubInfo(String productId, PurchaseInfo subscription, String extra) {
        PadUtils.logDebug("Adding OwnedSubInfo : " + productId);
        Set<String> subscriptionList = PadHelperApplication.settings.getStringSet("subscriptionList", new HashSet<String>());
        ConcurrentSkipListSet<String> mSubscriptionList = new ConcurrentSkipListSet<>(subscriptionList);
        SharedPreferences.Editor editor = PadHelperApplication.settings.edit();
        // Stored as: serialized purchase + "###" + remote JSON
        editor.putString(productId, subscription.serialize() + "###" + extra);
        if (!mSubscriptionList.contains(productId)) {
            mSubscriptionList.add(productId);
            editor.putStringSet("subscriptionList", mSubscriptionList);
        }
        editor.apply();
    }

    /**
     * Removes and returns, parsed back, each listed purchase whose remote expiryTimeMillis is at
     * or before now; entries that are malformed or fail to parse are deleted without being
     * returned.
     */
    public static ArrayList<PurchaseInfo> collectExpiredSubscriptions() {
        PadUtils.logDebug("Cleaning OwnedSubInfo...");
        ArrayList<PurchaseInfo> result = new ArrayList<>();
        for (String subscriptionId : PadHelperApplication.settings.getStringSet("subscriptionList", new HashSet<String>())) {
            // An unreadable entry comes back as an empty object, already deleted, and then falls
            // into the malformed branch below.
            JSONObject obj = getOwnedSubInfo(subscriptionId);
            if (obj.has("purchase") && obj.has("remote")) {
                try {
                    // A missing expiryTimeMillis defaults to the first clock reading, which cannot
                    // exceed the second, so such an entry counts as expired.
                    if (obj.getJSONObject("remote").optLong("expiryTimeMillis", System.currentTimeMillis()) <= System.currentTimeMillis()) {
                        PadUtils.logDebug("Subs is expired : " + obj.toString());
                        deleteOwnedSubInfo(subscriptionId);
                        result.add(PurchaseInfo.parse(obj.getString("purchase")));
                    }
                } catch (JSONException | NoSuchAlgorithmException | UnsupportedEncodingException e) {
                    e.printStackTrace();
                    PadUtils.logException("IAPBI4", subscriptionId, e);
                    deleteOwnedSubInfo(subscriptionId);
                }
            } else {
                PadUtils.logDebug("Found malformed JSONObject : " + obj.toString());
                PadUtils.logInfo("IAPBI5", subscriptionId);
                deleteOwnedSubInfo(subscriptionId);
            }
        }
        return result;
    }

    /**
     * Removes the stored string and the list membership in one edit; an ID absent from either is
     * passed over there, so repeated deletes do no harm.
     */
    public static void deleteOwnedSubInfo(String productId) {
        PadUtils.logDebug("Deleting OwnedSubInfo : " + productId);
        SharedPreferences.Editor editor = PadHelperApplication.settings.edit();
        if (PadHelperApplication.settings.contains(productId)) {
            editor.remove(productId);
        }
        Set<String> subscriptionList = PadHelperApplication.settings.getStringSet("subscriptionList", new HashSet<String>());
        ConcurrentSkipListSet<String> mSubscriptionList = new ConcurrentSkipListSet<>(subscriptionList);
        if (mSubscriptionList.contains(productId)) {
            mSubscriptionList.remove(productId);
            editor.putStringSet("subscriptionList", mSubscriptionList);
        }
        editor.apply();
    }

    /**
     * Returns the highest-ranked owned tier as "purchase" (the serialized string) and "remote"
     * (parsed JSON), or null when no listed ID matches a known SKU or its stored data is broken.
     */
    public static JSONObject getBestOwnedSubInfo() {
        PadUtils.logDebug("Getting BestOwnedSubInfo...");
        int bestSubscriptionIdx = -1;
        // Example: a list holding the 128 and 512 SKUs yields index 2; IDs matching no SKU are
        // passed over.
        for (String subscriptionId : PadHelperApplication.settings.getStringSet("subscriptionList", new HashSet<String>())) {
            for (int i = 0; i < subscriptionSkus.length; i++) {
                if (subscriptionId.equals(OwnedSubscriptions.subscriptionSkus[i])) {
                    if (i > bestSubscriptionIdx) {
                        bestSubscriptionIdx = i;
                        break;
                    }
                }
            }
        }
        if (bestSubscriptionIdx > -1){
            if (PadHelperApplication.settings.contains(subscriptionSkus[bestSubscriptionIdx])){
                String subscriptionJson = PadHelperApplication.settings.getString(subscriptionSkus[bestSubscriptionIdx], "");
                String[] parts = subscriptionJson.split("###");
                // Exactly two parts are required; a string with no "###" or with more than one is
                // logged and deleted, and null is returned.
                if(parts.length == 2){
                    try{
                        JSONObject obj = new JSONObject();
                        obj.put("purchase",parts[0]);
                        obj.put("remote", new JSONObject(parts[1]));

                        return obj;

                    } catch (JSONException e){
                        e.printStackTrace();
                        PadUtils.logException("IAPBI1", subscriptionJson, e);
                        deleteOwnedSubInfo(subscriptionSkus[bestSubscriptionIdx]);
                    }
                } else {
                    PadUtils.logError("IAPBI2", subscriptionJson);
                    deleteOwnedSubInfo(subscriptionSkus[bestSubscriptionIdx]);
                }
            } else {
                // The ID is listed but its stored string is gone, so the stale list member is
                // removed.
                PadUtils.logError("IAPBI3", "");
                deleteOwnedSubInfo(subscriptionSkus[bestSubscriptionIdx]);
            }

        }
        return null;
    }

    /**
     * Returns the tier size of the highest-ranked owned SKU, e.g. 512 when the 512 SKU is listed,
     * or -1 when none is listed or its entry is missing; the entry's contents are not checked.
     */
    public static int getBestOwnedSubMaxPns() {
        PadUtils.logDebug("Getting BestOwnedSubMaxPNS...");
        int bestSubscriptionIdx = -1;
        for (String subscriptionId : PadHelperApplication.settings.getStringSet("subscriptionList", new HashSet<String>())) {
            for (int i = 0; i < subscriptionSkus.length; i++) {
                if (subscriptionId.equals(OwnedSubscriptions.subscriptionSkus[i])) {
                    if (i > bestSubscriptionIdx) {
                        bestSubscriptionIdx = i;
                        break;
                    }
                }
            }
        }
        if (bestSubscriptionIdx > -1){
            if (PadHelperApplication.settings.contains(subscriptionSkus[bestSubscriptionIdx])){
                return tierSizes[bestSubscriptionIdx];
            } else {
                deleteOwnedSubInfo(subscriptionSkus[bestSubscriptionIdx]);
            }
        }
        return -1;
    }

    /**
     * A missing entry, a wrong "###" part count or bad remote JSON all lead to deleting the entry
     * and returning an empty JSONObject, never null.
     */
    public static JSONObject getOwnedSubInfo(String productId){
        PadUtils.logDebug("Getting OwnedSubInfo : " + productId);
        if (PadHelperApplication.settings.contains(productId)) {
            String subscriptionJson = PadHelperApplication.settings.getString(productId, "");
            String[] parts = subscriptionJson.split("###");
            if (parts.length == 2) {
                try {
                    JSONObject obj = new JSONObject();
                    obj.put("purchase", parts[0]);
                    obj.put("remote", new JSONObject(parts[1]));

                    return obj;

                } catch (JSONException e) {
                    PadUtils.logException("IAPBI6", subscriptionJson, e);
                    e.printStackTrace();
                }
            }
        }
        deleteOwnedSubInfo(productId);
        return new JSONObject();
    }

    /**
     * List membership alone decides this; the stored entry and its expiry are not checked.
     */
    public static boolean isSubscribed(String productId) {
        return PadHelperApplication.settings.getStringSet("subscriptionList", new HashSet<String>()).contains(productId);
    }

    public static boolean isExpired(PurchaseInfo info) {
        return PadHelperApplication.settings.getStringSet("expiredSubscriptions", new HashSet<String>()).contains("" + info.getPurchaseTime());
    }

    /**
     * Clears every owned entry and list member but leaves the expired-purchase set in place.
     */
    public static void eraseOwnedSubInfo() {
        PadUtils.logDebug("Erasing OwnedSubInfo...");
        for (String subscriptionId : PadHelperApplication.settings.getStringSet("subscriptionList", new HashSet<String>())) {
            deleteOwnedSubInfo(subscriptionId);
        }
    }
}
