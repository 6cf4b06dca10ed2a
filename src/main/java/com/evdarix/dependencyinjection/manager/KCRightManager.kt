/*
 * Keeps the hasRight flag on KCIssue rows in line with the rights held in Realm. saveResponseToDB
 * syncs KCRight rows with an API response and then calls compileRights. compileRights resets
 * hasRight where hasRightFromCatalog is false, then sets it on in-catalog issues that match any
 * stored right. saveCompiledResponseToDB instead writes titles whose listed issues are already the
 * granted ones. Each method opens, commits and closes its own Realm write transaction.
 */
package com.evdarix.dependencyinjection.manager

import com.evdarix.lib.mlkc.model.KCIssue
import com.evdarix.lib.mlkc.model.KCRight
import com.evdarix.lib.mlkc.model.KCVersion
import com.evdarix.lib.mlkc.utilities.Utils
import com.evdarix.lib.mlkc.utilities.general.KCDate
import com.evdarix.lib.mlkc.utilities.general.KCPrefetchUtils
import com.evdarix.lib.mlkc.utilities.general.KCRealm
import com.evdarix.lib.mlkc.utilities.logger.Log
import com.evdarix.networking.v4.model.dto.rights.RightsV4Response
import com.evdarix.networking.v4.model.dto.title.TitleV4Response

import java.util.Date

object KCRightManager {
	private val TAG = KCRightManager::class.java.simpleName
	
	fun compileRights(mVersionObjectId: String? = null, mIssueMid: String? = null) {
		val compileRightsTimeStart = Date().time
		
		val realm = Utils.getRealmInstance()
		realm.beginTransaction()
		
		// Clear existing has_right
		var query = realm.where(KCIssue::class.java)
			.equalTo(KCIssue::hasRight.name, true)
			.equalTo(KCIssue::hasRightFromCatalog.name, false)
		
		// The version filter and the issue filter both apply
		if (mVersionObjectId != null) {
			// When both ids are given, both filters narrow the reset, as in the grant step
			// below.
			query = query.equalTo("${KCIssue::parentVersion.name}.${KCVersion::objectId.name}", mVersionObjectId)
		}
		if (mIssueMid != null) {
			query = query.equalTo(KCIssue::mid.name, mIssueMid)
		}
		
		// With no ids every such issue is reset. With both ids only that issue inside that version
		// is reset.
		query.findAll()
			.forEach { issue ->
				issue.hasRight = false
				KCIssue.computeStatus(issue)
			}
		
		// Compute new has_right
		val rights = realm.where(KCRight::class.java)
			.findAll()
		
		// With no stored rights nothing is granted, so the reset above still stands and the
		// transaction commits with it.
		if (rights.size > 0) {
			query = realm.where(KCIssue::class.java)
				.equalTo(KCIssue::inCatalog.name, true)
			
			if (mVersionObjectId != null) {
				query = query.equalTo("parentVersion.objectId", mVersionObjectId)
			}
			
			if (mIssueMid != null) {
				query = query.equalTo(KCIssue::mid.name, mIssueMid)
			}
			
			query.beginGroup()
			// Each right's filters sit in their own group and are ORed with the next, so an issue
			// matches if any right matches. With two rights, or() is added only after index 0,
			// giving (A) OR (B).
			rights.forEachIndexed { index, right ->
				query.beginGroup()
				query = KCRight.applyFiltersOnIssueQuery(right, query)
				query.endGroup()
				
				if (index < rights.size - 1) {
					query.or()
				}
			}
			query.endGroup()
			
			val matchingIssues = query.findAll()
			matchingIssues.forEach { issue ->
				issue.hasRight = true
				KCIssue.computeStatus(issue)
				// Add-ins of a matched issue have their status recomputed, but their own hasRight
				// is not set here.
				for (addIn in KCIssue.getAddIns(issue)) {
					KCIssue.computeStatus(addIn)
				}
			}
			
			val compileRightsTimeStop = Date().time
			// Elapsed milliseconds times 0.001 give seconds, so 1500 ms is logged as 1.5s.
			Log.d(TAG, "Finish compiling rights. Set has_right on ${matchingIssues.size} issues in ${(compileRightsTimeStop - compileRightsTimeStart) * 0.001}s")
		}
		else {
			Log.d(TAG, "No right to compile.")
		}
		
		realm.commitTransaction()
		realm.close()
	}
			
	/**
	 * Every issue listed under a version gets hasRight true without looking at KCRight rows. A
	 * null position is passed, so stored title and version positions are kept.
	 */
	fun saveCompiledResponseToDB(titles: List<TitleV4Response>) {
		val realm = Utils.getRealmInstance()
		realm.beginTransaction()

		for (titleResponse in titles) {
			val realmTitle = KcTitleManager.createOrUpdateRealmTitle(realm,
				titleResponse,
				null)

			titleResponse.versions?.forEach { versionResponse ->
				val realmVersion = KcVersionManager.createOrUpdateRealmVersion(
					realm,
					versionResponse,
					null,
					realmTitle)
				
				// Reset has_right
				KcIssueManager.removeRightFromIssues(realm, realmVersion)
				
				// Compute has_right
				versionResponse.issues?.forEach { issueResponse ->
					val realmIssue = KcIssueManager.getOrCreateRealmIssue(realm, issueResponse.mid)
					KcIssueManager.updateRealmIssue(realmIssue, issueResponse, null, realmVersion)
					realmIssue.hasRight = true
					KcIssueManager.updateReleasesForIssue(realm, realmIssue, issueResponse)
					KcIssueManager.updateAddInsForIssue(realm, realmIssue, issueResponse)
					KCIssue.computeStatus(realmIssue)
				}
			}
		}
		
		realm.commitTransaction()
		realm.close()
	}
	
	/**
	 * Create or update a list of KCRights from the given API response
	 */
	fun saveResponseToDB(rightsResponse: List<RightsV4Response>) {
		val realm = Utils.getRealmInstance()
		realm.beginTransaction()
		
		// Prefetch to avoid multiple get one by one
		val rightsPrefetch = KCPrefetchUtils.getAllRightsByMid(realm)
		// Prefetched rights whose mid is not added here are deleted after the loop.
		val newRightsMids: HashSet<String> = hashSetOf()
		
		for (rightsResponse in rightsResponse) {
			// Lookup order is the prefetched map, then a query by mid, then a new object created
			// with a fresh object id and this mid.
			val rightMid = rightsResponse.mid
			
			// Retrieve or create the realm object
			val currentRight = rightsPrefetch[rightMid] ?: realm.where(KCRight::class.java)
				.equalTo(KCRight::mid.name, rightMid)
				.findFirst()
				?: KCRealm.createWithObjectId(realm, KCRight::class.java)
					.apply { mid = rightMid }
			
			// Add in new right list
			newRightsMids.add(currentRight.mid)
			
			// Update field from the API response
			currentRight.apply {
				titleMid = rightsResponse.titleMid
				versionMid = rightsResponse.versionMid
				issueMid = rightsResponse.issueMid
				issueDate = KCDate.asDate(rightsResponse.issueDate)
				issueDateStart = KCDate.asDate(rightsResponse.issueDateStart)
				issueDateEnd = KCDate.asDate(rightsResponse.issueDateEnd)
				issueNumber = rightsResponse.issueNumber
				issueNumberStart = rightsResponse.issueNumberStart
				issueNumberEnd = rightsResponse.issueNumberEnd
				termMid = rightsResponse.termMid
				accountMid = rightsResponse.accountMid
			}
		}
		
		// Remove deleted rights
		rightsPrefetch.values
			.filter { !newRightsMids.contains(it.mid) }
			.forEach { deletedRight ->
				KCRealm.deleteObject(realm, deletedRight)
			}
		
		realm.commitTransaction()
		realm.close()
		
		// Runs after commit and close because it opens its own transaction and must see the saved
		// rights. With no arguments it recompiles all issues.
		compileRights()
	}
	
}
