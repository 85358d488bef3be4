/*
 * Filters rapid clicks: a subclass or wrapped listener receives a click only when at least 500 ms
 * have passed since the previous click on this instance.
 */
package app.ui;

import android.view.View;

import app.draw.PadUtils;

/**
 * Ignores a click that follows the previous click within {@link #MINIMUM_INTERVAL}.
 */

public abstract class DebouncedClickListener implements View.OnClickListener  {

    private static final String TAG = DebouncedClickListener.class.getSimpleName();

    private static final long MINIMUM_INTERVAL = 500; /* mSec */
    private long lastClickTime;

    public static View.OnClickListener debounce(final View.OnClickListener listener) {
        return new DebouncedClickListener() {
            @Override
            public void onDebouncedClick(final View v) {
                listener.onClick(v);
            }
        };
    }

    public abstract void onDebouncedClick(final View v);

    @Override
    public final void onClick(final View v) {
        final long currentTime = System.currentTimeMillis();
        final long previousClickTime = lastClickTime;
        // The time is saved even for ignored clicks, so taps at 1000, 1300 and 1700 ms deliver
        // only the first, each gap being under 500 ms.
        lastClickTime = currentTime;
        if ((currentTime - previousClickTime) < MINIMUM_INTERVAL) {
            /* too quick */
            PadUtils.logDebug(TAG + " : onClick Clicked too quickly: ignored");
            return;
        }

        onDebouncedClick(v);
    }
}
