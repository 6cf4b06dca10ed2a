/*
 * Upgrades an older stored Realm schema step by step to version 7. migrate runs every step whose
 * version is above the stored one, in ascending order. A file at version 4 therefore gets the feed
 * schemas, then the feed article page fields, then has the press review classes removed. Most
 * steps first check whether the class or field already exists, so they leave an existing one
 * unchanged.
 */
package com.evdarix.lib.mlkc.utilities;

import androidx.annotation.NonNull;

import io.realm.DynamicRealm;
import io.realm.FieldAttribute;
import io.realm.RealmMigration;
import io.realm.RealmSchema;

import java.util.Date;

/**
 * Used as the migration in the Realm configuration in Utils, whose schema version 7 matches the
 * highest step in migrate.
 */
public class Migrations implements RealmMigration {
    public final void createTagSchema(@NonNull RealmSchema schema) {

        // Skips creation when a Tag class is already in the schema.
        if (!schema.contains("Tag")) {
            schema.create("Tag")
                    .addField("mMid", String.class, FieldAttribute.REQUIRED, FieldAttribute.PRIMARY_KEY)
                    .addField("mTitleMid", String.class, FieldAttribute.REQUIRED)
                    .addField("mNumeo", String.class, FieldAttribute.REQUIRED);
        }
    }

    public final void addTitleFavoriteField(@NonNull RealmSchema schema) {

        // Adds the flag only if KCTitle lacks it, and KCTitle must already exist in the schema.
        if (!schema.get("KCTitle").getFieldNames().contains("mIsFavorite")) {
            schema.get("KCTitle").addField("mIsFavorite", boolean.class);
        }
    }

    public final void addTicketDownloadLimitField(@NonNull RealmSchema schema) {
        // Add field

        if (!schema.get("KCTicket").getFieldNames().contains("isDownloadLimitExceeded")) {
            // Unlike the title flag, this boolean is added with the required attribute.
            schema.get("KCTicket").addField("isDownloadLimitExceeded", boolean.class, FieldAttribute.REQUIRED);
        }
    }

    public final void addFeedSchemas(@NonNull RealmSchema schema) {
        // KCFeedArticle is created before KCFeed because the articles list field on KCFeed refers
        // to it through schema.get.
        if (!schema.contains("KCFeedArticle")) {
            schema.create("KCFeedArticle")
                  .addField("mid", String.class, FieldAttribute.REQUIRED, FieldAttribute.PRIMARY_KEY)
                  .addField("abs", String.class)
                  .addField("author", String.class)
                  .addField("content", String.class)
                  .addField("contentType", String.class)
                  .addField("disabled", boolean.class)
                  .addField("isFree", boolean.class)
                  .addField("publicationDate", Date.class)
                  .addField("rawContentUrl", String.class)
                  .addField("rawImageUrl", String.class)
                  .addField("rawImageLegend",  String.class)
                  .addField("rawUserInfo", String.class)
                  .addField("title", String.class);
        }

        if (!schema.contains("KCFeed")) {
            schema.create("KCFeed")
                  .addField("mid", String.class, FieldAttribute.REQUIRED, FieldAttribute.PRIMARY_KEY)
                  .addField("disabled", boolean.class)
                  .addField("isFree", boolean.class)
                  .addField("position", int.class)
                  .addField("rawContentUrl", String.class)
                  .addField("rawUserInfo", String.class)
                  .addField("title", String.class)
                  .addRealmListField("articles", schema.get("KCFeedArticle"));
        }
    }

    public final void addFeedArticlePageFields(@NonNull RealmSchema schema) {
        // Has no existence check; migrate reaches it only when the stored version is below 6,
        // after addFeedSchemas has run for versions below 5.
        schema.get("KCFeedArticle").addField("page", int.class).addField("position", int.class);
    }

    public final void removePressReviewSchemas(@NonNull RealmSchema schema) {
        // Each class is removed only if it is present, so a schema lacking either one passes
        // through unchanged.
        if (schema.contains("RealmPressReviewArticle")) {
            schema.remove("RealmPressReviewArticle");
        }

        if (schema.contains("RealmPressReviewSection")) {
            schema.remove("RealmPressReviewSection");
        }
    }

    @Override
    public void migrate(DynamicRealm realm, long oldVersion, long newVersion) {
        RealmSchema schema = realm.getSchema();

        // No step exists for version 3, so a file at version 2 or 3 starts with the ticket field
        // and then runs the steps for 5, 6 and 7.
        if (oldVersion < 1) {
            createTagSchema(schema);
        }
        if (oldVersion < 2) {
            addTitleFavoriteField(schema);
        }
        if (oldVersion < 4) {
            addTicketDownloadLimitField(schema);
        }
        if (oldVersion < 5) {
            addFeedSchemas(schema);
        }
        if (oldVersion < 6) {
            addFeedArticlePageFields(schema);
        }
        if (oldVersion < 7) {
            removePressReviewSchemas(schema);
        }
    }
}
