// Stand-in for Realm's io.realm.Realm (its native library runs on Android devices only): an
// in-memory, thread-safe object store, one per configuration, shared by all its instances.
package io.realm;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import io.realm.annotations.PrimaryKey;

import java.io.Closeable;
import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.ReentrantLock;

public class Realm implements Closeable {
    static File filesDir;
    private static RealmConfiguration defaultConfiguration;
    private static final Map<String, Store> stores = new HashMap<>();

    final Store store;
    private Map<Class<?>, List<Object>> rollback;

    public interface Transaction {
        void execute(Realm realm);
    }

    /** The objects of one configuration; a write transaction holds its lock until it ends. */
    static class Store {
        final ReentrantLock writeLock = new ReentrantLock();
        final Map<Class<?>, List<Object>> tables = new HashMap<>();
        final List<Runnable> listeners = new CopyOnWriteArrayList<>();

        synchronized List<Object> rows(Class<?> clazz) {
            List<Object> table = tables.get(clazz);
            return table == null ? new ArrayList<>() : new ArrayList<>(table);
        }

        synchronized List<Object> table(Class<?> clazz) {
            List<Object> table = tables.get(clazz);
            if (table == null) {
                table = new ArrayList<>();
                tables.put(clazz, table);
            }
            return table;
        }

        synchronized Map<Class<?>, List<Object>> copy() {
            Map<Class<?>, List<Object>> copy = new HashMap<>();
            for (Map.Entry<Class<?>, List<Object>> e : tables.entrySet()) {
                copy.put(e.getKey(), new ArrayList<>(e.getValue()));
            }
            return copy;
        }
    }

    private Realm(Store store) {
        this.store = store;
    }

    public static synchronized void init(Context context) {
        filesDir = context.getApplicationContext().getFilesDir();
        defaultConfiguration = new RealmConfiguration.Builder().build();
    }

    public static synchronized void setDefaultConfiguration(RealmConfiguration configuration) {
        defaultConfiguration = configuration;
    }

    public static synchronized Realm getDefaultInstance() {
        if (defaultConfiguration == null) {
            throw new IllegalStateException("Call `Realm.init(Context)` before calling this method.");
        }
        Store store = stores.get(defaultConfiguration.path);
        if (store == null) {
            store = new Store();
            stores.put(defaultConfiguration.path, store);
        }
        // Each call gives a new Realm that any thread can use, while Realm throws when an instance
        // is used off the thread that opened it.
        return new Realm(store);
    }

    /** Runs the block in a write transaction; if it throws, the objects it added or removed are put back. */
    public void executeTransaction(Transaction transaction) {
        beginTransaction();
        try {
            transaction.execute(this);
            commitTransaction();
        } catch (Throwable e) {
            if (rollback != null) {
                synchronized (store) {
                    // Only which objects each table holds is put back, so fields set during the
                    // block on objects that stay keep their new values; Realm's cancel would undo
                    // those too.
                    store.tables.clear();
                    store.tables.putAll(rollback);
                }
                endTransaction();
            }
            throw e;
        }
    }

    public void beginTransaction() {
        if (rollback != null) {
            throw new IllegalStateException("The Realm is already in a write transaction");
        }
        store.writeLock.lock();
        rollback = store.copy();
    }

    public void commitTransaction() {
        checkInTransaction();
        endTransaction();
        Handler main = new Handler(Looper.getMainLooper());
        for (Runnable listener : store.listeners) {
            main.post(listener);
        }
    }

    private void endTransaction() {
        rollback = null;
        store.writeLock.unlock();
    }

    void checkInTransaction() {
        if (rollback == null) {
            throw new IllegalStateException("Changing Realm data can only be done from inside a transaction.");
        }
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        return new RealmQuery<>(this, clazz);
    }

    /** A new object whose @PrimaryKey field holds the given value, which must not be taken yet. */
    public <E extends RealmObject> E createObject(Class<E> clazz, Object primaryKeyValue) {
        checkInTransaction();
        Field key = null;
        for (Field f : clazz.getDeclaredFields()) {
            if (f.isAnnotationPresent(PrimaryKey.class)) {
                key = f;
            }
        }
        if (key == null) {
            throw new IllegalStateException(clazz.getSimpleName() + " has no primary key defined");
        }
        key.setAccessible(true);
        try {
            E object = clazz.getDeclaredConstructor().newInstance();
            key.set(object, primaryKeyValue);
            synchronized (store) {
                List<Object> table = store.table(clazz);
                for (Object row : table) {
                    if (Objects.equals(key.get(row), key.get(object))) {
                        throw new IllegalArgumentException("Primary key value already exists: " + primaryKeyValue);
                    }
                }
                table.add(object);
            }
            // Hands back the stored instance itself, so its fields can be set outside a
            // transaction, while Realm's managed objects throw when changed outside one.
            return object;
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Does nothing, so the instance stays usable after close, while Realm throws on use of a
     * closed instance.
     */
    @Override
    public void close() {
    }

    static Field field(Class<?> clazz, String fieldName) {
        try {
            Field f = clazz.getDeclaredField(fieldName);
            f.setAccessible(true);
            return f;
        } catch (NoSuchFieldException e) {
            throw new IllegalArgumentException("Invalid query: field '" + fieldName + "' not found in class '" + clazz.getSimpleName() + "'.");
        }
    }
}
