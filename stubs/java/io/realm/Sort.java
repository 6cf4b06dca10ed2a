// Stand-in for Realm (io.realm), written for this project: in-memory replacement.
package io.realm;

/**
 * Realm's Sort also has getValue(), which is absent here.
 */
public enum Sort {
    ASCENDING,
    DESCENDING
}
