/*
 * Shows stored log entries from a live Realm collection as RecyclerView rows. Each row is one
 * HTML-formatted block built in onBindViewHolder from the entry's level symbol, local timestamp,
 * tag, flag marker and message, with the private helpers supplying each piece. Row ids come from
 * entry timestamps.
 */
package app.log;

import android.text.Html;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lt.padhelper.R;

import io.realm.OrderedRealmCollection;
import io.realm.RealmRecyclerViewAdapter;

import java.util.Calendar;
import java.util.Locale;

public class LogAdapter extends RealmRecyclerViewAdapter<LogEntry, LogAdapter.LogViewHolder>  {

    public LogAdapter(OrderedRealmCollection<LogEntry> data) {
        // Passing true turns on auto-updates, so the adapter refreshes its rows itself when the
        // Realm collection changes.
        super(data, true);
    }

    class LogViewHolder extends RecyclerView.ViewHolder {

        TextView messageView;
        ImageButton actionButton;
        public LogEntry entry;

        LogViewHolder(View container) {
            super(container);
            messageView = container.findViewById(R.id.log_textview);
            actionButton = container.findViewById(R.id.log_imagebutton);
        }

    }

    /**
     * Renders epoch milliseconds in the device's default time zone as day/month/year with 24-hour
     * time.
     */
    private String formatTimestamp(long timestamp) {
        Calendar calendar = Calendar.getInstance(Locale.getDefault());
        calendar.setTimeInMillis(timestamp);

        return DateFormat.format("dd/MM/yyyy HH:mm:ss", calendar).toString();
    }

    /**
     * Any level other than error, warn or debug, such as Log.INFO, falls through to a question
     * mark.
     */
    private String levelIcon(int level) {
        if (level == Log.ERROR) {
            return "&#9760;";
        }
        if (level == Log.WARN) {
            return "&#9888;";
        }
        if (level == Log.DEBUG) {
            return "-";
        }
        return "?";
    }

    /**
     * Unflagged rows get three non-breaking spaces in place of the marker.
     */
    private String flagIcon(boolean flagged) {
        if (flagged) {
            return "&#9993;";
        }
        return "&nbsp;&nbsp;&nbsp;";
    }

    // returns the holder for a newly inflated log row
    @Override
    public LogViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row to itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.log_row, parent, false);
        return new LogViewHolder(view);
    }

    // Called by RecyclerView to display the data at the specified position.
    @Override
    public void onBindViewHolder(final LogViewHolder holder, int position) {
        LogEntry entry = getItem(position);
        holder.entry = entry;

        // A null item leaves the holder's previous text on screen.
        if (entry != null) {

            if (entry.fetchMessage() != null) {
                String message = entry.fetchMessage();
                // Long messages are cut to 200 characters: a 250-character message keeps its first
                // 197 and gains three dots.
                if (message.length() > 200) {
                    message = message.substring(0, 197) + "...";
                }
                holder.messageView.setText(Html.fromHtml(String.format("%s <i>%s</i> <b>%s</b><br/>%s&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;%s", levelIcon(entry.fetchLevel()), formatTimestamp(entry.fetchTimestamp()), entry.fetchTag(), flagIcon(entry.fetchFlagged()), message)));
            } else {
                // A null message renders the header line with an empty body.
                holder.messageView.setText(Html.fromHtml(String.format("%s <i>%s</i> <b>%s</b><br/>%s&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;%s", levelIcon(entry.fetchLevel()), formatTimestamp(entry.fetchTimestamp()), entry.fetchTag(), flagIcon(entry.fetchFlagged()), "")));
            }
        }
    }

    @Override
    public long getItemId(int index) {
        // Timestamps are the primary key, so each row gets a distinct id.
        LogEntry entry = getItem(index);
        return entry.fetchTimestamp();
    }

}
