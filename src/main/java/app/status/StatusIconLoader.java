/*
 * Checks connectivity off the UI thread and shows the results as four status icons and a progress
 * bar. onPreExecute resets the bar to 0 and the icons to the invisible marker, doInBackground runs
 * four checks in turn while posting progress to the bar, and onPostExecute sets each icon to
 * online or busy from the result array. Context and views are held only weakly, so the task does
 * not keep them alive, and each access checks for a cleared reference.
 */
package app.status;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.core.content.ContextCompat;

import java.lang.ref.WeakReference;

import app.draw.ProgressCallback;
import app.draw.PadUtils;

public class StatusIconLoader extends AsyncTask<String, Void, Boolean[]> {

    private WeakReference<Context> contextRef;
    /**
     * Icon N shows result N-1 of the array built in doInBackground: network, gateway ping, first
     * host, second host.
     */
    private WeakReference<ImageView> statusIcon1;
    private WeakReference<ImageView> statusIcon2;
    private WeakReference<ImageView> statusIcon3;
    private WeakReference<ImageView> statusIcon4;
    private WeakReference<ProgressBar> progressBarRef;

    public StatusIconLoader(Context ctx, ProgressBar progressBar, ImageView statusIcon1, ImageView statusIcon2, ImageView statusIcon3, ImageView statusIcon4) {
        this.contextRef = new WeakReference<>(ctx);
        this.statusIcon1 = new WeakReference<>(statusIcon1);
        this.statusIcon2 = new WeakReference<>(statusIcon2);
        this.statusIcon3 = new WeakReference<>(statusIcon3);
        this.statusIcon4 = new WeakReference<>(statusIcon4);
        this.progressBarRef = new WeakReference<>(progressBar);
    }

    @Override
    protected Boolean[] doInBackground(String... params) {
        // Runs on a worker thread, so the bar is only touched through post, which queues the
        // update on the view's UI thread.
        boolean pdhAvailable = PadUtils.isHostReachable(contextRef.get(), "primary.status-host.example");
        if (progressBarRef.get() != null) {
            progressBarRef.get().post(new Runnable() {
                @Override
                public void run() {
                    // Checked again inside the runnable because the view may be collected between
                    // posting and running.
                    if (progressBarRef.get() != null)
                        progressBarRef.get().setProgress(1);
                }
            });
        }
        boolean pdhEngineAvailable = PadUtils.isHostReachable(contextRef.get(), "engine.status-host.example");
        if (progressBarRef.get() != null) {
            progressBarRef.get().post(new Runnable() {
                @Override
                public void run() {
                    if (progressBarRef.get() != null)
                        progressBarRef.get().setProgress(2);
                }
            });
        }
        // Five tries; each reported progress is shifted by 3 to follow the two host steps, e.g. a
        // report of 2 shows as 5, and the network step after it sets 9.
        boolean gatewayAvailable = PadUtils.pingWithRetries(5, new ProgressCallback() {
            @Override
            public void onProgress(final int progress) {
                if (progressBarRef.get() != null) {
                    progressBarRef.get().post(new Runnable() {
                        @Override
                        public void run() {
                            if (progressBarRef.get() != null)
                                progressBarRef.get().setProgress(progress + 2 + 1);
                        }
                    });
                }
            }
        });
        boolean isConnected = PadUtils.isNetworkConnected(contextRef.get());
        if (progressBarRef.get() != null) {
            progressBarRef.get().post(new Runnable() {
                @Override
                public void run() {
                    if (progressBarRef.get() != null)
                        progressBarRef.get().setProgress(9);
                }
            });
        }
        // onPostExecute maps index 0 to icon 1 through index 3 to icon 4, so the icons show
        // network, gateway, first host and second host, not the order the checks ran.
        return new Boolean[]{isConnected,
                gatewayAvailable,
                pdhAvailable,
                pdhEngineAvailable
        };
    }

    @Override
    protected void onPostExecute(Boolean[] conns) {
        super.onPostExecute(conns);
        try {
            // Each else pairs with the inner test on conns, so a cleared icon is skipped rather
            // than switched; true shows the online marker and false the busy one.
            if (statusIcon1.get() != null)
                if (conns[0])
                    statusIcon1.get().setImageDrawable(ContextCompat.getDrawable(contextRef.get(), android.R.drawable.presence_online));
                else
                    statusIcon1.get().setImageDrawable(ContextCompat.getDrawable(contextRef.get(), android.R.drawable.presence_busy));
            if (statusIcon2.get() != null)
                if (conns[1])
                    statusIcon2.get().setImageDrawable(ContextCompat.getDrawable(contextRef.get(), android.R.drawable.presence_online));
                else
                    statusIcon2.get().setImageDrawable(ContextCompat.getDrawable(contextRef.get(), android.R.drawable.presence_busy));
            if (statusIcon3.get() != null)
                if (conns[2])
                    statusIcon3.get().setImageDrawable(ContextCompat.getDrawable(contextRef.get(), android.R.drawable.presence_online));
                else
                    statusIcon3.get().setImageDrawable(ContextCompat.getDrawable(contextRef.get(), android.R.drawable.presence_busy));
            if (statusIcon4.get() != null)
                if (conns[3])
                    statusIcon4.get().setImageDrawable(ContextCompat.getDrawable(contextRef.get(), android.R.drawable.presence_online));
                else
                    statusIcon4.get().setImageDrawable(ContextCompat.getDrawable(contextRef.get(), android.R.drawable.presence_busy));
        } catch (Exception e) {
            // Any failure while setting icons, such as a cleared context, is logged, and icons
            // after the failing one keep the invisible marker from onPreExecute.
            e.printStackTrace();
            PadUtils.logException("RT1", "", e);
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // Runs on the UI thread before the background work, so views are set directly here.
        if (progressBarRef.get() != null)
            progressBarRef.get().setProgress(0);
        if (statusIcon1.get() != null)
            statusIcon1.get().setImageDrawable(ContextCompat.getDrawable(contextRef.get(), android.R.drawable.presence_invisible));
        if (statusIcon2.get() != null)
            statusIcon2.get().setImageDrawable(ContextCompat.getDrawable(contextRef.get(), android.R.drawable.presence_invisible));
        if (statusIcon3.get() != null)
            statusIcon3.get().setImageDrawable(ContextCompat.getDrawable(contextRef.get(), android.R.drawable.presence_invisible));
        if (statusIcon4.get() != null)
            statusIcon4.get().setImageDrawable(ContextCompat.getDrawable(contextRef.get(), android.R.drawable.presence_invisible));
    }
}
