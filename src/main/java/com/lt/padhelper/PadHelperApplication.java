/*
 * Sets up process-wide state at app start: the default Realm configuration, the shared billing
 * settings, and the billing client, which onTerminate destroys.
 */
package com.lt.padhelper;

import android.app.Application;
import android.content.SharedPreferences;

import com.lt.padhelper.billing.BillingClientLifecycle;

import io.realm.Realm;
import io.realm.RealmConfiguration;

public class PadHelperApplication extends Application {
    /**
     * Null until onCreate runs initSettings; public and static, so any class can read it.
     */
    public static SharedPreferences settings;

    private void initSettings() {
        settings = getSharedPreferences("billingPadHelperSettings", MODE_PRIVATE);
    }

    private void initRealm() {
        Realm.init(this);
        // Any schema change that would need a migration deletes the stored database, including the
        // log entries, instead of migrating it.
        RealmConfiguration realmConfiguration = new RealmConfiguration.Builder().name("padhelper.realm").deleteRealmIfMigrationNeeded().build();
        Realm.setDefaultConfiguration(realmConfiguration);
    }

    private void setupUnused() {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        initRealm();
        initSettings();
        setupUnused();
        BillingClientLifecycle.getInstance(this).create();
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        BillingClientLifecycle.getInstance(this).destroy();
    }
}
