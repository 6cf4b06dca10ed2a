// Stand-in for Realm (io.realm), written for this project: in-memory replacement.
package io.realm;

import java.util.HashMap;
import java.util.Map;

/** Class names and their field names, as a migration edits them. */
public class RealmSchema {

    private final Map<String, RealmObjectSchema> classes = new HashMap<>();

    public boolean contains(String className) {
        return classes.containsKey(className);
    }

    public RealmObjectSchema create(String className) {
        if (contains(className)) {
            throw new IllegalArgumentException("Class already exists: " + className);
        }
        RealmObjectSchema schema = new RealmObjectSchema(className);
        classes.put(className, schema);
        return schema;
    }

    public RealmObjectSchema get(String className) {
        return classes.get(className);
    }

    /**
     * Removing a class that is not present does nothing here, whereas Realm throws
     * IllegalArgumentException.
     */
    public void remove(String className) {
        classes.remove(className);
    }
}
