/*
 * Pairs a billing response code with a readable message, and counts as success only when the code
 * equals the billing client's OK code.
 */
package app.billing;

import com.android.billingclient.api.BillingClient;

public class IabResult {
    int responseCode;
    String message;
    public IabResult(int response, String message) {
        this.responseCode = response;
        // A null or whitespace-only message is replaced by the code's description alone; any other
        // text is kept, with the description appended in parentheses.
        if (message == null || message.trim().length() == 0) {
            this.message = BillingResponses.describe(response);
        } else {
            this.message = message + " (response: " + BillingResponses.describe(response) + ")";
        }
    }
    public String getMessage() {
        return message;
    }
    public boolean isSuccess() {
        return responseCode == BillingClient.BillingResponseCode.OK;
    }
    @Override
    public String toString() {
            return "IabResult: " + getMessage();
    }
}
