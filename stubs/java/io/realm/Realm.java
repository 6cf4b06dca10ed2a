// Stand-in for Realm (io.realm), written for this project: in-memory replacement.
// One instance per thread and configuration (counted opens, like Realm's cache); all instances of a
// configuration share one RealmStore. A write transaction holds the store's write lock, so writes from
// several threads run one after another. cancelTransaction ends a write without undoing it.
package io.realm;

import android.content.Context;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

public class Realm implements Closeable {

    private static final ThreadLocal<Map<String, Realm>> INSTANCES = ThreadLocal.withInitial(HashMap::new);
    private static RealmConfiguration defaultConfiguration;

    public interface Transaction {
        void execute(Realm realm);
    }

    final RealmStore store;
    private final RealmConfiguration configuration;
    private int openCount;
    private boolean inTransaction;

    private Realm(RealmConfiguration configuration) {
        this.configuration = configuration;
        this.store = RealmStore.forName(configuration.getRealmFileName());
    }

    private static Context initialisedFor;

    public static synchronized void init(Context context) {
        // Another application has its own files folder, so its Realm files start empty, as on disk.
        Context application = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (initialisedFor != null && initialisedFor != application) {
            RealmStore.clearAll();
        }
        initialisedFor = application;
        if (defaultConfiguration == null) {
            defaultConfiguration = new RealmConfiguration.Builder().build();
        }
    }

    public static synchronized void setDefaultConfiguration(RealmConfiguration configuration) {
        defaultConfiguration = configuration;
    }

    public static Realm getDefaultInstance() {
        if (defaultConfiguration == null) {
            throw new IllegalStateException("Call `Realm.init(Context)` before calling this method.");
        }
        return getInstance(defaultConfiguration);
    }

    public static Realm getInstance(RealmConfiguration configuration) {
        Map<String, Realm> instances = INSTANCES.get();
        // Instances are looked up by file name alone, so a second configuration with the same name
        // gets the cached instance with the first configuration, where Realm throws
        // IllegalArgumentException for differing configurations on one file.
        Realm realm = instances.get(configuration.getRealmFileName());
        if (realm == null) {
            realm = new Realm(configuration);
            instances.put(configuration.getRealmFileName(), realm);
        }
        realm.openCount++;
        return realm;
    }

    /** Drops every stored object of the configuration. */
    public static boolean deleteRealm(RealmConfiguration configuration) {
        // Clears the store even while instances of it are open, where Realm throws
        // IllegalStateException.
        RealmStore.forName(configuration.getRealmFileName()).clear();
        return true;
    }

    public RealmConfiguration getConfiguration() {
        return configuration;
    }

    @Override
    public void close() {
        if (openCount == 0) {
            return;
        }
        if (--openCount == 0) {
            if (inTransaction) {
                cancelTransaction();
            }
            store.removeListenersOf(this);
            INSTANCES.get().remove(configuration.getRealmFileName(), this);
        }
    }

    public boolean isClosed() {
        return openCount == 0;
    }

    private void checkOpen() {
        // Only closure is checked, so any thread may use an instance here, while Realm throws
        // IllegalStateException on access from a thread other than the one that opened it.
        if (isClosed()) {
            throw new IllegalStateException("This Realm instance has already been closed, making it unusable.");
        }
    }

    public <E extends RealmModel> RealmQuery<E> where(Class<E> clazz) {
        checkOpen();
        return new RealmQuery<>(this, store, clazz, () -> store.rows(clazz));
    }

    // transactions

    public void beginTransaction() {
        checkOpen();
        if (inTransaction) {
            throw new IllegalStateException("The Realm is already in a write transaction.");
        }
        store.writeLock.lock();
        inTransaction = true;
    }

    public void commitTransaction() {
        if (inTransaction) {
            store.adoptLinks();
        }
        endTransaction();
        store.notifyListeners();
    }

    public void cancelTransaction() {
        endTransaction();
    }

    private void endTransaction() {
        if (!inTransaction) {
            throw new IllegalStateException("Changing Realm data can only be done from inside a transaction.");
        }
        inTransaction = false;
        store.touch();
        store.writeLock.unlock();
    }

    public boolean isInTransaction() {
        return inTransaction;
    }

    public void executeTransaction(Transaction transaction) {
        beginTransaction();
        try {
            transaction.execute(this);
            commitTransaction();
        } catch (Throwable e) {
            if (isInTransaction()) {
                cancelTransaction();
            }
            throw e;
        }
    }

    // writes

    public <E extends RealmModel> E createObject(Class<E> clazz, Object primaryKeyValue) {
        return store.createObject(clazz, primaryKeyValue);
    }

    public <E extends RealmModel> E copyToRealmOrUpdate(E object) {
        return store.copyToRealm(object, true, new IdentityHashMap<>());
    }

    public <E extends RealmModel> List<E> copyToRealmOrUpdate(Iterable<E> objects) {
        Map<Object, Object> done = new IdentityHashMap<>();
        List<E> managed = new ArrayList<>();
        for (E object : objects) {
            managed.add(store.copyToRealm(object, true, done));
        }
        return managed;
    }

    public void insert(RealmModel object) {
        store.copyToRealm(object, false, new IdentityHashMap<>());
    }

    // reads

    public <E extends RealmModel> E copyFromRealm(E managedObject) {
        return RealmStore.detach(managedObject, new IdentityHashMap<>());
    }

    public <E extends RealmModel> List<E> copyFromRealm(Iterable<E> managedObjects) {
        Map<Object, Object> done = new IdentityHashMap<>();
        List<E> copies = new ArrayList<>();
        for (E object : managedObjects) {
            copies.add(RealmStore.detach(object, done));
        }
        return copies;
    }

    // listeners

    public void addChangeListener(RealmChangeListener<Realm> listener) {
        store.addListener(this, this, listener);
    }

    public void removeChangeListener(RealmChangeListener<Realm> listener) {
        store.removeListeners(this, listener);
    }
}
