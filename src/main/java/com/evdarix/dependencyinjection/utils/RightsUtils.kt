/*
 * Converts network right responses into KCRight model objects, singly or as a list. Each result is
 * optionally stamped with the given member id as its account.
 */
package com.evdarix.dependencyinjection.utils

import com.evdarix.lib.mlkc.model.KCRight
import com.evdarix.networking.v5.model.dto.rights.RightResponse

object RightsUtils {

    fun RightResponse.toDao(memberId: String? = null) =
        KCRight().apply {
            mid = this@toDao.id
            issueMid = this@toDao.issueMid
            titleMid = this@toDao.titleMid
            versionMid = this@toDao.versionMid
            issueDate = this@toDao.issueDate
            issueDateEnd = this@toDao.issueDateEnd
            issueDateStart = this@toDao.issueDateStart
            // Issue numbers go through toInt() and stay null when the response has none. Passing
            // no member id leaves accountMid null.
            issueNumber = this@toDao.issueNumber?.toInt()
            issueNumberEnd = this@toDao.issueNumberEnd?.toInt()
            issueNumberStart = this@toDao.issueNumberStart?.toInt()
            accountMid = memberId
        }

    fun List<RightResponse>.toDaoList(memberId: String? = null) = map { it.toDao(memberId) }

}
