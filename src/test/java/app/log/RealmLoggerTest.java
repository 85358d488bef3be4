/*
 * Writes entries through RealmLogger and reads them back from the default Realm, sorted newest
 * first by timestamp, checking the tag, level and message stored. A null throwable must store
 * nothing.
 */
package app.log;

import static org.junit.Assert.assertEquals;

import io.realm.Realm;
import io.realm.RealmResults;
import io.realm.Sort;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RealmLoggerTest {

    private static RealmResults<LogEntry> logActivityQuery() {
        return Realm.getDefaultInstance().where(LogEntry.class).sort("timestamp", Sort.DESCENDING).findAll();
    }

    @Test
    public void entriesReadBackNewestFirst() throws Exception {
        RealmLogger.logInfo("First", "one");
        // The short sleep keeps the two timestamps apart, so the descending sort has a fixed
        // order.
        Thread.sleep(2);
        RealmLogger.logWarning("Second", "two");

        RealmResults<LogEntry> entries = logActivityQuery();
        assertEquals(2, entries.size());
        assertEquals("Second", entries.get(0).fetchTag());
        // A warning is stored as level 5.
        assertEquals(5, entries.get(0).fetchLevel());
        assertEquals("one", entries.get(1).fetchMessage());
    }

    @Test
    public void nullThrowableWritesNothing() {
        RealmLogger.logErrorWithThrowable(null, "Tag", "message");

        assertEquals(0, logActivityQuery().size());
    }
}
