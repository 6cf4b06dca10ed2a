// Stand-in for Realm (io.realm), written for this project: in-memory replacement.
// A live view: the query is re-run when the store has changed since the last read (and on each
// read while a write is open), so results reflect later writes. Iteration walks a snapshot.
package io.realm;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.function.Predicate;
import java.util.function.Supplier;

public class RealmResults<E> extends AbstractList<E> implements OrderedRealmCollection<E> {

    private final Realm realm;
    private final RealmStore store;
    private final Class<E> clazz;
    private final Supplier<List<E>> source;
    private final Predicate<Object> condition;
    private final Comparator<Object> order;
    private List<E> rows;
    private long rowsVersion;

    RealmResults(Realm realm, RealmStore store, Class<E> clazz, Supplier<List<E>> source, Predicate<Object> condition, Comparator<Object> order) {
        this.realm = realm;
        this.store = store;
        this.clazz = clazz;
        this.source = source;
        this.condition = condition;
        this.order = order;
    }

    /** Adds a sort key after the given ones; nulls come first in ascending order. */
    static Comparator<Object> comparator(Comparator<Object> previous, String fieldName, Sort sortOrder) {
        final String[] path = fieldName.split("\\.");
        Comparator<Object> key = (a, b) -> {
            Object x = value(a, path);
            Object y = value(b, path);
            int c = x == null ? (y == null ? 0 : -1) : (y == null ? 1 : RealmQuery.compare(x, y));
            return sortOrder == Sort.DESCENDING ? -c : c;
        };
        return previous == null ? key : previous.thenComparing(key);
    }

    private static Object value(Object row, String[] path) {
        List<Object> values = new ArrayList<>();
        RealmStore.collect(row, path, 0, values);
        return values.isEmpty() ? null : values.get(0);
    }

    private synchronized List<E> rows() {
        long version = store == null ? 0 : store.version();
        // A commit on any thread shows up on the very next read, whereas Realm updates results on
        // a looper thread only when that thread's Realm advances to the new version.
        if (rows == null || version != rowsVersion || store == null || store.writing()) {
            List<E> fresh = new ArrayList<>();
            for (E row : source.get()) {
                if (condition.test(row)) {
                    fresh.add(row);
                }
            }
            if (order != null) {
                fresh.sort(order);
            }
            rows = fresh;
            rowsVersion = version;
        }
        return rows;
    }

    @Override
    public E get(int index) {
        return rows().get(index);
    }

    @Override
    public int size() {
        return rows().size();
    }

    @Override
    public Iterator<E> iterator() {
        return new ArrayList<>(rows()).iterator();
    }

    @Override
    public E first() {
        List<E> rows = rows();
        if (rows.isEmpty()) {
            throw new IndexOutOfBoundsException("No results were found.");
        }
        return rows.get(0);
    }

    public E first(E defaultValue) {
        List<E> rows = rows();
        return rows.isEmpty() ? defaultValue : rows.get(0);
    }

    @Override
    public E last() {
        List<E> rows = rows();
        if (rows.isEmpty()) {
            throw new IndexOutOfBoundsException("No results were found.");
        }
        return rows.get(rows.size() - 1);
    }

    /** Valid while the Realm it came from is open. */
    @Override
    public boolean isValid() {
        return realm == null || !realm.isClosed();
    }

    @Override
    public boolean isManaged() {
        return true;
    }

    public RealmResults<E> sort(String fieldName) {
        return sort(fieldName, Sort.ASCENDING);
    }

    public RealmResults<E> sort(String fieldName, Sort sortOrder) {
        return new RealmResults<>(realm, store, clazz, source, condition, comparator(order, fieldName, sortOrder));
    }

    /** Queries within these results. */
    public RealmQuery<E> where() {
        return new RealmQuery<>(realm, store, clazz, this::rows);
    }

    public void deleteFromRealm(int location) {
        store.delete(java.util.Collections.singletonList(rows().get(location)));
    }

    @Override
    public boolean deleteAllFromRealm() {
        List<E> rows = new ArrayList<>(rows());
        store.delete(rows);
        return !rows.isEmpty();
    }

    /** The listener runs on this thread's looper after a commit that changed these results. */
    public void addChangeListener(RealmChangeListener<RealmResults<E>> listener) {
        store.addListener(realm, this, listener);
    }

    public void removeChangeListener(RealmChangeListener<RealmResults<E>> listener) {
        store.removeListeners(this, listener);
    }

    public void removeAllChangeListeners() {
        store.removeListeners(this, null);
    }
}
