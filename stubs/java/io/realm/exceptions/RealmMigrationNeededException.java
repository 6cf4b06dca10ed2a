// Stand-in for Realm (io.realm), written for this project: in-memory replacement.
package io.realm.exceptions;

/** Thrown by Realm when a stored schema needs a migration; never thrown by the in-memory store. */
public class RealmMigrationNeededException extends RuntimeException {
    /**
     * canonicalRealmPath is dropped, unlike Realm, which keeps it for getPath().
     */
    public RealmMigrationNeededException(String canonicalRealmPath, String detailMessage) {
        super(detailMessage);
    }
}
