package com.evdarix.dependencyinjection.manager

import android.content.SharedPreferences
import com.evdarix.lib.mlkc.context.KCContext
import com.evdarix.lib.mlkc.model.KCIssue
import com.evdarix.lib.mlkc.model.KCIssueRelease
import com.evdarix.lib.mlkc.model.KCTitle
import com.evdarix.lib.mlkc.model.KCVersion
import com.evdarix.lib.mlkc.utilities.Utils
import com.evdarix.lib.mlkc.utilities.general.KCDate
import com.evdarix.lib.mlkc.utilities.general.KCRealm
import com.evdarix.networking.v4.model.dto.issue.IssueV4Response
import io.realm.Realm
import io.realm.Sort
import java.util.Date

object KcIssueManager {

    // Update the parent version of an issue to the version provided in the IssueResponse
    private fun updateParentVersion(realm: Realm, addIn: KCIssue, addInData: IssueV4Response) {

        val addInVersion = addInData.version ?: return

        // Get the add in parent version Mid
        val versionMid = addInVersion.mid ?: return

        // Get the add in parent title
        val titlePropertiesMap = addInVersion.title ?: return

        // Get the add in parent title Mid
        val titleMid = titlePropertiesMap.mid ?: return

        // get the parent title for this parent title mid
        val addInTitle = realm.where(KCTitle::class.java)
            .equalTo("mid", titleMid)
            .findFirst()
            ?: KCRealm.createWithObjectId(realm, KCTitle::class.java).also {
                it.mid = titleMid
            }
        // The title and version names are always taken from the response, so a null there clears
        // the stored value.
        addInTitle.name = titlePropertiesMap.title
        addInTitle.periodicity = titlePropertiesMap.periodicity

        // get the parentVersion with the same mid as the addIn parent
        val addInVersionRealm = realm.where(KCVersion::class.java)
            .equalTo("mid", versionMid)
            .findFirst()
            ?: KCRealm.createWithObjectId(realm, KCVersion::class.java).also {
                it.mid = versionMid
            }
        addInVersionRealm.parentTitle = addInTitle
        addInVersionRealm.name = addInVersion.name

        // It's a valid addIn, we'll add it
        addIn.parentVersion = addInVersionRealm
    }

    // get the last issue persisted in the DB for a user's rights
    fun getLastIssue(sharedPreferences: SharedPreferences): KCIssue? {
        val realm = Utils.getRealmInstance()

        // Let's fetch the first title in the DB
        val titlesResults = realm.where(KCTitle::class.java).findAll().sort("position")

        if (titlesResults.isNotEmpty() == true) {
            val firstTitle = titlesResults.first()

            // Let's fetch the user first version for the first title
            val firstTitleVersion = if (firstTitle != null) {
                KcVersionManager.getUserVersion(sharedPreferences, firstTitle)
            } else {
                null
            }

            if (firstTitleVersion != null) {
                // Let's fetch the last issue of that first version
                val firstVersionLastIssueResults = realm
                    .where(KCIssue::class.java)
                    .equalTo("isPreview", false)
                    .equalTo("isAddIn", false)
                    .equalTo("parentVersion.objectId", firstTitleVersion.objectId)
                    .findAll()
                    .sort("date", Sort.DESCENDING)

                return if (firstVersionLastIssueResults?.isNotEmpty() == true) {
                    firstVersionLastIssueResults.first()
                } else {
                    null
                }
            }
        }

        return null
    }

    fun getMostRelevantAddin(
        KCCtx: KCContext,
        addin: KCIssue
    ): KCIssue? {
        val realm = Utils.getRealmInstance()
        // Let's get all the addins with the same mid as the on we are looking for
        val addins = realm.where(KCIssue::class.java).equalTo("mid", addin.mid)
            .findAll().sort("position", Sort.DESCENDING)

        // When the DB has no add-in with this mid, the argument itself is returned, even if it is
        // unmanaged.
        if (addins.size == 0) {
            return addin
        }

        var mostRelevantIssue = addins.first()
        // The starting value of -1 is below any status, so the first add-in that has a default
        // release is always taken. If none has a default release, the add-in with the highest
        // position is returned.
        var bestStatus = -1

        for (issue in addins) {
            val release = KCIssue.getDefaultRelease(KCCtx, issue!!)
            if (release != null) {
                val status = KCIssueRelease.getStatus(release).toInt()
                if (status > bestStatus) {
                    mostRelevantIssue = issue
                    bestStatus = status
                }
            }
        }

        return mostRelevantIssue

    }


    /**
     *
     * This method is trying to fetch an issue in DB with all the passed values
     * If nothing found, create a new issue.
     *
     * @return the existing or a new Issue
     *
     */
    fun getOrCreateRealmIssue(
        realm: Realm,
        issueMid: String,
        parentVersionObjectId: String? = null,
        hasParentVersion: Boolean? = null,
        isPreview: Boolean? = null,
        isAddIn: Boolean? = null
    ): KCIssue {
        // Let's fetch the required issue in the DB
        val issueQuery = realm.where(KCIssue::class.java).equalTo("mid", issueMid)

        if (parentVersionObjectId != null) {
            issueQuery.equalTo("parentVersion.objectId", parentVersionObjectId)
        }

        // A false or null value adds no filter here. It does not ask for issues without a parent
        // version.
        if (hasParentVersion == true) {
            issueQuery.isNotNull("parentVersion")
        }

        if (isPreview != null) {
            issueQuery.equalTo("isPreview", isPreview)
        }

        if (isAddIn != null) {
            issueQuery.equalTo("isAddIn", isAddIn)
        }

        // Each filter is added only when its argument is given. With only a mid, any issue with
        // that mid matches. A created issue gets only its mid, and the caller is expected to fill
        // in the rest.
        var realmIssue = issueQuery.findFirst()

        // If no issue already exists in the db, create a new one.
        if (realmIssue == null) {
            realmIssue = KCRealm.createWithObjectId(realm, KCIssue::class.java)
            realmIssue.mid = issueMid
        }

        return realmIssue
    }

    fun removeAllIssuesFromCatalog(realm: Realm) {
        val allIssues = realm.where(KCIssue::class.java)
            .findAll()
        if (allIssues != null) {
            for (issue in allIssues) {
                // Every issue in the DB is untagged, and each later save sets inCatalog again for
                // the issues it receives.
                issue.inCatalog = false
            }
        }
    }

    fun removeRightFromIssues(realm: Realm, version: KCVersion?) {
        // For the given version, remove rights from all the issues not having rights from the catalog
        val query = realm
            .where(KCIssue::class.java)

        // A null version applies the reset to every issue in the DB.
        if (version != null) {
            query.equalTo(
                "parentVersion.mid",
                version.mid
            )
        }

        val issuesCursor = query.findAll()

        val iterator: MutableIterator<KCIssue> =
            issuesCursor.iterator() as MutableIterator<KCIssue>

        while (iterator.hasNext()) {
            val issue = iterator.next()
            // Rights granted by the catalog are left alone. The other issues lose hasRight and get
            // a new status, and later steps may grant the right again.
            if (!issue.hasRightFromCatalog) {
                // Reset hasRight, we'll update it if necessary in next steps
                issue.hasRight = false

                KCIssue.computeStatus(issue)
            }
        }
    }


    /**
     * This method will try to save the IssueResponses of a version to the DB
     * It will save, as other DB entity the following informations :
     *
     * 1. KCIssue : the entity will be updated from all the datas provided.
     * 2. KCIssueRelease : a new entity will be created, if the release does not exist yet.
     *
     * @param data : the issue responses to be saved on DB
     *
     *
     * TO DO : Un-spaghettify this method. I suspect there are more issues than the IssuePreview at stake here
     * TO DO : this is an ugly god method. it should at least be split by parts  in smaller private local methods
     */
    fun saveIssuesForVersion(
        versionObjectId: String,
        data: List<IssueV4Response>,
        mEndDate: Date?,
        kcContext: KCContext
    ): HashSet<String> {
        val realm = Utils.getRealmInstance()

        // Product identifiers of the non-free issues, returned to the caller
        val productIdentifiers = HashSet<String>()

        val remoteCatalogCount = kcContext.settings.issuesByVersionFromRemoteCatalog

        var oldestCatalogIssueDate: Date? = null

        var fetchAll = false

        var releasePosition = 0

        // Every write below happens inside this one transaction. Each early return must cancel it
        // and close the instance.
        realm.beginTransaction()

        // Let's fetch the KCVersion from the DB
        val issueParentVersion =
            realm.where(KCVersion::class.java).equalTo("objectId", versionObjectId)
                .findFirst()
        // If the parent version does not exist in the DB, stop here
        if (issueParentVersion == null) {
            // With no parent version nothing has been written, so the transaction is dropped and
            // an empty set is returned.
            realm.cancelTransaction()
            realm.close()
            return productIdentifiers
        }

        // Get the current issueIds for that version, so we can make the delta with incoming issues
        // and delete what should be.
        val actualDbIssues = realm.where(KCIssue::class.java)
            .equalTo("parentVersion.objectId", issueParentVersion.objectId)
            .equalTo("isAddIn", false)
            .equalTo("isPreview", false)
            .findAll()

        // Build an map of actual DB issues keyed by the mid
        val actualDbIssuesMap = HashMap<String, KCIssue>()
        for (issue in actualDbIssues) {
            actualDbIssuesMap[issue.mid] = issue
        }

        for (issueData in data) {
            val mid = issueData.mid

            val existingIssue = actualDbIssuesMap[mid]
            val issue = if (existingIssue == null) {
                // No Issue exists in the DB
                getOrCreateRealmIssue(realm, issueData.mid, versionObjectId)
            } else {
                // An issue exists and is being updated. Remove it from the old issue map.
                actualDbIssuesMap.remove(mid)
                existingIssue
            }

            // Update this one in the DB
            updateRealmIssue(issue, issueData, null, issueParentVersion)
            // Release positions run on across every issue of the version. The position returned
            // for one issue is the start for the next, so with two issues of two formats each the
            // releases get positions 0 to 3. A null return restarts the count at 0.
            releasePosition = updateReleasesForIssue(realm, issue, issueData, releasePosition) ?: 0
            // The preview and add-in helpers get null positions here, so the positions of their
            // issues and releases are left as they are. The release positions they return are
            // dropped.
            updatePreviewForIssue(realm, issue, issueData, null, null)
            updateAddInsForIssue(realm, issue, issueData)

            // If we have an issue with at least one prouct identifier, that is not free, add the issue prouduct identifer to the return array
            val productId = issueData.productIds?.firstOrNull()
            if (productId != null && !issue.isFree) {
                productIdentifiers.add(productId)
            }

            // The status is computed after releases, preview and add-ins are stored, so it
            // reflects the current state of the issue.
            KCIssue.computeStatus(issue)

            // this is the oldest issue so far
            if (issue.date != null) {
                // This keeps the earliest non-null date among the received issues. It is the lower
                // bound of the fetched window used below when fetchAll is false.
                oldestCatalogIssueDate = if (oldestCatalogIssueDate == null || oldestCatalogIssueDate.time > issue.date!!.time) {
                    issue.date
                } else {
                    oldestCatalogIssueDate
                }
            }

            // if we received less than [remoteCatalogCount] issues then we have them all
            if (data.isNotEmpty() && data.size < remoteCatalogCount) {
                fetchAll = true
            }

        }


        // Now all "old" still in DB, remove them from the catalog
        if (actualDbIssuesMap.isNotEmpty()) {
            // At this point the map holds only DB issues of this version that did not come back in
            // data. An issue dated after mEndDate is outside the fetched range and keeps its
            // catalog flag. When the list may be partial, an issue older than the oldest received
            // one also keeps it.
            for ((_, oldIssue) in actualDbIssuesMap) {
                /*
                if issues in DB have a date superior to the maximum endDate parameter
                 we did not fetch it and we don't untag it
                */

                if (mEndDate != null && oldIssue.date != null && oldIssue.date!!.time > mEndDate.time)
                    continue // actualDbIssuesMap now contains only old issues

                /*
                if issues in DB are older than the oldest catalog issue
                => not untagged as in catalog
                 */
                if (!fetchAll && oldIssue.date != null && oldestCatalogIssueDate != null && oldIssue.date!!.time < oldestCatalogIssueDate.time) {
                    continue
                }

                // an issue in database that was not fetched is removed from catalog

                oldIssue.inCatalog = false
            }

        }

        realm.commitTransaction()
        realm.close()
        return productIdentifiers
    }

    fun updatePreviewForIssue(
        realm: Realm,
        issue: KCIssue,
        issueData: IssueV4Response,
        issuePosition: Int? = null,
        releasePosition: Int? = null
    ): Pair<Int?, Int?> {

        var newIssuePosition = issuePosition
        var newReleasePosition = releasePosition

        // If the incoming parent issue include a preview entity
        val issuePreview = issueData.preview ?: return Pair(newIssuePosition, newReleasePosition)
        // Let's create that new Set to store all the mids of the previews.
        val previewMids = HashSet<String>()

        val mid = issuePreview.mid ?: return Pair(newIssuePosition, newReleasePosition)

        // Previews are matched by both their parent issue and their mid, so the same mid under
        // another parent makes a separate preview.
        var realmPreview = realm.where(KCIssue::class.java)
            .equalTo("previewParentIssue.objectId", issue.objectId)
            .equalTo("mid", mid)
            .findFirst() ?: KCRealm.createWithObjectId(realm, KCIssue::class.java)
            .also {
                // That issue don't have any preview yet
                it.previewParentIssue = issue
                it.mid = mid
            }

        realmPreview.inCatalog = true
        realmPreview.isPreview = true

        // If a position has been provided, let's use it
        if (newIssuePosition != null) {
            realmPreview.position = newIssuePosition
            newIssuePosition++
        }

        // Let's save the preview default values from the parent issue
        realmPreview.name = issue.name
        realmPreview.date = issue.date
        realmPreview.year = issue.year
        realmPreview.month = issue.month
        realmPreview.day = issue.day
        realmPreview.number = issue.number

        newReleasePosition =
            updateReleasesForIssue(realm, realmPreview, issueData, newReleasePosition)

        KCIssue.computeStatus(realmPreview)

        previewMids.add(mid)

        return Pair(newIssuePosition, newReleasePosition)

    }

    /**
     * This method will update the KCIssueReleases of an issue with the releases of an IssueResponse.
     *
     * @param realm : The realm instance currently in use for the macro transaction
     * @param issue : The parentIssue of the releases that need to be saved.
     * @param issueData : The IssueResponse holding the releases used for update
     *
     * @return The next release position
     *
     *
     */

    fun updateReleasesForIssue(
        realm: Realm,
        issue: KCIssue,
        issueData: IssueV4Response,
        releasePosition: Int? = null
    ): Int? {

        var newPosition = releasePosition

        // Let's fetch ALL the current releases for that issue
        val mapReleases = HashMap<String, KCIssueRelease>()

        val actualReleasesInDB = realm.where(KCIssueRelease::class.java)
            .equalTo("parentIssue.objectId", issue.objectId)
            .findAll()

        // Let's populate the HashMap in a KEY / VALUE set
        for (issueRealm in actualReleasesInDB) {
            mapReleases[issueRealm.format] = issueRealm
        }

        // Let's create or update a release for each format
        val releases = issueData.releases
        if (releases != null) {
            for (release in releases) {

                val format = release.format ?: continue

                // The "package-451" format is skipped for previews
                if (issue.isPreview && format == "package-451") {
                    continue
                }

                // Let's try to retrieve the corresponding release in the DB
                var realmRelease = mapReleases[format]

                // If the release does not exist, get or create a new one
                if (realmRelease != null) {
                    // Now that we know that this release is not an old one, remove it from the Hashmap
                    mapReleases.remove(format)
                } else {
                    realmRelease = realm.where(KCIssueRelease::class.java)
                        .equalTo("parentIssue.objectId", issue.objectId)
                        .equalTo("format", format)
                        .findFirst() ?: KCRealm.createWithObjectId(realm, KCIssueRelease::class.java)
                        .also {
                            // That issue don't have any release yet
                            it.format = format
                            it.parentIssue = issue
                        }
                }

                // If a position has been provided, let's use it
                if (newPosition != null) {
                    realmRelease.position = newPosition
                    newPosition++
                }

                // Update the size only if it's present in the backend response
                // For the package-451 format, keep the smallest known size
                val size = release.size

                // Release sizes are never written for previews.
                if (!issue.isPreview && size != null) {

                    var shouldUpdate = true
                    // For package-451 the stored size is replaced when it is larger than the new
                    // size, or when it is null or zero. A stored positive size that is smaller or
                    // equal is kept, so the smallest known positive size wins. For example, stored
                    // 500 and incoming 300 gives 300; stored 300 and incoming 500 keeps 300.
                    if (format == "package-451") {
                        //only update realm size if it's inferior to existing one
                        if (realmRelease.size != null && realmRelease.size!! > size) {
                            //found new package-451 key with lower size
                            shouldUpdate = true
                        } else if (realmRelease.size != null && realmRelease.size!! > 0) {
                            //existing package-451 key with lower size
                            shouldUpdate = false
                        }

                    }
                    if (shouldUpdate)
                        realmRelease.size = size
                }
            }
        }

        // All the remaining old issueRelease do not exists anymore, delete them
        for (oldRelease in mapReleases.values) {
            // Only old releases whose status is NONE or DOWNLOADABLE are deleted. Releases in any
            // other status stay in the DB even though the response no longer lists them.
            if (KCIssueRelease.getStatus(oldRelease) != KCIssueRelease.Status.NONE &&
                KCIssueRelease.getStatus(oldRelease) != KCIssueRelease.Status.DOWNLOADABLE
            ) {
                continue
            }

            KCRealm.deleteObject(realm, oldRelease)
        }

        return newPosition

    }

    /**
     * This method will update a KCIssue entity with the correct IssueResponse presented in parameter.
     *
     * @param issue : The issue entity to save in the DB.
     * @param issueResponse : The issue response used to save the DB entries.
     */
    fun updateRealmIssue(
        issue: KCIssue,
        issueResponse: IssueV4Response,
        issuePosition: Int?,
        parentVersion: KCVersion,
    ) {
        // Set or update all the issue values parsed in the response
        issue.parentVersion = parentVersion


        if (issuePosition != null) {
            issue.position = issuePosition
        }
        issue.inCatalog = true
        issue.name = issueResponse.name

        issue.date = KCDate.asDate(issueResponse.date)

        // The explicit year, month and day are used only when all three are present. Otherwise
        // they come from the parsed date, and without a date all three are cleared.
        if (issueResponse.year != null && issueResponse.month != null && issueResponse.day != null) {
            issue.year = issueResponse.year!!
            issue.month = issueResponse.month!!
            issue.day = issueResponse.day!!
        } else if (issue.date != null) {
            issue.year = KCDate.getYearMonthDay(issue.date!!)[0]
            issue.month = KCDate.getYearMonthDay(issue.date!!)[1]
            issue.day = KCDate.getYearMonthDay(issue.date!!)[2]
        } else {
            issue.year = null
            issue.month = null
            issue.day = null
        }
        // set 0 instead of null when no number is provided
        issue.number = issueResponse.number?.toInt() ?: 0

        issue.isFree = issueResponse.isFree
        issue.hasRightFromCatalog = issueResponse.hasRight

        // issues having rights from catalog have the right
        if (issue.hasRightFromCatalog) {
            issue.hasRight = true
        }

        // Set the issue product identifier value
        if (issueResponse.productIds?.isNotEmpty() == true) {
            issue.productIdentifier = issueResponse.productIds!![0]
        }

    }

    fun saveResponseToDB(data: IssueV4Response): Set<String> {
        val realm = Utils.getRealmInstance()
        realm.beginTransaction()

        // apiv4 : mid Unique in DB so find first
        val issue = getOrCreateRealmIssue(realm, data.mid)

        // mid : updated
        issue.mid = data.mid

        // year : updated
        issue.year = data.year

        // month : updated
        issue.month = data.month

        // day : updated
        issue.day = data.day

        // date : updated. Transforms string date to Date object
        issue.date = KCDate.asDate(data.date)

        // A missing or empty id list stores an empty string, and the returned set is then empty.
        val productId = data.productIds?.let {
            if (it.isNotEmpty()) {
                it.first()
            } else {
                ""
            }
        } ?: ""
        issue.productIdentifier = productId

        // apiv4 : set inCatalog to true
        issue.inCatalog = true


        // apiv4 :  get parentVersion from realm with parentVersionMid and link issue to it
        data.version?.let { issueVersion ->
            val issueParentVersion = realm.where(KCVersion::class.java)
                .equalTo("mid", issueVersion.mid).findFirst()
            if (issueParentVersion != null) {
                issue.parentVersion = issueParentVersion
            }
        }

        // Get or create the x-ml-pdf release
        val releaseData = data.releases?.firstOrNull { it.format == "x-ml-pdf" }
        if (releaseData != null) {
            var release = releaseData.format?.let {
                KCIssue.getReleaseWithFormat(issue, it)
            }
            if (release == null) {
                release = KCRealm.createWithObjectId(realm, KCIssueRelease::class.java)
                release.format = releaseData.format!!
                realm.insert(release)
            }
            release.parentIssue = issue
            release.size = releaseData.size
        }

        // Update the issue status
        KCIssue.computeStatus(issue)

        realm.commitTransaction()
        realm.close()

        return if (productId.isNotEmpty()) setOf(productId) else emptySet()
    }

    fun updateAddInsForIssue(
        realm: Realm,
        issue: KCIssue,
        issueData: IssueV4Response,
        issuePosition: Int? = null,
        releasePosition: Int? = null
    ): Pair<Int?, Int?> {

        var newIssuePosition = issuePosition
        var newReleasePosition = releasePosition


        issueData.addIns?.let { ins ->
            // Let's create that new Set to store all the mids of the add-ins.
            val addInMids = HashSet<String>()

            for (addInResponse in ins) {
                val currentAddinMid = addInResponse.mid

                // Let's try to retrieve the corresponding metadata in the DB
                val addinRealm: KCIssue = realm.where(KCIssue::class.java)
                    .equalTo("addInParentIssue.objectId", issue.objectId)
                    .equalTo("mid", currentAddinMid)
                    .findFirst() ?: KCRealm.createWithObjectId(realm, KCIssue::class.java)
                    .also {
                        // That issue don't have any add-on yet
                        it.addInParentIssue = issue
                        it.mid = currentAddinMid
                    }

                // Let's mark the add-in as in catalog
                addinRealm.inCatalog = true
                addinRealm.isAddIn = true

                // If a position has been provided, let's use it
                if (newIssuePosition != null) {
                    addinRealm.position = newIssuePosition
                    newIssuePosition++
                }

                // Let's save all the other values provided in the add-in response
                addinRealm.number = addInResponse.number?.toInt() ?: 0
                addinRealm.name = addInResponse.name
                val date = KCDate.asDate(addInResponse.date)
                addinRealm.date = date

                val year = addInResponse.year
                val month = addInResponse.month
                val day = addInResponse.day
                if (year != null && month != null && day != null) {
                    addinRealm.year = year
                    addinRealm.month = month
                    addinRealm.day = day

                } else if (date != null) {
                    val yearMonthDay = KCDate.getYearMonthDay(date)
                    addinRealm.year = yearMonthDay[0]
                    addinRealm.month = yearMonthDay[1]
                    addinRealm.day = yearMonthDay[2]
                } else {
                    addinRealm.year = null
                    addinRealm.month = null
                    addinRealm.day = null
                }

                // For all the releases of that add-in, create or update the corresponding data
                newReleasePosition =
                    updateReleasesForIssue(realm, addinRealm, addInResponse, newReleasePosition)

                // Let's also set the add-in parentVersion from the add-in response version
                updateParentVersion(realm, addinRealm, addInResponse)

                // Update the issue status
                KCIssue.computeStatus(addinRealm)

                // Store that new add-in mid in the Addin set
                addInMids.add(currentAddinMid)

            } // End of Web M&Ds loop

        }

        return Pair(newIssuePosition, newReleasePosition)
    }

    fun getLastIssue(sharedPreferences: SharedPreferences, title: KCTitle): KCIssue? {
        // Let's fetch the KCVersion for that title in DB
        val titleVersion = KcVersionManager.getUserVersion(sharedPreferences, title)

        // If no version, that means the user does not have any. It can be free title or any other title
        if (titleVersion != null) {

            val result = Utils.getRealmInstance().where(KCIssue::class.java)
                .equalTo("isPreview", false)
                .equalTo("isAddIn", false)
                .equalTo("parentVersion.objectId", titleVersion.objectId)
                .findAll()
                .sort("date", Sort.DESCENDING)


            return if (result?.isNotEmpty() == true) {
                result.first()
            } else {
                null
            }

        } else {
            return null
        }
    }
}
