/*
 * Converts Realm model objects to and from lists of string-keyed maps by reflection, and wraps
 * object creation, lookup and deletion keyed on an "objectId" field. getObjectId reads an object's
 * id through a getObjectId method, which is looked up once per class and kept in a shared static
 * cache; deleteObject depends on it. importSerializableList and toSerializableList find field
 * accessors by their name prefix and pair each accessor with a map key derived from its name. A
 * map exported by one can therefore be read back by the other: relations travel as the related
 * object's objectId and dates as epoch milliseconds.
 */
package com.evdarix.lib.mlkc.utilities.general;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.evdarix.lib.mlkc.context.KCContext;
import com.evdarix.lib.mlkc.utilities.logger.Log;

import io.realm.Realm;
import io.realm.RealmList;
import io.realm.RealmModel;
import io.realm.RealmObject;
import io.realm.RealmResults;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Base class for handling (and encapsulating) all sorts of realm detail oriented notions.
 * use-cases being:
 * - serialization / deserialization of (non versioned) data model structures
 * - other
 */
public class KCRealm {

    // static members

    /**
     * default realm log tag for logger features
     */
    @NonNull
    public final static String logTag = KCRealm.class.getSimpleName();


    /**
     * internal cache to handle generic getObjectId calls
     */
    @NonNull
    public static Map<Class<? extends RealmObject>, Method> objectIdMethodCache = new HashMap<>();


    /**
     * Returns the live shared map, not a copy, so every class that getObjectId has resolved so far
     * is visible to every later caller.
     */
    @NonNull
    public static Map<Class<? extends RealmObject>, Method> getObjectIdMethodCache() {

        return objectIdMethodCache;
    }

    /**
     * Helper function to create a class instance with an objectId.
     */
    @NonNull
    public static <E extends RealmObject> E createWithObjectId(@NonNull Realm realm, @NonNull Class<E> clazz) {

        // The primary key is a fresh random UUID.
        return realm.createObject(clazz, UUID.randomUUID().toString());
    }

    /**
     * Helper function to safely delete an single RealmObject
     */
    public static void deleteObject(@NonNull Realm realm, @NonNull RealmObject realmObject) {

        // A null id means the class has no public getObjectId method or the call to it failed, and
        // in that case nothing is deleted.
        String objectId = getObjectId(realmObject);
        if (objectId == null) {
            Log.w(logTag, "Unable to delete object id for object of class " + realmObject.getClass());
            return;
        }

        // The row is found again by its objectId rather than deleted through the passed instance,
        // and only the first match is removed.
        RealmResults<? extends RealmObject> result = realm.where(realmObject.getClass()).equalTo("objectId", objectId).findAll();
        result.deleteFromRealm(0);
    }

    /**
     * Helper function to retrieve a RealmObject by its objectId
     */
    @Nullable
    public static <E extends RealmObject> E findFirst(@NonNull Realm realm, @NonNull Class<E> clazz, @NonNull String objectId) {

        // Returns null when no row of this class has the given objectId.
        return realm.where(clazz).equalTo("objectId", objectId).findFirst();
    }

    /**
     * Helper function to retrieve a RealmObject's object id
     */
    @Nullable
    public static String getObjectId(@NonNull RealmObject realmObject) {

        Class<? extends RealmObject> clazz = realmObject.getClass();
        Map<Class<? extends RealmObject>, java.lang.reflect.Method> objectIdMethodCache = getObjectIdMethodCache();
        // The first call for each runtime class resolves the method. A failed lookup stores null,
        // so that class is never looked up again and later calls go straight to returning null.
        if (!objectIdMethodCache.containsKey(clazz)) {
            Method method = null;
            try {
                // getMethod finds only public methods, inherited ones included.
                method = clazz.getMethod("getObjectId");
            } catch (SecurityException | NoSuchMethodException e) {
                e.printStackTrace();
            }
            objectIdMethodCache.put(realmObject.getClass(), method);
        }

        String objectId = null;
        Method method = getObjectIdMethodCache().get(clazz);
        // Invocation failures are printed and leave objectId null, so the caller sees the same
        // result as for a class with no such method.
        if (method != null) {
            try {
                objectId = (String) method.invoke(realmObject);
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }
        }

        return objectId;
    }

    /**
     * Helper function to import a list of RealmObjects from a (generic) serializable (hashmap) list
     */
    public static <E extends RealmObject> void importSerializableList(
            @NonNull KCContext context,
            @NonNull Realm realm,
            @NonNull Class<E> clazz,
            @NonNull List<Map<String, Object>> serializableList) {
        // Imports every field, both relations and plain values.
        importSerializableList(context, realm, clazz, serializableList, false);
    }

    // public static functions

    /**
     * Helper function to import a list of RealmObjects from a (generic) serializable (hashmap) list
     */
    public static <E extends RealmObject> void importSerializableList(
            @NonNull KCContext context,
            @NonNull Realm realm,
            @NonNull Class<E> clazz,
            @NonNull List<Map<String, Object>> serializableList,
            boolean syncRelationsOnly) {

        // Joins a transaction the caller already has open instead of nesting one. In that case
        // this call neither commits nor cancels, and both are left to the caller.
        boolean weAreInTransaction = realm.isInTransaction();
        if (!weAreInTransaction) {
            realm.beginTransaction();
        }

        // fieldNames and fieldSetters are parallel lists: the entry at index i of fieldNames is
        // the map key for the setter at index i of fieldSetters.
        List<String> fieldNames = new ArrayList<>();
        List<Method> fieldSetters = new ArrayList<>();
        // Strips the Realm proxy suffix so that log lines show the model class name.
        String clazzLog = clazz.getSimpleName().replace("RealmProxy", "");

        // create list of fields and their setters
        for (Method method : clazz.getDeclaredMethods()) {
            if (method.getName().startsWith("set") && !Modifier.isStatic(method.getModifiers())) {
                // Only the first letter is lowercased, so setExpiresDate maps to the key
                // expiresDate.
                String fieldName = method.getName().substring(3);
                fieldName = fieldName.substring(0, 1).toLowerCase() + fieldName.substring(1);
                fieldSetters.add(method);
                fieldNames.add(fieldName);
            } else if (method.getName().startsWith("realmSet$") && !Modifier.isStatic(method.getModifiers())) {
                // The name after the nine-character prefix is used unchanged, so realmSet$isUsed
                // maps to the key isUsed.
                String fieldName = method.getName().substring(9);
                // proxyState is internal proxy bookkeeping, not a model field, and objectId is the
                // primary key given at creation, so neither is written from the map.
                if (!fieldName.equals("proxyState") && !fieldName.equals("objectId")) {
                    fieldSetters.add(method);
                    fieldNames.add(fieldName);
                }
            }
        }

        // iterate over serializableList and update or create RealmObjects
        try {
            for (Map<String, Object> map : serializableList) {

                // An entry without a usable objectId is skipped instead of aborting the rest of
                // the list.
                String objectId = KCKeyPath.getNonEmptyString(map, "objectId");
                if (objectId == null) {
                    Log.w(logTag, "Skipping serializable object because objectId is invalid or missing");
                    continue;
                }

                E object = realm.where(clazz).equalTo("objectId", objectId).findFirst();
                if (object == null) {
                    // Created with the incoming id as primary key so later imports find the same
                    // row.
                    object = realm.createObject(clazz, objectId);
                    Log.d(logTag, "Create object: " + clazzLog + "@" + objectId);
                } else {
                    Log.d(logTag, "Update object: " + clazzLog + "@" + objectId);
                }

                // i follows the setter's position so that fieldNames.get(i) gives its key. It
                // advances for every setter, including setters skipped by syncRelationsOnly.
                int i = 0;
                for (Method method : fieldSetters) {

                    String keyName = fieldNames.get(i);
                    Class<?> fieldType = method.getParameterTypes()[0];

                    // A relation field takes the related object's objectId string. An id with no
                    // stored match sets the relation to null, so a syncRelationsOnly pass can be
                    // repeated once the targets have been imported.
                    if (RealmObject.class.isAssignableFrom(fieldType)) { // Sync related object
                        if (map.containsKey(keyName)) {
                            if (map.get(keyName) != null) {
                                Class<? extends RealmModel> relationClazz = (Class<? extends RealmModel>) fieldType;
                                Object relationObject = realm.where(relationClazz).equalTo("objectId", (String) map.get(keyName)).findFirst();
                                method.invoke(object, relationObject);
                            } else {
                                method.invoke(object, (Object) null);
                            }
                        }
                    } else if (!syncRelationsOnly) {
                        // Plain fields are written only when syncRelationsOnly is false. A key
                        // absent from the map leaves the field untouched, so an update keeps the
                        // old value for any key it does not carry.
                        if (Date.class.isAssignableFrom(fieldType)) {
                            if (map.containsKey(keyName)) {
                                if (map.get(keyName) != null) {
                                    // The value is read as epoch milliseconds, the form
                                    // toSerializableList writes; for example, 1000 becomes one
                                    // second after the epoch.
                                    method.invoke(object, new Date(KCValidator.asLong(map.get(keyName))));
                                } else {
                                    method.invoke(object, (Object) null);
                                }
                            }
                        } else if (Long.class.isAssignableFrom(fieldType)) {
                            if (map.containsKey(keyName)) {
                                method.invoke(object, KCValidator.asLong(map.get(keyName)));
                            }
                        } else if (Integer.class.isAssignableFrom(fieldType)) {
                            if (map.containsKey(keyName)) {
                                method.invoke(object, KCValidator.asInt(map.get(keyName)));
                            }
                        } else {
                            // Every other type receives the map value as it is. This includes
                            // primitive long or int parameters, which the boxed Long and Integer
                            // checks above do not match; Method.invoke unboxes the value for them.
                            if (map.containsKey(keyName)) {
                                method.invoke(object, map.get(keyName));
                            }
                        }
                    }

                    i++;
                }
            }
        } catch (IllegalAccessException | InvocationTargetException e) {
            // A failed setter ends the import as below: nothing of it is committed, the caller is told
            if (!weAreInTransaction) {
                // Cancelling discards every object this call created or updated, but only when
                // this call opened the transaction.
                realm.cancelTransaction();
            }
            throw new IllegalStateException("Import of " + clazzLog + " failed", e);
        } catch (RuntimeException e) {
            // Other runtime failures roll back in the same way and are rethrown unchanged.
            if (!weAreInTransaction) {
                realm.cancelTransaction();
            }
            throw e;
        }

        if (!weAreInTransaction) {
            // Commits only a transaction that this call began.
            realm.commitTransaction();
        }
    }

    /**
     * Helper function to create a list of hashmaps based on a RealmResults
     */
    @NonNull
    public static <E extends RealmObject> List<Map<String, Object>> toSerializableList(@NonNull RealmResults<E> realmResults) {

        // An empty result returns Collections.emptyList(), which cannot be modified.
        if (!realmResults.isEmpty()) {

            // The getters are collected from the first row's runtime class and reused for every
            // row.
            Class<?> clazz = realmResults.first().getClass();
            List<String> fieldNames = new ArrayList<>();
            List<Method> fieldGetters = new ArrayList<>();
            // Holds, for each related class, its realmGet$objectId method, or null when the method
            // is missing. The containsKey check stops a cached null from triggering a new lookup.
            Map<Class<?>, Method> cacheForRelationsGetters = new HashMap<>();
            for (Method method : clazz.getDeclaredMethods()) {
                if (method.getName().startsWith("get") && !Modifier.isStatic(method.getModifiers())) {
                    String fieldName = method.getName().substring(3);
                    fieldName = fieldName.substring(0, 1).toLowerCase() + fieldName.substring(1);
                    fieldGetters.add(method);
                    fieldNames.add(fieldName);
                } else if (method.getName().startsWith("realmGet$") && !Modifier.isStatic(method.getModifiers())) {
                    String fieldName = method.getName().substring(9);
                    // Unlike the import, objectId is kept here, so each exported map carries the
                    // id that importSerializableList needs.
                    if (!fieldName.equals("proxyState")) {
                        fieldGetters.add(method);
                        fieldNames.add(fieldName);
                    }
                }
            }

            List<Map<String, Object>> ret = new ArrayList<>();
            try {

                for (E object : realmResults) {

                    Map<String, Object> mapObject = new HashMap<>();

                    int i = 0;
                    for (Method method : fieldGetters) {

                        Object value = method.invoke(object);
                        String keyName = fieldNames.get(i);

                        // A related object is exported as its objectId string. If its class has no
                        // realmGet$objectId method, the key is left out of the map.
                        if (value instanceof RealmObject) {

                            Class<?> key = value.getClass();
                            Method getObjectIdForRealmObjet = cacheForRelationsGetters.get(key);
                            if (getObjectIdForRealmObjet == null && !cacheForRelationsGetters.containsKey(key)) {
                                try {
                                    getObjectIdForRealmObjet = value.getClass().getDeclaredMethod("realmGet$objectId");
                                } catch (NoSuchMethodException e) {
                                    e.printStackTrace();
                                }
                                cacheForRelationsGetters.put(key, getObjectIdForRealmObjet);
                            }

                            if (getObjectIdForRealmObjet != null) {
                                String relationObjectId = (String) getObjectIdForRealmObjet.invoke(value);
                                mapObject.put(keyName, relationObjectId);
                            }
                        } else if (value instanceof Date) {
                            // Dates become epoch milliseconds, which the import turns back into
                            // Date.
                            mapObject.put(keyName, ((Date) value).getTime());
                        } else if (value instanceof RealmList) {
                            // lists are not serialized
                        } else {
                            // All other values, including null, are stored exactly as the getter
                            // returned them.
                            mapObject.put(keyName, value);
                        }

                        i++;
                    }

                    ret.add(mapObject);
                }
            } catch (IllegalAccessException e) {
                // A reflection failure stops the export and returns the maps built up to that
                // point.
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }

            return ret;
        }

        return Collections.emptyList();
    }

}
