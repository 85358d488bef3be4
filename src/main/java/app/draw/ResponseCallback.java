/*
 * Receives a request's HTTP status, or 999 on failure, and body text.
 */
package app.draw;

import android.util.Pair;

public interface ResponseCallback {
    void onResult(Pair<Integer, String> result);
}
