// Stand-in for Realm's io.realm.RealmResults: the objects a query found; the auto-updating
// adapter re-reads them after each commit.
package io.realm;

import java.util.AbstractList;
import java.util.List;

public class RealmResults<E extends RealmObject> extends AbstractList<E> implements OrderedRealmCollection<E> {
    final RealmQuery<E> query;
    private volatile List<E> rows;

    RealmResults(RealmQuery<E> query) {
        this.query = query;
        this.rows = query.run();
    }

    void reload() {
        rows = query.run();
    }

    @Override
    public E get(int location) {
        return rows.get(location);
    }

    @Override
    public int size() {
        return rows.size();
    }

    public boolean deleteAllFromRealm() {
        Realm realm = query.realm;
        realm.checkInTransaction();
        if (rows.isEmpty()) {
            return false;
        }
        synchronized (realm.store) {
            for (E row : rows) {
                // Deleted objects stay readable here, while Realm invalidates them so that later
                // access throws.
                realm.store.table(row.getClass()).remove(row);
            }
        }
        reload();
        return true;
    }
}
