/*
 * Writes log entries to the default Realm and prunes them. Every method opens its own Realm
 * instance, runs one synchronous write transaction, logs any exception to Logcat under the
 * RealmUtils tag instead of rethrowing, and closes the instance in finally so none is left open.
 * New entries are keyed by System.currentTimeMillis() and created unflagged.
 */
package app.log;

import android.util.Log;

import io.realm.Realm;
import io.realm.RealmResults;

public class RealmLogger {

    public static void cleanLogs() {

        final Realm realm = Realm.getDefaultInstance();

        try {

            // executeTransaction runs the block on this thread and commits before returning; if
            // the block throws, Realm cancels the transaction and rethrows.
            realm.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(Realm transactionRealm) {

                    // Counts every stored entry; the query runs inside the transaction so the
                    // count and the delete see the same data.
                    RealmResults<LogEntry> logs =
                            realm.where(LogEntry.class)
                                    .findAll();

                    // Pruning is all or nothing: at 1000 entries nothing is removed, while at 1001
                    // every entry, including the newest, is deleted.
                    if (logs.size() > 1000) {
                        logs.deleteAllFromRealm();
                    }
                }
            });

        } catch (Exception e) {
            Log.e("RealmUtils", "cleanLogs", e);
        } finally {
            realm.close();
        }
    }

    public static void logInfo(final String tag, final String message) {
        final Realm realm = Realm.getDefaultInstance();

        try {

            realm.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(Realm realm) {
                    // A second call within the same millisecond reuses the key, so createObject
                    // throws, Realm cancels the transaction and the catch below only logs it.
                    LogEntry entry = realm.createObject(LogEntry.class, System.currentTimeMillis());
                    entry.storeTag(tag);
                    entry.storeMessage(message);
                    // Informational messages are stored with the debug level, so the adapter shows
                    // them with the debug symbol.
                    entry.storeLevel(Log.DEBUG);
                    entry.markFlagged(false);
                }
            });

        } catch (Exception e) {
            Log.e("RealmUtils", "logWarn2", e);
        } finally {
            realm.close();
        }
    }

    public static void logError(final String tag, final String message) {
        final Realm realm = Realm.getDefaultInstance();

        try {

            realm.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(Realm realm) {
                    LogEntry entry = realm.createObject(LogEntry.class, System.currentTimeMillis());
                    entry.storeTag(tag);
                    entry.storeMessage(message);
                    entry.storeLevel(Log.ERROR);
                    entry.markFlagged(false);
                }
            });

        } catch (Exception e) {
            Log.e("RealmUtils", "logError2", e);
        } finally {
            realm.close();
        }
    }

    public static void logErrorWithThrowable(Throwable throwable, final String tag, final String message) {
        final Realm realm = Realm.getDefaultInstance();
        // A final copy lets the anonymous transaction capture the parameter.
        final Throwable throwableRef = throwable;

        try {

            realm.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(Realm realm) {
                    LogEntry entry = realm.createObject(LogEntry.class, System.currentTimeMillis());
                    entry.storeTag(tag);
                    entry.storeMessage(message);
                    entry.storeLevel(Log.ERROR);
                    entry.markFlagged(false);
                    // A null throwable throws here and the whole entry is rolled back; a null
                    // getMessage is stored as is, while recordThrowable still keeps the type and
                    // frames.
                    entry.storeExceptionMessage(throwableRef.getMessage());
                    entry.recordThrowable(throwableRef);
                }
            });

        } catch (Exception e) {
            Log.e("RealmUtils", "logError1", e);
        } finally {
            realm.close();
        }
    }

    public static void logWarning(final String tag, final String message) {
        final Realm realm = Realm.getDefaultInstance();

        try {

            realm.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(Realm realm) {
                    LogEntry entry = realm.createObject(LogEntry.class, System.currentTimeMillis());
                    entry.storeTag(tag);
                    entry.storeMessage(message);
                    // Warnings differ from errors only in this level, which picks the adapter's
                    // warning symbol.
                    entry.storeLevel(Log.WARN);
                    entry.markFlagged(false);
                }
            });

        } catch (Exception e) {
            Log.e("RealmUtils", "logWarn2", e);
        } finally {
            realm.close();
        }
    }

    public static void logWarningWithThrowable(Throwable throwable, final String tag, final String message) {
        final Realm realm = Realm.getDefaultInstance();
        final Throwable throwableRef = throwable;

        try {

            realm.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(Realm realm) {
                    LogEntry entry = realm.createObject(LogEntry.class, System.currentTimeMillis());
                    entry.storeTag(tag);
                    entry.storeMessage(message);
                    entry.storeLevel(Log.WARN);
                    entry.markFlagged(false);
                    // As in logErrorWithThrowable, the exception message and formatted stack trace
                    // are stored alongside the text.
                    entry.storeExceptionMessage(throwableRef.getMessage());
                    entry.recordThrowable(throwableRef);
                }
            });

        } catch (Exception e) {
            Log.e("RealmUtils", "logWarn1", e);
        } finally {
            realm.close();
        }
    }

}
