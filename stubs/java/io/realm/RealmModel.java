// Stand-in for Realm (io.realm), written for this project: in-memory replacement.
package io.realm;

/** Marks a class whose instances Realm can store. */
public interface RealmModel {
}
