// Stand-in for Realm (io.realm), written for this project: in-memory replacement.
// The name picks the in-memory store; the other options are accepted (nothing is ever migrated).
package io.realm;

public class RealmConfiguration {

    private final String name;
    private final long schemaVersion;
    private final RealmMigration migration;

    private RealmConfiguration(Builder builder) {
        this.name = builder.name;
        this.schemaVersion = builder.schemaVersion;
        this.migration = builder.migration;
    }

    public String getRealmFileName() {
        return name;
    }

    public long getSchemaVersion() {
        return schemaVersion;
    }

    public RealmMigration getMigration() {
        return migration;
    }

    public static class Builder {
        private String name = "default.realm";
        private long schemaVersion;
        private RealmMigration migration;

        /**
         * Accepts a null or empty name, which Realm rejects with IllegalArgumentException.
         */
        public Builder name(String name) {
            this.name = name;
            return this;
        }

        public Builder schemaVersion(long schemaVersion) {
            this.schemaVersion = schemaVersion;
            return this;
        }

        public Builder modules(Object baseModule, Object... additionalModules) {
            // Ignores the modules, so every model class stays usable, where Realm limits the
            // schema to those modules' classes.
            return this;
        }

        public Builder migration(RealmMigration migration) {
            this.migration = migration;
            return this;
        }

        public RealmConfiguration build() {
            return new RealmConfiguration(this);
        }
    }
}
