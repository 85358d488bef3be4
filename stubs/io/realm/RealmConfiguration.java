// Stand-in for Realm's io.realm.RealmConfiguration: names the in-memory store (by the path the
// Realm file would have in the files directory Realm.init saw).
package io.realm;

import java.io.File;

public class RealmConfiguration {
    final String path;

    private RealmConfiguration(String path) {
        this.path = path;
    }

    public static class Builder {
        private String name = "default.realm";

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        public Builder deleteRealmIfMigrationNeeded() {
            return this;
        }

        public RealmConfiguration build() {
            if (Realm.filesDir == null) {
                throw new IllegalStateException("Call `Realm.init(Context)` before creating a RealmConfiguration");
            }
            return new RealmConfiguration(new File(Realm.filesDir, name).getAbsolutePath());
        }
    }
}
