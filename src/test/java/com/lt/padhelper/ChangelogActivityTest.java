/*
 * Opens ChangelogActivity against the stub server. In the normal case the fetched page must reach
 * the WebView through loadDataWithBaseURL. When the stub answers 503, the text view must show the
 * error_code string filled with that code. The server is reset after each test, so an injected
 * answer does not leak into other tests.
 */
package com.lt.padhelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.draw.PadUtils;
import stubserver.MainLooper;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ChangelogActivityTest {

    @After
    public void resetServer() {
        StubServer.reset();
    }

    @Test
    public void showsTheChangelogPage() throws Exception {
        ChangelogActivity activity = Robolectric.buildActivity(ChangelogActivity.class).setup().get();
        WebView page = activity.findViewById(R.id.changelog_webview);

        // The page arrives asynchronously, so the looper is pumped until the WebView has been
        // given data.
        MainLooper.idleUntil(() -> shadowOf(page).getLastLoadDataWithBaseURL() != null);

        assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("<h3>Changelog</h3>"));
    }

    @Test
    public void showsTheErrorCodeOfAFailedFetch() throws Exception {
        // The page name carries the locale suffix, so the stubbed answer matches the file
        // requested under the test's locale; without it the stubbed error would never be served.
        String page = PadUtils.appendI18nSuffix("changelog", RuntimeEnvironment.getApplication()) + ".html";
        StubServer.answer("changelog.example/web/changelog/" + page, 503, "Service Unavailable");
        ChangelogActivity activity = Robolectric.buildActivity(ChangelogActivity.class).setup().get();
        TextView text = activity.findViewById(R.id.changelog_webview_textview);
        String expected = activity.getString(R.string.error_code, 503);

        // getText returns a CharSequence, so contentEquals compares it with the expected String by
        // content.
        MainLooper.idleUntil(() -> expected.contentEquals(text.getText()));

        assertEquals(expected, text.getText().toString());
    }
}
