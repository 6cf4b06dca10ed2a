// Stand-in for Realm (io.realm), written for this project: in-memory replacement.
package io.realm.internal;

/** What Realm's generated subclasses implement; the stand-in makes no proxies, so no model is one. */
public interface RealmObjectProxy {
    /**
     * Only this method is declared, unlike Realm's interface, which also has
     * realmGet$proxyState().
     */
    void realm$injectObjectContext();
}
