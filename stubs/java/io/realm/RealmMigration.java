// Stand-in for Realm (io.realm), written for this project: in-memory replacement.
package io.realm;

/** Schema upgrade step; an in-memory store starts empty, so it is never run here. */
public interface RealmMigration {
    void migrate(DynamicRealm realm, long oldVersion, long newVersion);
}
