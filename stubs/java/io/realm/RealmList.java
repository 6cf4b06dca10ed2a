// Stand-in for Realm (io.realm), written for this project: in-memory replacement.
// A plain list; managed when it is the list field of a managed object.
package io.realm;

import java.util.ArrayList;

public class RealmList<E> extends ArrayList<E> implements OrderedRealmCollection<E> {

    transient RealmStore store;
    transient Object owner;

    public RealmList() {
    }

    @Override
    public E first() {
        if (isEmpty()) {
            throw new IndexOutOfBoundsException("The list is empty.");
        }
        return get(0);
    }

    @Override
    public E last() {
        if (isEmpty()) {
            throw new IndexOutOfBoundsException("The list is empty.");
        }
        return get(size() - 1);
    }

    @Override
    public boolean isManaged() {
        return store != null;
    }

    @Override
    public boolean isValid() {
        return store == null || store.isManaged(owner);
    }

    /** Queries the list's elements. */
    public RealmQuery<E> where() {
        // Works on an unmanaged list too, querying a copy of its elements with no Realm, where
        // Realm throws UnsupportedOperationException for an unmanaged list.
        return new RealmQuery<>(null, store, null, () -> new ArrayList<>(this));
    }

    /** Deletes every element from Realm (which also empties this list). */
    @Override
    public boolean deleteAllFromRealm() {
        if (store == null) {
            throw new UnsupportedOperationException("This method is only available in managed mode.");
        }
        boolean any = !isEmpty();
        store.delete(new ArrayList<>(this));
        clear();
        return any;
    }

    public void addChangeListener(RealmChangeListener<RealmList<E>> listener) {
        if (store == null) {
            throw new UnsupportedOperationException("This method is only available in managed mode.");
        }
        store.addListener(null, this, listener);
    }

    public void removeChangeListener(RealmChangeListener<RealmList<E>> listener) {
        if (store != null) {
            store.removeListeners(this, listener);
        }
    }
}
