/*
 * Opens the store activity against the billing client in stubs, which has no purchases until a
 * test adds one, and checks the listed subscriptions, the owned ones and the error panel. The
 * Before step clears BillingClientLifecycle's singleton, and the After step clears added
 * purchases, so each test starts with a fresh lifecycle and owns nothing. Billing callbacks are
 * posted to the main looper, so waitFor idles it until the layouts reach the expected state. Menu
 * items are driven through a MenuBuilder so refresh and the cache reset can be triggered without
 * an action bar.
 */
package com.lt.padhelper;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;

import app.billing.BillingResponses;
import app.billing.OwnedSubscriptions;
import app.billing.PurchaseInfo;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.lt.padhelper.billing.BillingClientLifecycle;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import stubserver.MainLooper;

@RunWith(RobolectricTestRunner.class)
public class StoreActivityTest {
    private static final String SKU = "com.lt.padhelper.subscriptions.monthly.256.1";

    @Before
    public void freshBillingLifecycle() throws Exception {
        // A new process starts without the singleton; Robolectric keeps it from earlier tests,
        // with LiveData posts it dropped when it reset the looper.
        Field instance = BillingClientLifecycle.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // Passing null as the target sets the static field.
        instance.set(null, null);
    }

    @After
    public void tearDown() {
        // Added purchases live in a static list, so without this step they would leak into later
        // tests.
        BillingClient.clearPurchasesForTest();
    }

    @Test
    public void listsSubscriptionsAndOwnsOnlyWhatTheTestAdds() throws Exception {
        // As set by the launcher, which opens the store.
        ScreenCapture.clientId = "test-client";
        ActivityController<StoreActivity> controller = Robolectric.buildActivity(StoreActivity.class).setup();
        StoreActivity activity = controller.get();
        LinearLayout available = activity.findViewById(R.id.store_subscription_listing);
        LinearLayout owned = activity.findViewById(R.id.store_current_subscription_listing);
        LinearLayout errors = activity.findViewById(R.id.store_errors);
        // Setup and the SKU query answer through posted callbacks, so the rows appear only after
        // the looper has been idled.
        waitFor(() -> available.getChildCount() == 6);
        // Three subscription rows, each followed by its divider; nothing owned.
        assertTrue(texts(available).contains(SKU));
        assertEquals(0, owned.getChildCount());

        // Buying ends without a purchase.
        findButton((ViewGroup) available.getChildAt(0)).performClick();
        // The cancelled result is posted, so idling delivers it before checking that nothing
        // became owned.
        shadowOf(getMainLooper()).idle();
        assertEquals(0, owned.getChildCount());

        // A bare MenuBuilder lets the activity inflate its menu so that items can be selected by
        // id.
        Menu menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onOptionsItemSelected(menu.findItem(R.id.store_refresh));
        waitFor(() -> available.getChildCount() == 6);
        assertEquals(0, owned.getChildCount());

        // Only the test's own purchase gives an owned row; the verification server refuses it.
        BillingClient.addPurchaseForTest(new Purchase("{\"productId\":\"" + SKU
                + "\",\"purchaseToken\":\"token-1\",\"purchaseTime\":1000,\"acknowledged\":false}", "signature"));
        // Refreshing queries purchases again, and this time the test's purchase is returned.
        activity.onOptionsItemSelected(menu.findItem(R.id.store_refresh));
        // The expected error is whatever text BillingResponses gives for -1014.
        String rejected = BillingResponses.describe(-1014);
        // The owned layout holds one row plus its divider, and both this and the error must be
        // present before checking.
        waitFor(() -> owned.getChildCount() == 2 && texts(errors).contains(rejected));
        assertTrue(texts(owned).contains(SKU));
        // The purchase is listed as owned but not counted as subscribed, because verification
        // refused it.
        assertFalse(OwnedSubscriptions.isSubscribed(SKU));

        // Clearing the purchase cache forgets a cached subscription.
        OwnedSubscriptions.saveOwnedSubInfo(SKU, new PurchaseInfo("subs", "{\"productId\":\"" + SKU
                + "\",\"purchaseToken\":\"token-1\"}", "signature", null), "{}");
        // Resetting the cache must drop the entry just saved, and it shows the refresh toast.
        activity.onOptionsItemSelected(menu.findItem(R.id.store_raz));
        assertFalse(OwnedSubscriptions.isSubscribed(SKU));
        assertEquals(activity.getString(R.string.store_refresh_1), ShadowToast.getTextOfLatestToast());
        // Destroying the activity lets the lifecycle release its billing client.
        controller.destroy();
    }

    /**
     * The first ImageButton in the row is taken as the buy button.
     */
    private static ImageButton findButton(ViewGroup row) {
        for (int i = 0; i < row.getChildCount(); i++) {
            if (row.getChildAt(i) instanceof ImageButton) {
                return (ImageButton) row.getChildAt(i);
            }
        }
        throw new AssertionError("no buy button");
    }

    /**
     * Collects every TextView's text in child order, depth first, one line each, so contains can
     * search a whole layout.
     */
    private static String texts(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText() + "\n";
        }
        StringBuilder sb = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                sb.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return sb.toString();
    }

    /**
     * idleUntil gives up after 200 rounds of 50 ms each, so this assertion is what turns a timeout
     * into a failure.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        MainLooper.idleUntil(condition);
        assertTrue("timed out", condition.getAsBoolean());
    }
}
