/*
 * Reads whole Realm tables once and indexes their rows into HashMaps keyed by mid and objectId
 * strings, so later lookups happen in memory. Each method that takes a Realm makes one pass over
 * one table and drops rows that lack a key it needs. The in-catalog methods take a map built
 * earlier and filter it without touching Realm, so the matching Realm map must be built first.
 * When two rows share a key, the one seen last in query order wins.
 */
package com.evdarix.lib.mlkc.utilities.general;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.evdarix.lib.mlkc.model.KCIssue;
import com.evdarix.lib.mlkc.model.KCIssueRelease;
import com.evdarix.lib.mlkc.model.KCRight;
import com.evdarix.lib.mlkc.model.KCTitle;
import com.evdarix.lib.mlkc.model.KCVersion;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import io.realm.Realm;

/**
 * Loads whole tables once into lookup maps so that synchronization loops do not query Realm row
 * by row. Two-level maps are read with KCKeyPath.get(map, "outerKey.innerKey", Class).
 * The objects belong to the given Realm and must be used on its thread.
 */
public final class KCPrefetchUtils {

    private KCPrefetchUtils() {
    }

    @NonNull
    public static Map<String, KCTitle> getAllTitlesByMid(@NonNull Realm realm) {
        // Titles without a mid are skipped. If two titles share a mid, the later one replaces the
        // earlier.
        Map<String, KCTitle> map = new HashMap<>();
        for (KCTitle title : realm.where(KCTitle.class).findAll()) {
            if (title.getMid() != null) {
                map.put(title.getMid(), title);
            }
        }
        return map;
    }

    /**
     * version mid → title objectId → version
     */
    @NonNull
    public static Map<String, Map<String, KCVersion>> getVersionsByMidAndTitle(@NonNull Realm realm) {
        Map<String, Map<String, KCVersion>> map = new HashMap<>();
        for (KCVersion version : realm.where(KCVersion.class).findAll()) {
            // Keying the inner map by title objectId keeps versions that share a mid but belong to
            // different titles apart.
            KCTitle title = version.getParentTitle();
            if (version.getMid() != null && title != null) {
                put(map, version.getMid(), title.getObjectId(), version);
            }
        }
        return map;
    }

    /**
     * title objectId → versions in catalog
     */
    @NonNull
    public static Map<String, List<KCVersion>> getVersionsInCatalogByTitle(@Nullable Map<String, Map<String, KCVersion>> versionsByMidAndTitle) {
        // Drops the version-mid level and groups by title objectId. {m1:{t1:v1, t2:v2},
        // m2:{t1:v3}} with only v1 and v3 in catalog gives {t1:[v1, v3]}. A null inCatalog counts
        // as not in catalog, and list order follows HashMap iteration.
        Map<String, List<KCVersion>> map = new HashMap<>();
        if (versionsByMidAndTitle != null) {
            for (Map<String, KCVersion> versionsByTitle : versionsByMidAndTitle.values()) {
                for (Map.Entry<String, KCVersion> entry : versionsByTitle.entrySet()) {
                    if (Boolean.TRUE.equals(entry.getValue().getInCatalog())) {
                        add(map, entry.getKey(), entry.getValue());
                    }
                }
            }
        }
        return map;
    }

    /**
     * version objectId → main issues (neither preview nor add-in)
     */
    @NonNull
    public static Map<String, List<KCIssue>> getMainIssuesByVersion(@NonNull Realm realm) {
        Map<String, List<KCIssue>> map = new HashMap<>();
        for (KCIssue issue : realm.where(KCIssue.class).findAll()) {
            if (isMainIssue(issue)) {
                // isMainIssue has already checked that getParentVersion is not null.
                add(map, issue.getParentVersion().getObjectId(), issue);
            }
        }
        return map;
    }

    /**
     * version objectId → issue mid → main issue
     */
    @NonNull
    public static Map<String, Map<String, KCIssue>> getIssuesByVersionAndIssueMid(@NonNull Realm realm) {
        Map<String, Map<String, KCIssue>> map = new HashMap<>();
        for (KCIssue issue : realm.where(KCIssue.class).findAll()) {
            // Issues without a mid are left out here, though getMainIssuesByVersion keeps them.
            if (isMainIssue(issue) && issue.getMid() != null) {
                put(map, issue.getParentVersion().getObjectId(), issue.getMid(), issue);
            }
        }
        return map;
    }

    @NonNull
    public static Map<String, Map<String, KCIssue>> getIssuesInCatalogByVersionAndIssueMid(@Nullable Map<String, Map<String, KCIssue>> issuesByVersionAndIssueMid) {
        Map<String, Map<String, KCIssue>> map = new HashMap<>();
        if (issuesByVersionAndIssueMid != null) {
            for (Map.Entry<String, Map<String, KCIssue>> outer : issuesByVersionAndIssueMid.entrySet()) {
                for (Map.Entry<String, KCIssue> inner : outer.getValue().entrySet()) {
                    if (Boolean.TRUE.equals(inner.getValue().getInCatalog())) {
                        put(map, outer.getKey(), inner.getKey(), inner.getValue());
                    }
                }
            }
        }
        return map;
    }

    /**
     * preview mid → parent issue objectId → preview
     */
    @NonNull
    public static Map<String, Map<String, KCIssue>> getPreviewsByMidAndParentIssue(@NonNull Realm realm) {
        Map<String, Map<String, KCIssue>> map = new HashMap<>();
        for (KCIssue issue : realm.where(KCIssue.class).findAll()) {
            KCIssue parent = issue.getPreviewParentIssue();
            // The preview flag must be TRUE and a parent set. The same preview mid under different
            // parent issues stays separate, one entry per parent.
            if (Boolean.TRUE.equals(issue.getIsPreview()) && parent != null && issue.getMid() != null) {
                put(map, issue.getMid(), parent.getObjectId(), issue);
            }
        }
        return map;
    }

    /**
     * parent issue objectId → previews in catalog
     */
    @NonNull
    public static Map<String, List<KCIssue>> getPreviewsInCatalogByIssue(@Nullable Map<String, Map<String, KCIssue>> previewsByMidAndParentIssue) {
        // Shares inCatalogByParent with add-ins, because both maps have the same mid-then-parent
        // shape.
        return inCatalogByParent(previewsByMidAndParentIssue);
    }

    /**
     * add-in mid → parent issue objectId → add-in
     */
    @NonNull
    public static Map<String, Map<String, KCIssue>> getAddInsByMidAndParentIssue(@NonNull Realm realm) {
        Map<String, Map<String, KCIssue>> map = new HashMap<>();
        for (KCIssue issue : realm.where(KCIssue.class).findAll()) {
            KCIssue parent = issue.getAddInParentIssue();
            // Same filter as previews, but using the add-in flag and the add-in parent.
            if (Boolean.TRUE.equals(issue.getIsAddIn()) && parent != null && issue.getMid() != null) {
                put(map, issue.getMid(), parent.getObjectId(), issue);
            }
        }
        return map;
    }

    /**
     * parent issue objectId → add-ins in catalog
     */
    @NonNull
    public static Map<String, List<KCIssue>> getAddInsInCatalogByIssue(@Nullable Map<String, Map<String, KCIssue>> addInsByMidAndParentIssue) {
        return inCatalogByParent(addInsByMidAndParentIssue);
    }

    /**
     * issue objectId → format → release
     */
    @NonNull
    public static Map<String, Map<String, KCIssueRelease>> getReleasesByIssueAndFormat(@NonNull Realm realm) {
        Map<String, Map<String, KCIssueRelease>> map = new HashMap<>();
        for (KCIssueRelease release : realm.where(KCIssueRelease.class).findAll()) {
            KCIssue issue = release.getParentIssue();
            // Format is the inner key, so two releases of one issue with the same format keep only
            // the last one read.
            if (issue != null && release.getFormat() != null) {
                put(map, issue.getObjectId(), release.getFormat(), release);
            }
        }
        return map;
    }

    @NonNull
    public static Map<String, KCRight> getAllRightsByMid(@NonNull Realm realm) {
        Map<String, KCRight> map = new HashMap<>();
        for (KCRight right : realm.where(KCRight.class).findAll()) {
            if (right.getMid() != null) {
                map.put(right.getMid(), right);
            }
        }
        return map;
    }

    private static boolean isMainIssue(@NonNull KCIssue issue) {
        // Null flags count as false, so an issue with unset flags and a parent version counts as a
        // main issue.
        return issue.getParentVersion() != null
                && !Boolean.TRUE.equals(issue.getIsPreview())
                && !Boolean.TRUE.equals(issue.getIsAddIn());
    }

    @NonNull
    private static Map<String, List<KCIssue>> inCatalogByParent(@Nullable Map<String, Map<String, KCIssue>> byMidAndParent) {
        Map<String, List<KCIssue>> map = new HashMap<>();
        if (byMidAndParent != null) {
            for (Map<String, KCIssue> byParent : byMidAndParent.values()) {
                for (Map.Entry<String, KCIssue> entry : byParent.entrySet()) {
                    if (Boolean.TRUE.equals(entry.getValue().getInCatalog())) {
                        add(map, entry.getKey(), entry.getValue());
                    }
                }
            }
        }
        return map;
    }

    /**
     * Creates the inner map the first time an outer key is seen; a repeated inner key overwrites
     * the earlier value.
     */
    private static <T> void put(@NonNull Map<String, Map<String, T>> map, @NonNull String outerKey, @NonNull String innerKey, @NonNull T value) {
        Map<String, T> inner = map.get(outerKey);
        if (inner == null) {
            inner = new HashMap<>();
            map.put(outerKey, inner);
        }
        inner.put(innerKey, value);
    }

    /**
     * Creates the list the first time a key is seen. Items keep the order in which add was called.
     */
    private static <T> void add(@NonNull Map<String, List<T>> map, @NonNull String key, @NonNull T value) {
        List<T> list = map.get(key);
        if (list == null) {
            list = new ArrayList<>();
            map.put(key, list);
        }
        list.add(value);
    }
}
