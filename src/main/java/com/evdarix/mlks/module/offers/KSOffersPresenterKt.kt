/*
 * Works out which stored versions a term covers, in display order. includedVersions resolves the
 * term's title, version and issue scopes to Realm records. It gathers versions from all three into
 * a set and then sorts them with compareVersions, so the presenter can take the first element.
 */
@file:JvmName("KSOffersPresenterKt")

package com.evdarix.mlks.module.offers

import com.evdarix.lib.mlkc.model.KCIssue
import com.evdarix.lib.mlkc.model.KCTerm
import com.evdarix.lib.mlkc.model.KCTitle
import com.evdarix.lib.mlkc.model.KCVersion
import com.evdarix.lib.mlkc.utilities.Utils

// Orders versions by title position, then main version flag, then name.
private fun compareVersions(version: KCVersion, otherVersion: KCVersion) =
        (version.parentTitle?.position?.toInt() ?: 0).let {
            // A missing title or position counts as 0, so those versions sort before any positive
            // position.
            if (it != (otherVersion.parentTitle?.position?.toInt() ?: 0))
                it.compareTo((otherVersion.parentTitle?.position?.toInt() ?: 0))
            else
                version.isMainVersion.compareTo(otherVersion.isMainVersion).let { mainVersionOrder ->
                    if (mainVersionOrder != 0) mainVersionOrder else {
                        // A null name compares as empty, so it sorts first.
                        val name = version.name ?: ""
                        name.compareTo(otherVersion.name ?: "")
                    }
                }
        }

fun KCTerm.includedVersions(): HashSet<KCVersion> {
    val allVersions = hashSetOf<KCVersion>()
    val realm = Utils.getRealmInstance()
    // The cast throws if a scope entry is not a String, and every record sharing a mid
    // contributes.
    val titles = KCTerm.getScopeTitle(this).map { realm.where(KCTitle::class.java).equalTo("mid", it as String).findAll() }
    val versions = KCTerm.getScopeVersion(this).map { realm.where(KCVersion::class.java).equalTo("mid", it as String).findAll() }
    val issues = KCTerm.getScopeIssue(this).map { realm.where(KCIssue::class.java).equalTo("mid", it as String).findAll() }
    // return@forEach skips only a title whose version list is null and carries on with the next
    // one.
    titles.forEach { title -> title.forEach { allVersions.addAll(KCTitle.getVersions(it) ?: return@forEach) } }
    versions.forEach {
        it.forEach { version ->
            allVersions.add(version)
        }
    }
    // Issues without a parent version are skipped.
    issues.forEach { it.forEach { issue -> allVersions.add(issue.parentVersion ?: return@forEach) } }
    // An ordered set, so the first version is the first in that order.
    return allVersions.sortedWith(Comparator { first, second -> compareVersions(first, second) }).toCollection(LinkedHashSet())
}
