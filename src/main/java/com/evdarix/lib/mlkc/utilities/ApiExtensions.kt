/*
 * Enqueues a KCGetIssueOperation for issueMid only when no pending operation of that class already
 * targets the same issueMid.
 */
package com.evdarix.lib.mlkc.utilities

import com.evdarix.lib.mlkc.context.KCContext
import com.evdarix.lib.mlkc.operations.base.KCBaseOperation
import com.evdarix.lib.mlkc.operations.standard.KCGetIssueOperation

fun getIssue(context: KCContext, issueMid: String) {
    val pendingOperation = KCBaseOperation.getPendingOperations(KCGetIssueOperation::class.java)
            .find { it.issueMid == issueMid }

    // A duplicate request returns without enqueuing.
    if (pendingOperation != null) return

    context.enqueueOperation(KCGetIssueOperation(context, issueMid))
}
