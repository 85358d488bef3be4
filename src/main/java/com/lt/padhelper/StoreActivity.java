/*
 * Screen that lists the subscriptions offered for sale, the user's existing purchases with their
 * status, and any billing errors, all built as views in code. onCreate gets the billing lifecycle
 * object from getInstance with the application, observes its billing state, then calls create().
 * Every state update rebuilds the three lists from the status' settings and entries. Buy buttons
 * launch the billing flow through the same lifecycle object, and purchases not yet known as
 * subscribed are verified asynchronously, with each result posted back to its row. The options
 * menu reconnects, clears the purchase cache or goes back, and onDestroy calls destroy() on the
 * lifecycle object.
 */
package com.lt.padhelper;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.Observer;

import app.billing.IabResult;
import app.billing.OwnedSubscriptions;
import app.billing.PurchaseInfo;
import app.billing.PurchaseListener;
import app.billing.SetupStatus;
import app.billing.SkuInfo;
import app.draw.PadUtils;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.lt.padhelper.billing.BillingClientLifecycle;
import com.lt.padhelper.billing.BillingStore;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class StoreActivity extends AppCompatActivity {
    /**
     * The text that explains the RX actions
     */
    private TextView statusText;
    /**
     * The progress bar for the RX.
     */
    private ProgressBar progressBar;
    /**
     * Lists the available subscriptions
     */
    private LinearLayout subscriptionList;
    /**
     * Lists the currently added subscriptions
     */
    private LinearLayout currentSubscriptionList;
    /**
     * Where to show the errors, if any.
     */
    private LinearLayout errorList;
    /**
     * The lifecycle object that manages the state of payment/datas between the app and the user.
     */
    private BillingClientLifecycle billingLifecycle;

    /**
     * Remove all the errors from the view
     */
    private void clearErrors(){
        // Called only from showErrors, so each error update replaces the earlier messages instead
        // of adding to them.
        this.errorList.removeAllViews();
    }

    /**
     * Builds an Intent that starts this activity
     * @param context  the context to use with this intent
     * @return         the intent we want to start.
     */
    public static Intent createIntent(Context context) {
        // The intent carries no extras; the screen gets all its data from the billing lifecycle
        // once it is created.
        Intent intent = new Intent(context, StoreActivity.class);
        return intent;
    }

    /**
     * In order to write the past subscriptions on a list
     * @param data the data for this list
     */
    private void populateCurrentSubscriptions(BillingStore data) {
        // Clearing first makes repeated calls from the state observer rebuild the list instead of
        // duplicating rows.
        this.currentSubscriptionList.removeAllViews();
        // One row per purchase; only the value's product id is used to find the details and the
        // status, and the map key is not read.
        for (Map.Entry<String, PurchaseInfo> entry : data.getPurchases().entrySet()){
            final RelativeLayout row = new RelativeLayout(this);
            row.setPadding(0, 15, 0, 0);
            LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            row.setLayoutParams(linearLayoutParams);
            // Null when the store holds no details for this product, which selects the plain red
            // 'not available' row below.
            SkuInfo skuInfo = data.findSkuDetails(entry.getValue().getProductId());


            if(skuInfo == null){
                TextView tView = new TextView(this);
                tView.setTextColor(ContextCompat.getColor(this, android.R.color.holo_red_light));
                tView.setText(getString(R.string.store_sku_not_available, "" + entry.getValue().getProductId()));
                tView.setPadding(2, 3, 2, 3);
                row.addView(tView);
            } else {

                // One Calendar serves both dates; each setTimeInMillis overwrites the previous
                // value before it is formatted.
                Calendar calendar = Calendar.getInstance(Locale.getDefault());
                // Add a nice TextView
                final TextView titleText = new TextView(this);
                titleText.setText(skuInfo.getTitle());
                // An id is needed because the status line is placed with a BELOW rule that refers
                // to this view's id.
                titleText.setId(PadUtils.generateViewId());
                titleText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                RelativeLayout.LayoutParams layoutParams1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                layoutParams1.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                row.addView(titleText, layoutParams1);

                final TextView subStatus = new TextView(this);
                subStatus.setPadding(0, 2, 0, 0);
                subStatus.setId(PadUtils.generateViewId());

                // Known subscriptions show their period from locally held data; anything else is
                // checked remotely and its status line is filled in later.
                if(OwnedSubscriptions.isSubscribed(entry.getValue().getProductId())){
                    StringBuilder sb = new StringBuilder();
                    try{
                        JSONObject rs = OwnedSubscriptions.getOwnedSubInfo(entry.getValue().getProductId());
                        // Reads the nested "remote" object, and a missing key or wrong type throws
                        // JSONException into the catch below. On success the text reads "start
                        // date - expiry date" in the default locale's date format.
                        calendar.setTimeInMillis(rs.getJSONObject("remote").getLong("startTimeMillis"));
                        sb.append(SimpleDateFormat.getDateInstance().format(calendar.getTime()));
                        sb.append(" - ");
                        calendar.setTimeInMillis(rs.getJSONObject("remote").getLong("expiryTimeMillis"));
                        sb.append(SimpleDateFormat.getDateInstance().format(calendar.getTime()));
                    } catch (JSONException e){
                        e.printStackTrace();
                        // The builder is replaced so that a start date appended before the failure
                        // does not stay in front of the warning.
                        sb = new StringBuilder();
                        sb.append("\u26A0");
                        sb.append(" There was an error while parsing your subscription informations...");
                    }

                    subStatus.setText(sb.toString());
                } else {
                    // Placeholder shown until verifyPurchase reports back.
                    subStatus.setText(R.string.store_querying_informations);
                    // The callback can arrive after this method has returned. Both branches post
                    // through row, so the text is set on the UI thread whatever thread delivers
                    // the result, and a failure gets the same warning prefix that showErrors uses.
                    billingLifecycle.verifyPurchase(entry.getValue(), new PurchaseListener() {
                        @Override
                        public void onPurchaseFinished(IabResult result, PurchaseInfo info) {
                            if(result.isSuccess()){
                                row.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        subStatus.setText(result.getMessage());
                                    }
                                });
                            } else {
                                row.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        subStatus.setText("\u26A0" + " " + result.getMessage());
                                    }
                                });
                            }
                        }
                    });
                }
                RelativeLayout.LayoutParams layoutParams2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                layoutParams2.addRule(RelativeLayout.BELOW, titleText.getId());
                row.addView(subStatus, layoutParams2);

                // This check runs apart from the subscribed branch, so an expired purchase gets
                // the red notice under its status line in both cases.
                if(OwnedSubscriptions.isExpired(entry.getValue())){
                    TextView tView = new TextView(this);
                    tView.setTextColor(ContextCompat.getColor(this, android.R.color.holo_red_light));
                    tView.setText(R.string.store_subscription_expired);
                    tView.setPadding(2, 3, 2, 3);

                    RelativeLayout.LayoutParams layoutParams3 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                    layoutParams3.addRule(RelativeLayout.BELOW, subStatus.getId());
                    row.addView(tView, layoutParams3);
                }
            }
            // Each purchase adds two children to the list: its row and a 1 px separator.
            this.currentSubscriptionList.addView(row);

            // Add a line between items to add a better-looking list
            final View view = new View(this);
            view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    1));
            view.setPadding(30, 5, 30, 5);
            // TODO: do not hardcode a color after here
            view.setBackgroundColor(Color.LTGRAY);
            this.currentSubscriptionList.addView(view);
        }
    }

    /**
     * Shows a list of errors such that we know what was going wrong.
     * @param errors the errors to show
     */
    private void showErrors(List<String> errors){
        // Clearing before the size check means that an empty list removes every error shown
        // before.
        clearErrors();
        if(errors.size() > 0){
            for(String err : errors) {
                TextView tView = new TextView(this);
                tView.setTextColor(ContextCompat.getColor(this, android.R.color.holo_red_light));
                // Each message gets the same warning-sign prefix used for failed verifications.
                tView.setText("\u26A0" + " " + err);
                tView.setPadding(2, 3, 2, 3);
                this.errorList.addView(tView);
            }
        }
    }

    /**
     * In order to write the subscriptions on a list
     * @param data the data for this list
     */
    private void populateAvailableSubscriptions(BillingStore data){
        // Rebuilt from scratch on every state update, like the purchase list.
        subscriptionList.removeAllViews();
        // Only subscription SKUs are listed. The entry is final because the click listener below
        // reads it when the button is tapped.
        for (final Map.Entry<String, SkuInfo> entry : data.filterSkuDetails(BillingClient.SkuType.SUBS, true).entrySet()) {
            final RelativeLayout row = new RelativeLayout(this);
            row.setPadding(0,15, 0, 0);
            LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            row.setLayoutParams(linearLayoutParams);

            // Add a nice TextView
            final TextView titleText = new TextView(this);
            titleText.setText(entry.getValue().getTitle());
            // The id is read by the price's ALIGN_BASELINE rule.
            titleText.setId(PadUtils.generateViewId());
            titleText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            RelativeLayout.LayoutParams layoutParams1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            layoutParams1.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            row.addView(titleText, layoutParams1);

            final ImageButton buyButton = new ImageButton(this);
            buyButton.setImageResource(R.drawable.ic_shopping_cart_white_24dp);
            // The price and the description are placed LEFT_OF this id, so it must be set before
            // those rules call getId.
            buyButton.setId(PadUtils.generateViewId());
            buyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // SkuDetails comes from the entry captured for this row, so each button buys
                    // the subscription shown beside it.
                    BillingFlowParams billingFlowParam = BillingFlowParams.newBuilder()
                            .setSkuDetails(entry.getValue().getSkuDetails())
                            .build();
                    // Passing this activity gives the billing library the activity from which it
                    // starts its purchase screen.
                    billingLifecycle.launchBillingFlow(StoreActivity.this, billingFlowParam);

                }
            });
            RelativeLayout.LayoutParams layoutParams2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            layoutParams2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            layoutParams2.addRule(RelativeLayout.CENTER_VERTICAL);
            row.addView(buyButton, layoutParams2);

            // Add a nice Price
            final TextView price = new TextView(this);
            price.setText(entry.getValue().getPrice());
            price.setId(PadUtils.generateViewId());
            price.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            RelativeLayout.LayoutParams layoutParams3 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            // The price sits just left of the buy button and on the title's baseline, so the title
            // and the price read as one line.
            layoutParams3.addRule(RelativeLayout.LEFT_OF, buyButton.getId());
            layoutParams3.addRule(RelativeLayout.ALIGN_BASELINE, titleText.getId());
            price.setTextColor(ContextCompat.getColor(this, android.R.color.holo_green_light));
            price.setPadding(20, 0, 5, 0);
            row.addView(price, layoutParams3);

            // Add a nice description
            final TextView descriptiontext = new TextView(this);
            descriptiontext.setText(entry.getValue().getDescription());
            descriptiontext.setId(PadUtils.generateViewId());
            descriptiontext.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
            RelativeLayout.LayoutParams layoutParams4 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            // The description goes under the price and also stays left of the button, so long text
            // wraps before reaching it.
            layoutParams4.addRule(RelativeLayout.BELOW, price.getId());
            layoutParams4.addRule(RelativeLayout.LEFT_OF, buyButton.getId());
            descriptiontext.setPadding(10, 0, 0, 10);
            row.addView(descriptiontext, layoutParams4);

            this.subscriptionList.addView(row);

            // Add a line between items to add a better-looking list
            final View view = new View(this);
            view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    1));
            view.setPadding(30, 5, 30, 5);
            // TODO: do not hardcode a color after here
            view.setBackgroundColor(Color.LTGRAY);
            this.subscriptionList.addView(view);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_store);


        ActionBar actionBar = getSupportActionBar();
        // The up arrow enabled here arrives as android.R.id.home in onOptionsItemSelected, which
        // goes back.
        actionBar.setDisplayHomeAsUpEnabled(true);

        this.statusText = findViewById(R.id.store_rx_status_value);

        this.progressBar = findViewById(R.id.store_rx_status_progress);
        // A determinate bar with max 3: status progress values 0 to 3 go from empty to full, and
        // ProgressBar clamps larger values to 3.
        this.progressBar.setIndeterminate(false);
        this.progressBar.setMax(3);

        this.subscriptionList = findViewById(R.id.store_subscription_listing);
        this.currentSubscriptionList = findViewById(R.id.store_current_subscription_listing);

        this.errorList = findViewById(R.id.store_errors);

        // TODO: if the whole store is not functional, do tell the user instead of hiding the RX
        this.statusText.setVisibility(View.GONE);
        // Both views are still updated by the observer while they are hidden.
        this.progressBar.setVisibility(View.GONE);

        // Create a reference to the BillingClientLifecycle
        this.billingLifecycle = BillingClientLifecycle.getInstance(this.getApplication());

        // Attached before create() is called, with this activity as lifecycle owner, so the
        // observation is bound to this screen's lifecycle.
        this.billingLifecycle.billingState.observe(this, new Observer<SetupStatus>() {
            @Override
            public void onChanged(SetupStatus status) {
                PadUtils.logDebug("HEy :) " + status.getMessage());
                PadUtils.logDebug("HE2y :) " + status.getSettings().getSkuDetails().size());

                // Each update sets the progress and the message, rebuilds both lists from the same
                // BillingStore in the status, and replaces the errors with its entries.
                progressBar.setProgress(status.getProgress());
                statusText.setText(status.getMessage());
                populateAvailableSubscriptions(status.getSettings());
                populateCurrentSubscriptions(status.getSettings());
                showErrors(status.getEntries());
            }
        });

        this.billingLifecycle.create();



    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_store, menu);
        // Returning true makes the inflated menu show.
        return true;
    }

    @Override
    protected void onDestroy() {
        // Null only if onCreate did not reach the assignment.
        if(billingLifecycle != null){
            billingLifecycle.destroy();
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Each handled id returns true so the event goes no further; any other id falls through to
        // super.
        if(id == R.id.store_refresh){
            billingLifecycle.reconnect();
            return true;
        } else if (id == R.id.store_raz){
            // clear the purchases
            billingLifecycle.clearPurchaseCache();
            // The toast follows the cache clear at once; the lists on screen are not rebuilt here.
            Toast.makeText(this, R.string.store_refresh_1, Toast.LENGTH_SHORT).show();
            return true;
        } else if (id == android.R.id.home) {
            this.onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
