/*
 * Checks the home screen's two panels: the news WebView, filled from a fetched page, and the tips
 * text. The two buttons switch which of the two panels is visible, and only one is visible at a
 * time.
 */
package com.lt.padhelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubserver.MainLooper;

@RunWith(RobolectricTestRunner.class)
public class HomeNewsAndTipsTest {

    @Test
    public void newsShowsTheFetchedPageAndTipsTakeItsPlace() throws Exception {
        ScreenCapture activity = Robolectric.buildActivity(ScreenCapture.class).setup().get();
        WebView news = activity.findViewById(R.id.home_webview);
        View newsPanel = activity.findViewById(R.id.home_webview_main_layout);
        View tipsPanel = activity.findViewById(R.id.home_tips_main_layout);

        // The shadow records the last loadDataWithBaseURL call, so a non-null value means the
        // fetched page has been handed to the WebView.
        MainLooper.idleUntil(() -> shadowOf(news).getLastLoadDataWithBaseURL() != null);
        assertTrue(shadowOf(news).getLastLoadDataWithBaseURL().data.contains("<h3>News</h3>"));
        assertEquals(View.VISIBLE, newsPanel.getVisibility());

        activity.findViewById(R.id.home_tips_btn).performClick();
        String tips = ((TextView) activity.findViewById(R.id.home_tips_content)).getText().toString();
        // The -1 limit keeps trailing empty pieces, so the piece count minus one always equals the
        // number of bullets. For example, "a•b•" splits into three pieces, which means two
        // bullets.
        assertEquals(4, tips.split("\u2022", -1).length - 1);
        assertEquals(View.VISIBLE, tipsPanel.getVisibility());
        assertEquals(View.GONE, newsPanel.getVisibility());

        // Switching back restores the news panel and hides the tips.
        activity.findViewById(R.id.home_webview_btn).performClick();
        assertEquals(View.VISIBLE, newsPanel.getVisibility());
        assertEquals(View.GONE, tipsPanel.getVisibility());
    }
}
