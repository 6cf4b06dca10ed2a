// Stand-in for Realm (io.realm), written for this project: in-memory replacement.
package io.realm;

/** The Realm a migration receives: only its schema is used. */
public class DynamicRealm {

    /**
     * Starts empty, unlike Realm's schema, which lists the stored classes.
     */
    private final RealmSchema schema = new RealmSchema();

    public RealmSchema getSchema() {
        return schema;
    }
}
