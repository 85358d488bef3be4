/*
 * Holds one persisted log record as a Realm object keyed by its creation time in milliseconds. The
 * store, mark and fetch methods only forward to the plain getters and setters, while
 * recordThrowable turns a throwable into stored text. RealmLogger writes entries through these
 * methods and the adapter reads them.
 */
package app.log;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import java.io.PrintWriter;
import java.io.StringWriter;

public class LogEntry extends RealmObject {

    /*
     * Realm entry.
     *
     * Create an object with: [Realm].createObject(LogEntry.class, timestamp)
     */

    private String exceptionMessage;

    private String tag;

    private String message;

    private boolean flagged;

    private String stackTrace;

    /**
     * Because the timestamp is the key, creating a second entry with the same millisecond value
     * makes createObject throw.
     */
    @PrimaryKey
    private long timestamp;

    private int level;

    /**
     * Realm needs this public no-argument constructor to build instances.
     */
    public LogEntry() {}

    public void markFlagged(boolean flagged) {
        setFlagged(flagged);
    }

    public void recordThrowable(Throwable e) {
        // Prints the full stack trace, including causes, into an in-memory buffer that starts at
        // 256 characters and grows as needed.
        StringWriter sw = new StringWriter(256);
        PrintWriter pw = new PrintWriter(sw, false);
        e.printStackTrace(pw);
        // Flushing before toString makes sure all buffered output is in the string.
        pw.flush();
        setStackTrace(sw.toString());
        pw.close();
    }

    public void storeLevel(int level) {
        setLevel(level);
    }

    public String fetchExceptionMessage() {
        return getExceptionMessage();
    }

    public String fetchTag() {
        return getTag();
    }

    public String fetchMessage() {
        return getMessage();
    }

    public String fetchStackTrace() {
        return getStackTrace();
    }

    public long fetchTimestamp() {
        return getTimestamp();
    }

    public int fetchLevel() {
        return getLevel();
    }

    public boolean fetchFlagged() {
        return isFlagged();
    }

    /**
     * On a managed entry these accessors are where Realm reads and writes the stored fields, and
     * the setters must run inside a write transaction.
     */
    public String getExceptionMessage() {
        return this.exceptionMessage;
    }

    public String getTag() {
        return this.tag;
    }

    public String getMessage() {
        return this.message;
    }

    public boolean isFlagged() {
        return this.flagged;
    }

    public String getStackTrace() {
        return this.stackTrace;
    }

    public long getTimestamp() {
        return this.timestamp;
    }

    public int getLevel() {
        return this.level;
    }

    public void setExceptionMessage(String exceptionMessage) {
        this.exceptionMessage = exceptionMessage;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setFlagged(boolean flagged) {
        this.flagged = flagged;
    }

    public void setStackTrace(String stackTrace) {
        this.stackTrace = stackTrace;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public void storeExceptionMessage(String exceptionMessage) {
        setExceptionMessage(exceptionMessage);
    }

    public void storeTag(String tag) {
        setTag(tag);
    }

    public void storeMessage(String message) {
        setMessage(message);
    }
}
