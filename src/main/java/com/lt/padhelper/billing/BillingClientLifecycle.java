/*
 * Runs Play Billing for subscriptions as one application-wide instance driven by lifecycle events,
 * and reports progress through LiveData. create() builds the client and connects.
 * onBillingSetupFinished then queries SKU details and owned purchases, and their results return
 * through onSkuDetailsResponse and onQueryPurchasesResponse. Purchases go through processPurchases
 * into verifyPurchases, which may post each one to a remote HTTP endpoint via verifyPurchase and,
 * when that succeeds, acknowledges it with Play. The SetupStatus in billingState is shared mutable
 * state: status, error, SKU and purchase updates all modify that one object and post it again, so
 * create() must run first, otherwise those updates are only logged.
 */
package com.lt.padhelper.billing;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.util.Log;
import android.util.Pair;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.OnLifecycleEvent;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.lt.padhelper.R;
import com.lt.padhelper.ScreenCapture;

import app.billing.IabResult;
import app.billing.OwnedSubscriptions;
import app.billing.PurchaseInfo;
import app.billing.PurchaseListener;
import app.billing.SetupStatus;
import app.billing.SkuInfo;
import app.draw.HttpRequestTask;
import app.draw.PadUtils;
import app.draw.ResponseCallback;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class BillingClientLifecycle implements LifecycleObserver,
        BillingClientStateListener, SkuDetailsResponseListener, PurchasesResponseListener, PurchasesUpdatedListener {

    /**
     * These are the subscription product ids sent to Play. Their count, 3, is also the number of
     * details onSkuDetailsResponse expects back.
     */
    private static final List<String> subscriptionSkus =
            Collections.unmodifiableList(new ArrayList<String>() {{
                add("com.lt.padhelper.subscriptions.monthly.128.1");
                add("com.lt.padhelper.subscriptions.monthly.256.1");
                add("com.lt.padhelper.subscriptions.monthly.512.1");
            }});

    /**
     * The purchase event is observable.
     */
    public MutableLiveData<List<Purchase>> purchases = new MutableLiveData<>();

    /**
     * SkuDetails for all known SKUs.
     */
    public MutableLiveData<Map<String, SkuDetails>> skuDetails = new MutableLiveData<>();

    /**
     * Holds one SetupStatus that create() replaces. Every later update changes that same object
     * and posts it again, so observers receive the same instance with new content.
     */
    public MutableLiveData<SetupStatus> billingState = new MutableLiveData<>();

    private Application application;

    /**
     * volatile makes the double-checked locking in getInstance publish a fully built instance to
     * other threads.
     */
    @SuppressLint("StaticFieldLeak")
    private static volatile BillingClientLifecycle instance;

    private BillingClient billingClient;

    private BillingClientLifecycle(Application application) {
        this.application = application;
    }

    /**
     * Only the first call's application is kept. Later calls return the existing instance and
     * ignore their argument.
     */
    public static BillingClientLifecycle getInstance(final Application application) {
        if (instance == null) {
            synchronized (BillingClientLifecycle.class) {
                if (instance == null) {
                    instance = new BillingClientLifecycle(application);
                }
            }
        }
        return instance;
    }

    private String getString2(int id, Object... objects){
        return application.getResources().getString(id, objects);
    }

    /**
     * Reads the current status, overwrites its message and posts it again. postValue lets this run
     * from billing or network callback threads.
     */
    private void postStatus(String msg){
        SetupStatus status = billingState.getValue();
        if(status != null) {
            status.setMessage(msg);
            billingState.postValue(status);
        } else PadUtils.logInfo("BCL4", "billingState is null");
    }

    /**
     * The message becomes the generic setup error, and the specific text is appended as an entry.
     * Repeated errors therefore add entries while the message stays the same.
     */
    private void postError(String pErrMsg){
        SetupStatus status = billingState.getValue();
        if(status != null) {
            status.setMessage(getString2(R.string.subscription_setup_error));
            status.addEntry(pErrMsg);
            billingState.postValue(status);
        } else PadUtils.logInfo("BCL3", "billingState is null");
    }

    /**
     * Each Play SkuDetails is wrapped in a SkuInfo that carries its raw JSON and the flag true.
     * The wrapper is stored in the status's BillingStore, keyed by SKU, so a repeated SKU replaces
     * the earlier entry.
     */
    private void postSkuDetails(Map<String, SkuDetails> details) throws JSONException {
        SetupStatus status = billingState.getValue();
        if(status != null) {
            BillingStore store = status.getSettings();
            for (Map.Entry<String, SkuDetails> entry : details.entrySet()) {
                SkuInfo info = new SkuInfo(
                        entry.getValue().getSku(),
                        entry.getValue().getOriginalJson(),
                        true,
                        entry.getValue()
                );
                PadUtils.logDebug("Got sku details: " + info);
                store.addSkuDetails(info);
            }
            billingState.postValue(status);
        } else PadUtils.logInfo("BCL1", "billingState is null");
    }

    /**
     * For each purchase the code either verifies it remotely, marks it acknowledged locally, or
     * leaves it unchanged. It then stores it and posts the status once at the end. If a
     * constructor throws partway through, the purchases handled so far are already in the store
     * but this post is skipped.
     */
    private void verifyPurchases(List<Purchase> purchases) throws UnsupportedEncodingException, NoSuchAlgorithmException, JSONException {
        SetupStatus status = billingState.getValue();
        if(status != null) {
            BillingStore store = status.getSettings();
            for (Purchase purchase : purchases) {
                // Every purchase is wrapped as item type "subs", since only subscriptions are
                // queried.
                final PurchaseInfo purchaseInfo = new PurchaseInfo(
                        "subs",
                        purchase.getOriginalJson(),
                        purchase.getSignature(),
                        purchase
                );

                PadUtils.logDebug("Got purchased sku details: " + purchaseInfo + " [ SIGNATURE : " + purchase.getSignature() + " ]");

                // && binds tighter than ||, so this reads: !purchase.isAcknowledged() || (not expired && not
                // subscribed). A server-verified purchase is then acknowledged with Play. Other
                // failures become the error status.
                if (!purchase.isAcknowledged() || !OwnedSubscriptions.isExpired(purchaseInfo) && !OwnedSubscriptions.isSubscribed(purchaseInfo.getProductId())) {
                    // Verification is asynchronous, so the purchase is stored and the status
                    // posted before the server answers. On success verifyPurchase marks this same
                    // PurchaseInfo acknowledged, which also changes the stored entry, but nothing
                    // posts the status again then. Only a failure posts, through postError.
                    verifyPurchase(purchaseInfo, new PurchaseListener() {
                        @Override
                        public void onPurchaseFinished(IabResult result, PurchaseInfo info) {
                            if (result.isSuccess()) {
                                acknowledgePurchase(purchase.getPurchaseToken());
                            } else postError(result.getMessage());
                        }
                    });
                } else if (OwnedSubscriptions.isSubscribed(purchaseInfo.getProductId()) && !OwnedSubscriptions.isExpired(purchaseInfo)) {
                    // The purchase is already acknowledged, known as subscribed and not expired,
                    // so it is marked acknowledged without a server call. An acknowledged purchase
                    // that is expired falls through both branches and is stored unchanged.
                    purchaseInfo.setAcknowledged(true);
                }

                store.addPurchase(purchaseInfo);
            }
            billingState.postValue(status);
        } else PadUtils.logInfo("BCL2", "billingState is null");
    }

    private void processPurchases(List<Purchase> purchasesList) {
        // This progress message is posted before the null and skip checks, so it appears even when
        // the list is null.
        postStatus(getString2(R.string.subscription_setup_successful) + " " + getString2(R.string.subscription_retrieving_purchased_subs));
        if (null != purchasesList) {
            String.format("processPurchases: %d purchase(s)", purchasesList.size());
        }

        if(shouldSkipPurchases(purchasesList)) return;

        // Observers of purchases get the raw Play list, which may be null, before any verification
        // runs.
        purchases.postValue(purchasesList);

        if (purchasesList != null) {
            try {
                verifyPurchases(purchasesList);
            } catch (JSONException | UnsupportedEncodingException | NoSuchAlgorithmException e) {
                e.printStackTrace();
                PadUtils.logException("BCL6", "", e);
                postError(getString2(R.string.subscription_error_7));
            }

            // The counts use Play's isAcknowledged values. Local marking done by verifyPurchases
            // does not change them.
            logAcknowledgementStatus(purchasesList);
        }
    }

    /**
     * This needs billingClient from create(). Results come back to this object through onSkuDetailsResponse(...).
     */
    public void querySkuDetails() {
        BillingClient biClient = billingClient;
        // The SKU type must be "subs" to match the subscription ids. Results arrive in
        // onSkuDetailsResponse because this object is passed as the listener.
        SkuDetailsParams params = SkuDetailsParams.newBuilder()
                .setType("subs")
                .setSkusList(subscriptionSkus)
                .build();
        Log.i("BillingLifecycle", "querySkuDetailsAsync");
        postStatus(getString2(R.string.subscription_setup_successful) + " " + getString2(R.string.subscription_refreshing_inventory));
        biClient.querySkuDetailsAsync(params, this);
    }

    public void clearPurchaseCache(){
        OwnedSubscriptions.eraseOwnedSubInfo();
    }

    /**
     * Expired subscriptions are collected first, and a fresh SetupStatus replaces any earlier one.
     * A connection is started only when billingClient.isReady() is false.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
    public void create() {
        cleanPurchases();
        // setValue rather than postValue makes the new status readable at once, so postStatus
        // below finds it instead of only logging. LiveData requires setValue to be called on the
        // main thread.
        billingState.setValue(new SetupStatus());
        BillingClient.Builder builder = BillingClient.newBuilder(application);
        // Registering this object as listener routes the results of launchBillingFlow to
        // onPurchasesUpdated.
        billingClient = builder.setListener(this).enablePendingPurchases().build();
        if (!billingClient.isReady()) {
            postStatus(getString2(R.string.subscription_setup_started));
            billingClient.startConnection(this);
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    public void destroy() {
        // The connection is ended only if it is ready. The client must already exist, so this
        // relies on create() having run first.
        if (billingClient.isReady()) {
            billingClient.endConnection();
        }
    }

    /**
     * The reconnect builds a new client and a new SetupStatus, so SKU details and purchases stored
     * in the old status are not carried over.
     */
    public void reconnect(){
        destroy();
        create();
    }

    @Override
    public void onBillingSetupFinished(BillingResult billingResult) {
        final int responseCode = billingResult.getResponseCode();
        final String debugMessage = billingResult.getDebugMessage();
        String.format("onBillingSetupFinished: %s %s", responseCode, debugMessage);
        // The success message is posted before the response code is checked. On failure, postError
        // then replaces it with the setup error.
        postStatus(getString2(R.string.subscription_setup_successful));
        if (responseCode == BillingClient.BillingResponseCode.OK) {
            // Both queries start together, and their answers may arrive in either order. Each one
            // updates the same shared status.
            querySkuDetails();
            queryPurchases();
        } else {
            postError(getString2(R.string.subscription_error_3));
        }
    }

    @Override
    public void onBillingServiceDisconnected() {
    }

    @Override
    public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
        if(billingResult == null) {
            Log.wtf("BillingLifecycle", "onSkuDetailsResponse: null BillingResult");
            return;
        }

        // This message is posted for every non-null result, including error codes, which are only
        // logged below.
        postStatus(getString2(R.string.subscription_setup_successful) + " " + getString2(R.string.subscription_retrieving_available_subs));

        final int responseCode = billingResult.getResponseCode();
        final String debugMessage = billingResult.getDebugMessage();

        switch (responseCode) {
            case BillingClient.BillingResponseCode.OK:
                Log.i("BillingLifecycle", String.format("onSkuDetailsResponse: %s %s", responseCode, debugMessage));
                int expectedSkuDetailsCount = subscriptionSkus.size();
                if (skuDetailsList == null) {
                    // An empty map is posted so observers of skuDetails still receive a value when
                    // Play returns no list.
                    skuDetails.postValue(Collections.emptyMap());
                    Log.e("BillingLifecycle", String.format("onSkuDetailsResponse: " +
                            "Expected %s, Found null SkuDetails. " +
                            "Check to see if the SKUs you requested are correctly published " +
                            "in the Google Play Console.", expectedSkuDetailsCount));
                } else {
                    // Details are keyed by skuDetails.getSku(), so duplicates collapse. A count
                    // mismatch is only logged.
                    Map<String, SkuDetails> newSkuDetailsList = new HashMap<>();
                    for (SkuDetails skuDetails : skuDetailsList) {
                        newSkuDetailsList.put(skuDetails.getSku(), skuDetails);
                    }
                    this.skuDetails.postValue(newSkuDetailsList);
                    int skuDetailsCount = newSkuDetailsList.size();
                    try {
                        // skuDetails above carries the Play objects, while this call also copies
                        // them as SkuInfo into the status's BillingStore. A JSON failure there
                        // becomes an error status but leaves skuDetails already posted.
                        postSkuDetails(newSkuDetailsList);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        PadUtils.logException("BCL5", "", e);
                        postError(getString2(R.string.subscription_error_7));
                    }
                    if (skuDetailsCount == expectedSkuDetailsCount) {
                        Log.i("BillingLifecycle", String.format("onSkuDetailsResponse: Found %s SkuDetails", skuDetailsCount));
                    } else {
                        Log.e("BillingLifecycle", String.format("onSkuDetailsResponse: " +
                                        "Expected %s, Found %s SkuDetails. " +
                                        "Check to see if the SKUs you requested are correctly published " +
                                        "in the Google Play Console.",
                                expectedSkuDetailsCount, skuDetailsCount));
                    }
                }
                break;
            case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
            case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
            case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
            case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
            case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
            case BillingClient.BillingResponseCode.ERROR:
                Log.e("BillingLifecycle",
                        String.format("onSkuDetailsResponse: %s %s", responseCode, debugMessage));
                break;
            case BillingClient.BillingResponseCode.USER_CANCELED:
                Log.i("BillingLifecycle", String.format("onSkuDetailsResponse: %s %s", responseCode, debugMessage));
                break;
            default:
                Log.wtf("BillingLifecycle", String.format("onSkuDetailsResponse: %s %s", responseCode, debugMessage));
        }
    }

    /**
     * Purchases are processed whatever the result code, unlike onPurchasesUpdated(...), which processes them only
     * on OK.
     */
    @Override
    public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchasesList) {
        processPurchases(purchasesList);
    }

    private boolean shouldSkipPurchases(List<Purchase> purchasesList){
        return false;
    }

    public void queryPurchases() {
        if (!billingClient.isReady()) {
            Log.e("BillingLifecycle", "queryPurchases: BillingClient is not ready");
        }
        billingClient.queryPurchasesAsync("subs", this);
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        if(billingResult == null) {
            Log.wtf("BillingLifecycle", "onPurchasesUpdated: null BillingResult");
            return;
        }

        final int responseCode = billingResult.getResponseCode();
        final String debugMessage = billingResult.getDebugMessage();
        String.format("onPurchasesUpdated: %s %s", responseCode, debugMessage);
        switch (responseCode) {
            case BillingClient.BillingResponseCode.OK:
                // A null list is passed on as null: processPurchases then posts null to purchases
                // and skips verification.
                if (purchases == null) {
                    processPurchases(null);
                } else {
                    processPurchases(purchases);
                }
                break;
            // Cancellation, already-owned items and developer errors are logged only. Codes not
            // listed here are ignored.
            case BillingClient.BillingResponseCode.USER_CANCELED:
                Log.i("BillingLifecycle", "onPurchasesUpdated: User canceled the purchase");
                break;
            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                Log.i("BillingLifecycle", "onPurchasesUpdated: The user already owns this item");
                break;
            case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
                Log.e("BillingLifecycle", "onPurchasesUpdated: Developer error means that Google Play " +
                        "does not recognize the configuration. If you are just getting started, " +
                        "make sure you have configured the application correctly in the " +
                        "Google Play Console. The SKU product ID must match and the APK you " +
                        "are using must be signed with release keys."
                );
                break;
            default:
        }
    }

    /**
     * The client id, item type, purchase JSON and signature are sent as request pairs. The server
     * reply decides the outcome. A non-200 status gives result -1013. A 200 reply whose "error"
     * field is true or absent gives -1014 when "code" is 1 or 3 (a missing code counts as 1) and
     * -1013 otherwise. An error-free reply gives 0 and marks the purchase acknowledged.
     */
    public void verifyPurchase(final PurchaseInfo purchase, final PurchaseListener listener){
        ArrayList<Pair<String, String>> data = new ArrayList<>();
        data.add(new Pair<>("id", ScreenCapture.clientId));
        data.add(new Pair<>("mPurchasingItemType", purchase.getItemType()));
        data.add(new Pair<>("purchaseData", purchase.getJson()));
        data.add(new Pair<>("dataSignature", purchase.getExtra()));
        HttpRequestTask task = new HttpRequestTask(data, new ResponseCallback() {
            @Override
            public void onResult(Pair<Integer, String> result) {
                PadUtils.logDebug("SERVER RESPONSE " + result.first);
                PadUtils.logDebug(result.second);
                if(result.first == HttpURLConnection.HTTP_OK){
                    try {
                        JSONObject jsonResult = new JSONObject(result.second);
                        int errCode = jsonResult.optInt("code", 1);
                        if(jsonResult.optBoolean("error", true)){
                            if(errCode == 1 || errCode == 3){
                                if(listener != null) listener.onPurchaseFinished(new IabResult(-1014, jsonResult.optString("message")), purchase);
                            } else if(listener != null) listener.onPurchaseFinished(new IabResult(-1013, jsonResult.optString("message")), purchase);
                        } else {
                            // The subscription counts as owned when it auto-renews or its expiry
                            // is now or later. A missing expiryTimeMillis reads as 0, so without
                            // autoRenewing the purchase is saved as expired. For example, an
                            // expiry one second in the past with autoRenewing false goes to
                            // saveExpiredSubscription.
                            if(jsonResult.optBoolean("autoRenewing", false) ||
                                    jsonResult.optLong("expiryTimeMillis") >= Calendar.getInstance(
                                            Locale.getDefault()).getTimeInMillis()){
                                OwnedSubscriptions.saveOwnedSubInfo(purchase.getProductId(), purchase, result.second);
                            } else {
                                OwnedSubscriptions.saveExpiredSubscription(purchase, result.second);
                            }
                            purchase.setAcknowledged(true);
                            // The result code is 0 even for an expired subscription. Only the
                            // message differs, chosen by isExpired after the save above.
                            if(listener != null) listener.onPurchaseFinished(
                                    new IabResult(0,
                                            OwnedSubscriptions.isExpired(purchase) ?
                                                    getString2(R.string.subscription_expired)
                                                    : getString2(R.string.subscription_verified)), purchase);
                        }
                    } catch (JSONException err){
                        err.printStackTrace();
                        // A reply body that is not valid JSON is reported as -1013 with its own
                        // message instead of throwing.
                        if(listener != null) listener.onPurchaseFinished(new IabResult(-1013, getString2(R.string.subscription_error_17)), purchase);
                    }
                } else if(listener != null) listener.onPurchaseFinished(new IabResult(-1013, getString2(R.string.subscription_error_18)), purchase);
            }
        });
        task.execute("https://api.billing.example/sku/verify", "POST", "15000");
    }

    /**
     * Synchronized so that concurrent calls do not collect expired subscriptions at the same time.
     * Here the collected entries are only logged by product id.
     */
    public synchronized void cleanPurchases() {
        List<PurchaseInfo> expired = OwnedSubscriptions.collectExpiredSubscriptions();
        for(PurchaseInfo info : expired){
            PadUtils.logDebug("Cleaned : " + info.getProductId() + "...");
        }
    }

    /**
     * Only the immediate response code of starting the flow is returned. The purchase outcome
     * itself arrives later in onPurchasesUpdated.
     */
    public int launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!billingClient.isReady()) {
            Log.e("BillingLifecycle", "launchBillingFlow: BillingClient is not ready");
        }
        BillingResult billingResult = billingClient.launchBillingFlow(activity, params);
        final int responseCode = billingResult.getResponseCode();
        final String debugMessage = billingResult.getDebugMessage();
        String.format("launchBillingFlow: BillingResponse %s %s",
                responseCode, debugMessage);
        return responseCode;
    }

    public void acknowledgePurchase(String purchaseToken) {
        AcknowledgePurchaseParams params = AcknowledgePurchaseParams
                .newBuilder()
                .setPurchaseToken(purchaseToken)
                .build();
        // The acknowledgement response is not passed to billingState or to the caller.
        billingClient.acknowledgePurchase(params, new AcknowledgePurchaseResponseListener() {
            @Override
            public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                final int responseCode = billingResult.getResponseCode();
                final String debugMessage = billingResult.getDebugMessage();
                String.format("acknowledgePurchase: %s %s",
                        responseCode, debugMessage);
            }
        });
    }

    /**
     * Each purchase is counted in exactly one bucket, by purchase.isAcknowledged().
     */
    private void logAcknowledgementStatus(List<Purchase> purchasesList) {
        int ack_yes = 0;
        int ack_no = 0;
        for (Purchase purchase : purchasesList) {
            if (purchase.isAcknowledged()) {
                ack_yes++;
            } else {
                ack_no++;
            }
        }
        String.format("logAcknowledgementStatus: acknowledged=%s unacknowledged=%s",
                ack_yes, ack_no);
    }
}
