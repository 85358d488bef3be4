/*
 * Carries billing setup state: a message, a progress number, a growing list of text entries and a
 * settings store.
 */
package app.billing;

import com.lt.padhelper.billing.BillingStore;

import java.util.ArrayList;
import java.util.List;

public class SetupStatus {
    private String message;
    private int progress;
    private List<String> entries;
    private BillingStore settings;

    public SetupStatus() {
        this("In-App Billing setup will start soon...", 0, new ArrayList<String>(), new BillingStore());
    }

    public SetupStatus(String message, int progress, List<String> entries, BillingStore settings){
        this.message = message;
        this.progress = progress;
        // The entries list is copied, so later changes to the caller's list do not show here,
        // while getEntries hands out this internal list itself.
        this.entries = new ArrayList<>(entries);
        this.settings = settings;
    }

    public void addEntry(String entry){
        entries.add(entry);
    }

    public List<String> getEntries(){
        return entries;
    }

    public BillingStore getSettings() {
        return settings;
    }

    public int getProgress() {
        return progress;
    }

    public String getMessage(){
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
