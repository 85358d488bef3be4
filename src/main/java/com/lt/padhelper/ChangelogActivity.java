/*
 * Shows a changelog screen. On creation the activity sends a GET request through HttpRequestTask,
 * and the callback either renders the returned HTML in a WebView or shows an error code in a
 * status text. The WebViewClient hides the progress bar and status text and reveals the WebView
 * when the page finishes. It keeps clicked links inside the same WebView and hides the progress
 * bar on load errors. The up arrow in the action bar behaves like the back button.
 */
package com.lt.padhelper;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Pair;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;

import app.draw.HttpRequestTask;
import app.draw.PadUtils;
import app.draw.ResponseCallback;

public class ChangelogActivity extends AppCompatActivity{

    /**
     * Guards loadChangelog so that one instance sends at most one request; onCreate clears it just
     * before the first call.
     */
    private boolean changelogLoaded;

    /**
     * Callers start this screen through this intent, which carries no extras.
     */
    public static Intent createIntent(Context ctx){
        return new Intent(ctx, ChangelogActivity.class);
    }

    private void loadChangelog(){
        if(!changelogLoaded){
            String className = getClass().getName();

            final WebView webView = findViewById(R.id.changelog_webview);
            WebSettings settings = webView.getSettings();
            // JavaScript stays off, while zooming and the built-in zoom controls are on so the
            // fetched text can be enlarged.
            settings.setJavaScriptEnabled(false);
            settings.setBuiltInZoomControls(true);
            settings.setSupportZoom(true);
            webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
            final ProgressBar progressBar = findViewById(R.id.changelog_webview_progressbar);
            final TextView statusText = findViewById(R.id.changelog_webview_textview);

            webView.setWebViewClient(new WebViewClient() {
                // Fires for the HTML handed over in the request callback below, and swaps the
                // spinner and status text for the page.
                @Override
                public void onPageFinished(WebView view, String url) {
                    PadUtils.logDebug(className, "Finished loading URL: " + url);
                    progressBar.setVisibility(View.GONE);
                    statusText.setVisibility(View.GONE);
                    webView.setVisibility(View.VISIBLE);
                }

                // Loads the clicked link into this same WebView instead of handing it to another
                // app; the request-based overload below does the same on newer platform levels.
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    PadUtils.logDebug(className, "Processing webview url click... 1");
                    view.loadUrl(url);
                    return false;
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                    //Extract url itself from the request
                    PadUtils.logDebug(className, "Processing webview url click... 2");
                    view.loadUrl(request.getUrl().toString());
                    return false;
                }

                @Override
                public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                    PadUtils.logInfo("HF2", "", error);
                    progressBar.setVisibility(View.GONE);
                }
            });

            // The request carries no extra parameters; execute gets the URL built around
            // PadUtils.appendI18nSuffix for "changelog", followed by the method GET.
            new HttpRequestTask(new ArrayList<Pair<String, String>>(), new ResponseCallback(){
                @Override
                public void onResult(Pair<Integer, String> result){
                    // The callback receives a (status code, body) pair or null, and null is shown
                    // as code -1. Any code above 250 counts as a failure, so 200 renders the body
                    // while 404 hides the spinner and shows the formatted error_code string.
                    if(result != null){
                        if(result.first > 250){
                            progressBar.setVisibility(View.GONE);
                            statusText.setText(getString(R.string.error_code, result.first));
                        }else{
                            // The body goes in as HTML text with an empty base URL, so the WebView
                            // renders the already fetched page rather than requesting it again.
                            webView.loadDataWithBaseURL("", result.second, "text/html", "UTF-8", "");
                        }
                    }else{
                        progressBar.setVisibility(View.GONE);
                        statusText.setText(getString(R.string.error_code, -1));
                    }
                }

            }).execute("https://changelog.example/web/changelog/"+PadUtils.appendI18nSuffix("changelog", this) + ".html", "GET");
            // Set right after queuing the request, not on success, so a failed fetch is not
            // retried by this instance.
            changelogLoaded = true;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_changelog);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        changelogLoaded = false;
        loadChangelog();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The action bar up arrow arrives as android.R.id.home and is handled like the back
        // button.
        if(id == android.R.id.home){
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
