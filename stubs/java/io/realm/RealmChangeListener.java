// Stand-in for Realm (io.realm), written for this project: in-memory replacement.
package io.realm;

/** Called on the registering thread's looper after a commit that changed what it watches. */
public interface RealmChangeListener<T> {
    void onChange(T t);
}
