/*
 * Takes LogActivity through its whole cycle with two entries written by RealmLogger. It checks the
 * listing and the header count, then an upload to the stub log server that marks every entry as
 * sent. It then checks the refusal of a second send and the clearing of the store. The test
 * queries the default Realm directly to check the flagged and remaining entries.
 */
package com.lt.padhelper;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.log.LogEntry;
import app.log.RealmLogger;

import io.realm.Realm;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import stubserver.MainLooper;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class LogActivityTest {

    @Test
    public void listsSendsAndClearsTheLoggedEntries() throws Exception {
        RealmLogger.logInfo("LogTest", "first entry");
        // Writes the second entry at least 2 ms after the first.
        Thread.sleep(2);
        RealmLogger.logError("LogTest", "second entry");

        ActivityController<LogActivity> controller = Robolectric.buildActivity(LogActivity.class).setup();
        LogActivity activity = controller.get();
        ViewGroup container = activity.findViewById(R.id.logActivity_ll);
        // The header must be the count string formatted with 2.
        assertTrue(hasText(container, activity.getString(R.string.n_log_entries, 2)));
        RecyclerView list = activity.findViewById(R.id.log_recycler_view);
        assertEquals(2, list.getAdapter().getItemCount());

        // Sending posts the report to the log server and marks the entries sent.
        List<String> received = StubServer.logs();
        // Recorded so that the count below measures only the upload triggered by this click.
        int before = received.size();
        activity.findViewById(R.id.log_sendLogs).performClick();
        MainLooper.idleUntil(() -> activity.getString(R.string.logs_uploaded_1).equals(ShadowToast.getTextOfLatestToast()));
        // If a different toast is the latest, the check fails with the message "no upload".
        assertEquals("no upload", activity.getString(R.string.logs_uploaded_1), ShadowToast.getTextOfLatestToast());
        assertEquals(before + 1, received.size());
        // Both entries must arrive in the single report at index before.
        assertTrue(received.get(before).contains("first entry") && received.get(before).contains("second entry"));
        Realm realm = Realm.getDefaultInstance();
        // No entry is left with flagged false, so the upload marked every entry.
        assertEquals(0, realm.where(LogEntry.class).equalTo("flagged", Boolean.FALSE).findAll().size());

        // Nothing is left to send.
        activity.findViewById(R.id.log_sendLogs).performClick();
        // Checked without idling, so this toast is shown during the click itself.
        assertEquals(activity.getString(R.string.no_logs_to_send), ShadowToast.getTextOfLatestToast());

        activity.findViewById(R.id.log_clearLogs).performClick();
        // The clear result is only visible after the main looper has run the posted work.
        shadowOf(getMainLooper()).idle();
        assertEquals(activity.getString(R.string.logs_cleared), ShadowToast.getTextOfLatestToast());
        assertEquals(0, realm.where(LogEntry.class).findAll().size());
        // Checks the activity's current container for the empty-log text.
        assertTrue(hasText(controller.get().findViewById(R.id.logActivity_ll), activity.getString(R.string.no_logs)));
        controller.destroy();
    }

    /**
     * Scans only direct children, not nested groups. contentEquals compares the CharSequence,
     * including styled text, without converting it first.
     */
    private static boolean hasText(ViewGroup group, String text) {
        for (int i = 0; i < group.getChildCount(); i++) {
            if (group.getChildAt(i) instanceof TextView && text.contentEquals(((TextView) group.getChildAt(i)).getText())) {
                return true;
            }
        }
        return false;
    }
}
