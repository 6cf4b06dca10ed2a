// Stand-in for Realm (io.realm), written for this project: in-memory replacement.
package io.realm;

import java.util.LinkedHashSet;
import java.util.Set;

public class RealmObjectSchema {

    private final String className;
    private final Set<String> fieldNames = new LinkedHashSet<>();

    RealmObjectSchema(String className) {
        this.className = className;
    }

    /**
     * Keeps only the field name; Realm also records the type and attributes.
     */
    public RealmObjectSchema addField(String fieldName, Class<?> fieldType, FieldAttribute... attributes) {
        if (!fieldNames.add(fieldName)) {
            throw new IllegalArgumentException("Field already exists in '" + className + "': " + fieldName);
        }
        return this;
    }

    public RealmObjectSchema addRealmListField(String fieldName, RealmObjectSchema objectSchema) {
        return addField(fieldName, RealmList.class);
    }

    public Set<String> getFieldNames() {
        return fieldNames;
    }
}
