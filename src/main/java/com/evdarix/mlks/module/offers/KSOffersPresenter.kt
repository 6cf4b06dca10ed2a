/*
 * Selects purchasable subscription terms from the local Realm store, works out which versions each
 * one covers, and then tells the view to fill itself. loadData loads the terms and calls
 * updateState. updateState looks for the earliest stored paid issue of the first term's first
 * included version. If there is none and no fetch has been tried, it fetches once and runs again
 * from either callback; otherwise it rebuilds versionsByKCTerm, requests issues for uncovered
 * versions and calls fillViews. The fields are shared by these calls, so loadData must run before
 * they are read.
 */
package com.evdarix.mlks.module.offers

import com.evdarix.lib.mlkc.context.KCContext
import com.evdarix.lib.mlkc.model.KCIssue
import com.evdarix.lib.mlkc.model.KCTerm
import com.evdarix.lib.mlkc.model.KCVersion
import com.evdarix.lib.mlkc.operations.base.KCBaseOperation
import com.evdarix.lib.mlkc.operations.standard.KCFetchRemoteIssuesForVersionOperation
import com.evdarix.lib.mlkc.utilities.Utils
import io.realm.Sort

internal class KSOffersPresenter(private val kcContext: KCContext, val listener: KsOffersViewListener) {
    /**
     * Null until loadData runs; updateState then finds no first term and calls fillViews directly.
     */
    var kcTerms: List<KCTerm>? = null
    var kcIssue: KCIssue? = null
    var didFetchIssue = false
    /**
     * Keyed by term mid. Entries are overwritten but never removed, and a list can hold the same
     * version more than once because collectVersionsForTerm adds from three sources.
     */
    var versionsByKCTerm = HashMap<String, ArrayList<KCVersion>>()

    private fun loadIssues(mainVersion: KCVersion) {
        // Set before the request so that updateState, run again when it ends, does not start a
        // second fetch if the issue is still missing.
        didFetchIssue = true

        KCVersion.fetchIssues(kcContext, mainVersion,
                object : KCBaseOperation.Listener<KCFetchRemoteIssuesForVersionOperation, KCFetchRemoteIssuesForVersionOperation.Response> {
                    override fun onSuccess(operation: KCFetchRemoteIssuesForVersionOperation?, response: KCFetchRemoteIssuesForVersionOperation.Response?) {
                        updateState()
                    }

                    override fun onFailure(operation: KCFetchRemoteIssuesForVersionOperation?, error: KCBaseOperation.Error?) {
                        updateState()
                    }
                })
    }

    private fun fetchMissingIssues() {
        // Each version of each term is checked, including versions shared by several terms. No
        // listener is passed, so nothing here reacts when these requests finish.
        versionsByKCTerm.values.forEach {
            it.forEach { version ->
                val issuesFound = Utils.getRealmInstance().where(KCIssue::class.java)
                        .equalTo("parentVersion.objectId", version.objectId)
                        .sort("date")
                        .findFirst()

                if (issuesFound == null) {
                    KCVersion.fetchIssues(kcContext, version)
                }

            }
        }
    }

    private fun updateState() {
        // Stays false when there are no terms or the first term has no versions; kcIssue then
        // keeps its earlier value.
        var versionLoaded = false
        kcTerms?.firstOrNull()?.let {
            it.includedVersions().firstOrNull()?.let { version ->
                versionLoaded = true
                kcIssue = Utils.getRealmInstance().where(KCIssue::class.java)
                        .equalTo("isPreview", false)
                        .equalTo("isAddIn", false)
                        .equalTo("isFree", false)
                        .equalTo("parentVersion.objectId", version.objectId)
                        .sort("date", Sort.ASCENDING)
                        .findFirst()

                // For example, a first pass with nothing stored fetches. The callback's second
                // pass sees didFetchIssue set and takes the else branch even if kcIssue is still
                // null.
                if (kcIssue == null && !didFetchIssue)
                    loadIssues(version)
                else {
                    kcTerms?.forEach { term ->
                        versionsByKCTerm[term.mid] = collectVersionsForTerm(term)
                    }
                    fetchMissingIssues()
                    listener.fillViews()
                }
            }
        }
        if (!versionLoaded)
            listener.fillViews()
    }

    // Gathers the versions covered by the term's title scope and issue scope.
    private fun collectVersionsForTerm(selectedTerm: KCTerm): ArrayList<KCVersion> {
        val list = ArrayList<KCVersion>()

        val allVersions = Utils.getRealmInstance().where(KCVersion::class.java).findAll()
        val allIssues = Utils.getRealmInstance().where(KCIssue::class.java).findAll()

        allVersions.forEach {
            if (it.parentTitle?.mid != null
                    && (selectedTerm.rawScopeTitle?.contains(it.parentTitle?.mid!!) == true))
                list.add(it)
        }
        allVersions.forEach {
            // Assumes every stored version and issue has a mid, since the !! throws otherwise.
            if (selectedTerm.rawScopeIssue?.contains(it.mid!!) == true)
                list.add(it)
        }
        allIssues.forEach {
            if (selectedTerm.rawScopeIssue?.contains(it.mid!!) == true && it.parentVersion != null)
                list.add(it.parentVersion!!)
        }

        return list
    }

    /**
     * The only public entry point; it starts the whole chain that ends in fillViews.
     */
    fun loadData() {
        kcTerms = Utils.getRealmInstance().where(KCTerm::class.java)
                .equalTo("isAvailable", true)
                .equalTo("rawStatus", KCTerm.Status.PURCHASABLE.toInt())
                .equalTo("kind", "subscription")
                .findAll().toList()
        updateState()
    }
}
