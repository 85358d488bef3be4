/*
 * Checks how the home screen reacts to the answer of its status check. With the stub server's
 * default answer, the store button becomes enabled and the remote status stays hidden. With any
 * other body, the status shows and the button stays disabled. The stub server is reset after each
 * test.
 */
package com.lt.padhelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.Button;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubserver.MainLooper;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class HomeStoreStatusTest {

    @After
    public void resetServer() {
        // Runs after every test, whether it passed or failed. The second test changes the server's
        // answer.
        StubServer.reset();
    }

    @Test
    public void okEnablesTheStoreButton() throws Exception {
        ScreenCapture activity = Robolectric.buildActivity(ScreenCapture.class).setup().get();
        Button store = activity.findViewById(R.id.home_store_btn);

        // Advances the main looper until the button becomes enabled, so the answer has been
        // handled.
        MainLooper.idleUntil(store::isEnabled);

        assertTrue(store.isEnabled());
        assertEquals(View.GONE, activity.findViewById(R.id.home_remote_status).getVisibility());
    }

    @Test
    public void anyOtherAnswerShowsTheRemoteStatus() throws Exception {
        // Set before the activity is built, so the status request made during setup already gets
        // this body.
        StubServer.answer("status.example/chk", 200, "Maintenance");
        ScreenCapture activity = Robolectric.buildActivity(ScreenCapture.class).setup().get();
        View remoteStatus = activity.findViewById(R.id.home_remote_status);

        MainLooper.idleUntil(() -> remoteStatus.getVisibility() == View.VISIBLE);

        assertEquals(View.VISIBLE, remoteStatus.getVisibility());
        // A body other than the expected one must also leave the store button disabled.
        assertFalse(activity.findViewById(R.id.home_store_btn).isEnabled());
    }
}
