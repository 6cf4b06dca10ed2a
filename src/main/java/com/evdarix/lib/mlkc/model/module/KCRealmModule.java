package com.evdarix.lib.mlkc.model.module;

import io.realm.annotations.RealmModule;

/**
 * The Realm schema of the kiosk core: every model class of this library.
 */
@RealmModule(library = true, allClasses = true)
public class KCRealmModule {
}
