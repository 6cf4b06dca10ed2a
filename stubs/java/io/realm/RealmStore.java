// Stand-in for Realm (io.realm), written for this project: in-memory replacement.
// One process-wide store per configuration name: a table (list of managed objects) per model class.
// Managed objects are the model instances themselves; fields are read and written by reflection.
package io.realm;

import android.os.Handler;
import android.os.Looper;

import io.realm.annotations.Ignore;
import io.realm.annotations.LinkingObjects;
import io.realm.annotations.PrimaryKey;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.ReentrantLock;

final class RealmStore {

    private static final Map<String, RealmStore> STORES = new HashMap<>();
    private static final Map<Class<?>, Schema> SCHEMAS = new ConcurrentHashMap<>();

    static synchronized RealmStore forName(String name) {
        RealmStore store = STORES.get(name);
        if (store == null) {
            store = new RealmStore();
            STORES.put(name, store);
        }
        return store;
    }

    /** Model class layout: stored fields (not static, transient or @Ignore), the @PrimaryKey field, @LinkingObjects fields. */
    static final class Schema {
        final List<Field> fields = new ArrayList<>();
        final List<Field> backlinks = new ArrayList<>();
        Field primaryKey;
        final Map<String, Field> byName = new HashMap<>();
    }

    static Schema schema(Class<?> clazz) {
        Schema schema = SCHEMAS.get(clazz);
        if (schema == null) {
            schema = new Schema();
            for (Class<?> c = clazz; c != null && c != RealmObject.class && c != Object.class; c = c.getSuperclass()) {
                for (Field f : c.getDeclaredFields()) {
                    if (Modifier.isStatic(f.getModifiers()) || Modifier.isTransient(f.getModifiers())
                            || f.isAnnotationPresent(Ignore.class) || f.isSynthetic()) {
                        continue;
                    }
                    f.setAccessible(true);
                    if (f.isAnnotationPresent(LinkingObjects.class)) {
                        schema.backlinks.add(f);
                        continue;
                    }
                    schema.fields.add(f);
                    schema.byName.put(f.getName(), f);
                    if (f.isAnnotationPresent(PrimaryKey.class)) {
                        schema.primaryKey = f;
                    }
                }
            }
            SCHEMAS.put(clazz, schema);
        }
        return schema;
    }

    static Object get(Field f, Object obj) {
        try {
            return f.get(obj);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    static void set(Field f, Object obj, Object value) {
        try {
            f.set(obj, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    @SuppressWarnings("unchecked")
    static <E> E newInstance(Class<E> clazz) {
        try {
            Constructor<E> c = clazz.getDeclaredConstructor();
            c.setAccessible(true);
            return c.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Cannot create " + clazz.getName(), e);
        }
    }

    /** Values found at a dotted field path; a link list yields each element's value, a null link yields null. */
    static void collect(Object obj, String[] path, int index, List<Object> out) {
        Field f = schema(obj.getClass()).byName.get(path[index]);
        if (f == null) {
            throw new IllegalArgumentException("Invalid field name '" + path[index] + "' in " + obj.getClass().getSimpleName());
        }
        Object value = get(f, obj);
        if (index == path.length - 1) {
            out.add(value);
        } else if (value instanceof List) {
            for (Object e : (List<?>) value) {
                if (e != null) {
                    collect(e, path, index + 1, out);
                }
            }
        } else if (value == null) {
            out.add(null);
        } else {
            collect(value, path, index + 1, out);
        }
    }

    // store state

    final ReentrantLock writeLock = new ReentrantLock();
    /**
     * Rows are the model instances themselves, and their accessors read and write plain fields, so
     * nothing throws when another thread touches a row, whereas Realm confines a managed object to
     * the thread of its Realm.
     */
    private final Map<Class<?>, List<Object>> tables = new HashMap<>();
    private final Set<Object> managed = Collections.newSetFromMap(new IdentityHashMap<Object, Boolean>());
    private final List<Registration> registrations = new CopyOnWriteArrayList<>();
    private volatile long version;

    long version() {
        return version;
    }

    /** True while any thread holds a write: rows may change through setters, so live results re-read. */
    boolean writing() {
        return writeLock.isLocked();
    }

    /** Called as a write ends: setters may have changed rows without the store seeing it. */
    synchronized void touch() {
        version++;
    }

    /**
     * The store's operations check this, but a model setter on a managed row writes its plain
     * field directly, so changing a row outside a write raises nothing, whereas Realm's managed
     * setters throw this same IllegalStateException.
     */
    void checkWrite() {
        if (!writeLock.isHeldByCurrentThread()) {
            throw new IllegalStateException("Cannot modify managed objects outside of a write transaction.");
        }
    }

    synchronized boolean isManaged(Object obj) {
        return managed.contains(obj);
    }

    @SuppressWarnings("unchecked")
    synchronized <E> List<E> rows(Class<E> clazz) {
        List<Object> table = tables.get(clazz);
        return table == null ? new ArrayList<E>() : new ArrayList<>((List<E>) table);
    }

    static synchronized void clearAll() {
        for (RealmStore store : STORES.values()) {
            store.clear();
            store.registrations.clear();
        }
    }

    synchronized void clear() {
        tables.clear();
        managed.clear();
        version++;
    }

    private Object findByPrimaryKey(Class<?> clazz, Field pk, Object value) {
        for (Object row : rows(clazz)) {
            if (Objects.equals(get(pk, row), value)) {
                return row;
            }
        }
        return null;
    }

    /** Makes a fresh object managed: empty managed lists for null list fields, live @LinkingObjects results. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private void add(Object obj) {
        Schema schema = schema(obj.getClass());
        for (Field f : schema.fields) {
            if (RealmList.class.isAssignableFrom(f.getType())) {
                RealmList list = (RealmList) get(f, obj);
                if (list == null) {
                    list = new RealmList();
                    set(f, obj, list);
                }
                list.store = this;
                list.owner = obj;
            }
        }
        for (Field f : schema.backlinks) {
            Class<?> source = (Class<?>) ((ParameterizedType) f.getGenericType()).getActualTypeArguments()[0];
            final String[] path = f.getAnnotation(LinkingObjects.class).value().split("\\.");
            final Object target = obj;
            set(f, obj, new RealmResults(null, this, source, () -> rows(source), row -> {
                List<Object> values = new ArrayList<>();
                collect(row, path, 0, values);
                for (Object v : values) {
                    if (v == target) {
                        return true;
                    }
                }
                return false;
            }, null));
        }
        synchronized (this) {
            List<Object> table = tables.get(obj.getClass());
            if (table == null) {
                table = new ArrayList<>();
                tables.put(obj.getClass(), table);
            }
            table.add(obj);
            managed.add(obj);
            version++;
        }
        if (obj instanceof RealmObject) {
            ((RealmObject) obj).store = this;
        }
    }

    <E> E createObject(Class<E> clazz, Object primaryKey) {
        checkWrite();
        Field pk = schema(clazz).primaryKey;
        if (pk == null) {
            throw new IllegalStateException(clazz.getSimpleName() + " has no primary key defined");
        }
        if (findByPrimaryKey(clazz, pk, primaryKey) != null) {
            throw new IllegalArgumentException("Primary key value already exists: " + primaryKey);
        }
        E obj = newInstance(clazz);
        set(pk, obj, primaryKey);
        add(obj);
        return obj;
    }

    /** copyToRealm / insert: stores a copy of an unmanaged object and what it links to; update upserts by primary key. */
    @SuppressWarnings("unchecked")
    <E> E copyToRealm(E obj, boolean update, Map<Object, Object> done) {
        if (obj == null || isManaged(obj)) {
            return obj;
        }
        if (done.containsKey(obj)) {
            return (E) done.get(obj);
        }
        checkWrite();
        Schema schema = schema(obj.getClass());
        E target = null;
        if (schema.primaryKey != null) {
            Object key = get(schema.primaryKey, obj);
            target = (E) findByPrimaryKey(obj.getClass(), schema.primaryKey, key);
            if (target != null && !update) {
                throw new IllegalArgumentException("Primary key value already exists: " + key);
            }
        }
        boolean fresh = target == null;
        if (fresh) {
            target = (E) newInstance(obj.getClass());
        }
        done.put(obj, target);
        for (Field f : schema.fields) {
            Object value = get(f, obj);
            if (value instanceof RealmModel) {
                value = copyToRealm(value, update, done);
            } else if (value instanceof RealmList || RealmList.class.isAssignableFrom(f.getType())) {
                // a managed list is never null: a null list is stored empty
                List<Object> elements = new ArrayList<>();
                for (Object e : value == null ? new RealmList<>() : (RealmList<?>) value) {
                    elements.add(copyToRealm(e, update, done));
                }
                Object current = get(f, target);
                RealmList<Object> list = !fresh && current instanceof RealmList ? (RealmList<Object>) current : new RealmList<>();
                list.clear();
                list.addAll(elements);
                value = list;
            } else if (value instanceof Date) {
                value = new Date(((Date) value).getTime());
            }
            set(f, target, value);
        }
        if (fresh) {
            add(target);
        } else {
            synchronized (this) {
                version++;
            }
        }
        return target;
    }

    /** At commit: what setters linked in during the write (unmanaged objects, new lists) is stored too, as Realm's setters do. */
    @SuppressWarnings("unchecked")
    void adoptLinks() {
        // Until this runs, a link or list set during the write still holds the caller's own
        // unmanaged object, and rows() has no row for it; Realm's setter stores the copy at once
        // and the getter returns it.
        List<Object> all = new ArrayList<>();
        synchronized (this) {
            for (List<Object> table : tables.values()) {
                all.addAll(table);
            }
        }
        Map<Object, Object> done = new IdentityHashMap<>();
        for (Object row : all) {
            for (Field f : schema(row.getClass()).fields) {
                Object value = get(f, row);
                if (value instanceof RealmModel && !isManaged(value)) {
                    set(f, row, copyToRealm(value, true, done));
                } else if (value instanceof RealmList && ((RealmList<?>) value).store == null) {
                    RealmList<Object> list = (RealmList<Object>) value;
                    list.replaceAll(e -> copyToRealm(e, true, done));
                    list.store = this;
                    list.owner = row;
                }
            }
        }
    }

    /** copyFromRealm: deep unmanaged copy (links and lists copied too). */
    @SuppressWarnings("unchecked")
    static <E> E detach(E obj, Map<Object, Object> done) {
        if (obj == null) {
            return null;
        }
        if (done.containsKey(obj)) {
            return (E) done.get(obj);
        }
        E copy = (E) newInstance(obj.getClass());
        done.put(obj, copy);
        for (Field f : schema(obj.getClass()).fields) {
            Object value = get(f, obj);
            if (value instanceof RealmModel) {
                value = detach(value, done);
            } else if (value instanceof RealmList) {
                RealmList<Object> list = new RealmList<>();
                for (Object e : (RealmList<?>) value) {
                    list.add(detach(e, done));
                }
                value = list;
            } else if (value instanceof Date) {
                value = new Date(((Date) value).getTime());
            }
            set(f, copy, value);
        }
        return copy;
    }

    /** Removes rows; links to them become null and lists drop them, as in Realm. */
    void delete(Collection<?> objects) {
        checkWrite();
        Set<Object> gone = Collections.newSetFromMap(new IdentityHashMap<Object, Boolean>());
        synchronized (this) {
            for (Object obj : objects) {
                if (managed.remove(obj)) {
                    gone.add(obj);
                }
            }
            if (gone.isEmpty()) {
                return;
            }
            for (List<Object> table : tables.values()) {
                table.removeIf(gone::contains);
                for (Object row : table) {
                    for (Field f : schema(row.getClass()).fields) {
                        Object value = get(f, row);
                        if (value instanceof RealmModel && gone.contains(value)) {
                            set(f, row, null);
                        } else if (value instanceof RealmList) {
                            ((RealmList<?>) value).removeIf(gone::contains);
                        }
                    }
                }
            }
            version++;
        }
    }

    // change listeners

    /** A listener on a Realm, a RealmResults, a RealmList or a RealmObject, run on the looper that registered it. */
    static final class Registration {
        final Realm realm;
        final Object target;
        final RealmChangeListener<Object> listener;
        final Handler handler;
        Object last;

        Registration(Realm realm, Object target, RealmChangeListener<Object> listener, Handler handler) {
            this.realm = realm;
            this.target = target;
            this.listener = listener;
            this.handler = handler;
        }
    }

    @SuppressWarnings("unchecked")
    void addListener(Realm realm, Object target, RealmChangeListener<?> listener) {
        if (listener == null) {
            throw new IllegalArgumentException("Listener should not be null");
        }
        Looper looper = Looper.myLooper();
        if (looper == null) {
            throw new IllegalStateException("Realm change listeners can only be added on a thread with a Looper.");
        }
        Registration r = new Registration(realm, target, (RealmChangeListener<Object>) listener, new Handler(looper));
        r.last = state(target);
        registrations.add(r);
    }

    void removeListeners(Object target, RealmChangeListener<?> listener) {
        for (Registration r : registrations) {
            if (r.target == target && (listener == null || r.listener.equals(listener))) {
                registrations.remove(r);
            }
        }
    }

    void removeListenersOf(Realm realm) {
        for (Registration r : registrations) {
            if (r.realm == realm) {
                registrations.remove(r);
            }
        }
    }

    /** After a commit: each listener runs on its own looper if what it watches changed (a Realm listener always). */
    void notifyListeners() {
        for (final Registration r : registrations) {
            r.handler.post(() -> {
                if (!registrations.contains(r) || (r.realm != null && r.realm.isClosed())) {
                    return;
                }
                Object now = state(r.target);
                if (r.target instanceof Realm || !same(now, r.last)) {
                    r.last = now;
                    r.listener.onChange(r.target);
                }
            });
        }
    }

    /** What a listener compares: rows and their field values (links by identity). */
    private Object state(Object target) {
        if (target instanceof Realm) {
            return null;
        }
        if (target instanceof List) {
            List<Object> rows = new ArrayList<>();
            for (Object row : (List<?>) target) {
                rows.add(state(row));
            }
            return rows;
        }
        if (!isManaged(target)) {
            return "deleted";
        }
        List<Object> values = new ArrayList<>();
        values.add(target);
        for (Field f : schema(target.getClass()).fields) {
            Object value = get(f, target);
            values.add(value instanceof RealmList ? new ArrayList<>((RealmList<?>) value) : value instanceof Date ? ((Date) value).getTime() : value);
        }
        return values;
    }

    private static boolean same(Object a, Object b) {
        if (a instanceof List && b instanceof List) {
            List<?> x = (List<?>) a;
            List<?> y = (List<?>) b;
            if (x.size() != y.size()) {
                return false;
            }
            for (int i = 0; i < x.size(); i++) {
                if (!same(x.get(i), y.get(i))) {
                    return false;
                }
            }
            return true;
        }
        if (a instanceof RealmModel || b instanceof RealmModel) {
            return a == b;
        }
        return Objects.equals(a, b);
    }
}
