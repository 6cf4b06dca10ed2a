// Stand-in for Realm (io.realm), written for this project: in-memory replacement.
// A managed object is the model instance itself, held by a RealmStore.
package io.realm;

import java.util.Collections;

public abstract class RealmObject implements RealmModel {

    /** The store holding this object once managed (it stays set after deletion: managed but no longer valid). */
    transient RealmStore store;

    /** Unmanaged objects are always valid; managed ones until deleted. */
    public final boolean isValid() {
        return store == null || store.isManaged(this);
    }

    public final void deleteFromRealm() {
        if (store == null) {
            throw new IllegalStateException("Object malformed: missing object in Realm. Make sure to instantiate RealmObjects with Realm.createObject()");
        }
        store.delete(Collections.singletonList(this));
    }

    /** The listener runs on this thread's looper after a commit that changed this object. */
    public final <E extends RealmModel> void addChangeListener(RealmChangeListener<E> listener) {
        if (store == null) {
            throw new IllegalArgumentException("Cannot add listener from this unmanaged RealmObject (created outside of Realm)");
        }
        store.addListener(null, this, listener);
    }

    public final <E extends RealmModel> void removeChangeListener(RealmChangeListener<E> listener) {
        if (store == null) {
            throw new IllegalArgumentException("Cannot remove listener from this unmanaged RealmObject (created outside of Realm)");
        }
        store.removeListeners(this, listener);
    }
}
