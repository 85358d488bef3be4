package app.billing;

/**
 * Texts for the response codes an IabResult carries: the Play Billing codes and the two codes of
 * the purchase verification server.
 */
public class BillingResponses {

    public static String describe(int code) {
        switch (code) {
            case -1: return "Service disconnected";
            case 0: return "OK";
            case 1: return "User canceled";
            case 2: return "Service unavailable";
            case 3: return "Billing unavailable";
            case 4: return "Item unavailable";
            case 5: return "Developer error";
            case 6: return "Error";
            case 7: return "Item already owned";
            case -1013: return "Purchase verification failed";
            case -1014: return "Purchase rejected by the server";
            default: return "Unknown (" + code + ")";
        }
    }
}
