// Stand-in for Realm (io.realm), written for this project: in-memory replacement.
package io.realm;

import java.util.List;

/** An ordered collection of Realm objects: RealmResults or RealmList. */
public interface OrderedRealmCollection<E> extends List<E> {

    E first();

    E last();

    boolean isValid();

    boolean isManaged();

    boolean deleteAllFromRealm();
}
