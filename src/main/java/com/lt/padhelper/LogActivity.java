/*
 * Shows the log entries stored in the default Realm as a newest-first list with a count banner,
 * and lets the user delete or upload them. onCreate binds the views and opens the Realm instance
 * that the list, clearLogs and sendLogs all share; onDestroy closes it. Uploading builds one
 * plain-text report from the entries not yet flagged and posts it through HttpRequestTask. On a
 * success response those entries are flagged, so a later upload skips them. Clearing deletes every
 * entry in one transaction and recreates the activity so the list and count are rebuilt.
 */
package com.lt.padhelper;

import android.app.Activity;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.Pair;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.draw.HttpRequestTask;
import app.draw.PadUtils;
import app.draw.ResponseCallback;
import app.log.LogAdapter;
import app.log.LogEntry;

import io.realm.Realm;
import io.realm.RealmQuery;
import io.realm.RealmResults;
import io.realm.Sort;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

public class LogActivity extends Activity {
    private LinearLayout logContainer;
    private Realm realm;
    private LogAdapter logAdapter;
    private RecyclerView recyclerView;

    /**
     * Adds a centred text banner to logContainer, choosing among three string resources: zero
     * gives the empty text, one the singular text, and anything above one the formatted count,
     * e.g. 7 fills n_log_entries with 7.
     */
    private void showLogCount(int logCount) {
        TextView logCountTV = new TextView(this);
        if (logCount == 0) {
            logCountTV.setText(R.string.no_logs);
        } else if (logCount > 1) {
            logCountTV.setText(getString(R.string.n_log_entries, logCount));
        } else {
            logCountTV.setText(R.string.one_log_entry);
        }
        logCountTV.setGravity(Gravity.CENTER);
        logCountTV.setPadding(10, 10, 10, 10);
        logCountTV.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f);
        logContainer.addView(logCountTV);
    }
    /**
     * Renders epoch milliseconds as day/month/year with 24-hour time, using a calendar in the
     * device's default locale; used for the report's send time and each entry header.
     */
    private String formatTimestamp(long timestamp) {
        final Calendar calendar = Calendar.getInstance(Locale.getDefault());
        calendar.setTimeInMillis(timestamp);
        return DateFormat.format("dd/MM/yyyy HH:mm:ss", calendar).toString();
    }
    private void bindButtons() {
        findViewById(R.id.log_sendLogs).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendLogs(view);
            }
        });
        findViewById(R.id.log_clearLogs).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clearLogs(view);
            }
        });
    }
    private void setupList() {
        // The banner count is taken once from this query, so it reflects the entries at creation
        // time; the adapter receives the same sorted results.
        RealmResults<LogEntry> queryResults = realm.where(LogEntry.class).sort("timestamp", Sort.DESCENDING).findAll();
        showLogCount(queryResults.size());
        logAdapter = new LogAdapter(queryResults);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(logAdapter);
        recyclerView.setHasFixedSize(true);
        recyclerView.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_log);
        logContainer = findViewById(R.id.logActivity_ll);
        recyclerView = findViewById(R.id.log_recycler_view);
        // Must be opened before setupList, which queries it; the instance is closed in onDestroy.
        realm = Realm.getDefaultInstance();
        setupList();
        bindButtons();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A close failure is only printed, so the activity still finishes being destroyed.
        try {
            realm.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void clearLogs(View v) {
        try {
            // Deletion runs inside one Realm transaction, so either all entries go or none do; an
            // exception from the transaction is shown in a toast with its message.
            realm.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(@NonNull Realm transactionRealm) {
                    RealmQuery<LogEntry> query = LogActivity.this.realm.where(LogEntry.class);
                    RealmResults<LogEntry> remainingLogs = query.findAll();
                    if (remainingLogs.size() < 1) {
                        Toast.makeText(getApplicationContext(), R.string.no_logs_to_clear, Toast.LENGTH_SHORT).show();
                    } else {
                        remainingLogs.deleteAllFromRealm();
                        Toast.makeText(getApplicationContext(), R.string.logs_cleared, Toast.LENGTH_SHORT).show();
                        // Recreating reruns onCreate, so the count banner, which nothing else
                        // updates, shows the new total.
                        recreate();
                    }
                }
            });
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), getString(R.string.delete_logs_error, e.getMessage()), Toast.LENGTH_SHORT).show();
        }
    }

    public void sendLogs(View v) {
        // Only entries not yet flagged are sent, newest first, so entries that a previous upload
        // already delivered are left out.
        RealmResults<LogEntry> queryResults = realm.where(LogEntry.class).equalTo("flagged", Boolean.FALSE).sort("timestamp", Sort.DESCENDING).findAll();
        if (queryResults.size() < 1) {
            Toast.makeText(getApplicationContext(), R.string.no_logs_to_send, Toast.LENGTH_SHORT).show();
        } else {
            StringBuilder sb = new StringBuilder();
            // Report header: the user id and the send time, then a line with the app build info.
            sb.append("***** Logs manually sent from user ").append(ScreenCapture.userId).append(" on ").append(formatTimestamp(System.currentTimeMillis())).append(" *****").append(System.getProperty("line.separator"));
            sb.append("***** APK info : ").append("1.28.0").append(" [").append(154).append("] *****").append(System.getProperty("line.separator"));
            // Any failure while reading device properties is replaced by a fixed note, so the
            // report is still sent.
            try {
                sb.append("OS Version: ").append(System.getProperty("os.version"))
                        .append(" (").append(android.os.Build.VERSION.INCREMENTAL).append(")").append(System.getProperty("line.separator")).
                        append("OS API Level: ").append(android.os.Build.VERSION.SDK_INT).append(System.getProperty("line.separator")).
                        append("Device: ").append(android.os.Build.DEVICE).append(System.getProperty("line.separator")).
                        append("Model (and Product): ").append(android.os.Build.MODEL).append(" (").append(android.os.Build.PRODUCT).append(")");
            } catch (Exception e) {
                sb.append("Failed to get device info...");
            }
            sb.append(System.getProperty("line.separator")).append(System.getProperty("line.separator"));
            for (LogEntry entry : queryResults) {
                sb.append(System.getProperty("line.separator"));
                // Each entry becomes a block: a timestamp rule, a "[level] tag : message" line,
                // then the exception message in parentheses and the stack trace, each added only
                // when not null.
                sb.append("-------------------------- ").append(formatTimestamp(entry.fetchTimestamp())).append(" --------------------------").append(System.getProperty("line.separator"));
                sb.append("[").append(entry.fetchLevel()).append("] ").append(entry.fetchTag()).append(" : ");
                if (entry.fetchMessage() != null) {
                    sb.append(entry.fetchMessage());
                }
                sb.append(System.getProperty("line.separator"));
                if (entry.fetchExceptionMessage() != null) {
                    sb.append("(").append(entry.fetchExceptionMessage()).append(")").append(System.getProperty("line.separator"));
                }
                if (entry.fetchStackTrace() != null) {
                    sb.append(entry.fetchStackTrace()).append(System.getProperty("line.separator"));
                }
            }
            sb.append(System.getProperty("line.separator")).append("*********************** EOF ***********************");
            // The whole report is sent as a single "log" parameter of a POST request.
            ArrayList<Pair<String, String>> vars = new ArrayList<>();
            vars.add(new Pair<>("log", sb.toString()));
            new HttpRequestTask(vars, new ResponseCallback() {
                @Override
                public void onResult(Pair<Integer, String> result) {
                    // A null result shows nothing and flags nothing, so those entries are offered
                    // again on the next send.
                    if (result != null) {
                        PadUtils.logDebug("Response code " + result.first);
                        // Any code other than 200, 201 and 202 is shown to the user with its
                        // number and leaves the entries unflagged.
                        if (result.first != 200 && result.first != 202 && result.first != 201) {
                            Toast.makeText(getApplicationContext(), getString(R.string.logs_uploaded_3, result.first), Toast.LENGTH_SHORT).show();
                        } else {
                            try {
                                // Each entry is flagged in its own transaction, so if one fails,
                                // the entries already flagged stay flagged and the error toast is
                                // shown.
                                for (LogEntry entry : queryResults) {
                                    realm.beginTransaction();
                                    entry.markFlagged(true);
                                    realm.commitTransaction();
                                }
                                Toast.makeText(getApplicationContext(), R.string.logs_uploaded_1, Toast.LENGTH_SHORT).show();
                            } catch (Exception e) {
                                Toast.makeText(getApplicationContext(), R.string.logs_uploaded_2, Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                }
            }).execute("https://logs.example/padhelper/upload_log", "POST");
        }
    }
}
