/*
 * Fetches one issue by its mid from the API, stores it in Realm and then chains further
 * operations. execute posts a start notification to the main thread, fails at once on an empty
 * mid, and otherwise enqueues an "issue"/"retrieve" request. On a parsed response, storeIssue
 * writes the first issue and then goes on to product retrieval when the issue has a product
 * identifier. After that it goes to rights compilation, which runs only when raw rights are
 * enabled. Each step ends the operation through triggerFailure or triggerSuccess. finish posts to
 * the main thread, where the registered Listener instances hear of success or failure.
 */
package com.evdarix.lib.mlkc.operations.standard

import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.evdarix.lib.mlkc.context.KCContext
import com.evdarix.lib.mlkc.context.KCContextListener
import com.evdarix.lib.mlkc.model.KCIssue
import com.evdarix.lib.mlkc.model.KCIssueRelease
import com.evdarix.lib.mlkc.model.KCVersion
import com.evdarix.lib.mlkc.operations.apirequest.KCAPIRequestOperation
import com.evdarix.lib.mlkc.operations.base.KCBaseOperation
import com.evdarix.lib.mlkc.operations.dtos.GetIssueDto
import com.evdarix.lib.mlkc.utilities.Utils
import com.evdarix.lib.mlkc.utilities.general.KCDate
import com.evdarix.lib.mlkc.utilities.general.KCRealm
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers

class KCGetIssueOperation(context: KCContext, val issueMid: String) : KCBaseOperation<KCGetIssueOperation, KCGetIssueOperation.Response> (context, Worker.BACKGROUND) {

    interface Listener : KCContextListener {
        fun onStartGetIssue(issueMid: String)
        fun onFailureGetIssue(issueMid: String)
        fun onSuccessGetIssue(issueMid: String)
    }

    class Response

    /**
     * Parses the API response body, taken as a string, into GetIssueDto.
     */
    val gson = Gson()

    override fun execute() {
        // The start callbacks run on the main thread; any error they throw goes to ignoreError and
        // is dropped.
        Single
                .just(Any())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(::onStartOnMainThread, ::ignoreError)

        // An empty mid fails before any request is made, though the start notification has already
        // been posted.
        if (issueMid.isEmpty()) {
            triggerFailure("Issue mid is not set")
            return
        }

        requestIssue()
    }

    private fun requestIssue() {
        val apiOp = KCAPIRequestOperation(mKCCtx, "issue", "retrieve")

        // Only the "x-ml-pdf" format is requested, and product ids only for the configured payment
        // service provider; storeIssue later looks for a release in this same format.
        apiOp.addParam("accept_formats", listOf("x-ml-pdf"))
        apiOp.addParam("issue", issueMid)
        apiOp.addParam("with_product_ids", listOf(mKCCtx.settings.paymentServiceProvider))
        apiOp.addParam("with_parents", true)

        apiOp.setListener(object : KCBaseOperation.Listener<KCAPIRequestOperation, KCAPIRequestOperation.Response> {

            override fun onFailure(unused: KCAPIRequestOperation?, error: KCBaseOperation.Error?) {
                triggerFailure()
            }

            override fun onSuccess(unused: KCAPIRequestOperation?, body: KCAPIRequestOperation.Response?) {
                if (body != null) {
                    try {
                        val dto = gson.fromJson<GetIssueDto>(body.toString(), GetIssueDto::class.java)

                        // Only the first issue in value is used; an empty list, a null body or
                        // malformed JSON all fall through to triggerFailure with no message.
                        if (!dto.value.isEmpty()) {
                            storeIssue(dto.value.first())
                            return
                        }
                    } catch(exception : JsonSyntaxException){
                        // A malformed response is reported as a failure below
                    }
                }

                triggerFailure()
            }
        })

        mKCCtx.enqueueOperation(apiOp)
    }

    /**
     * Reached only when the stored issue has a product identifier; success here leads on to rights
     * compilation, so the product is always retrieved before rights are compiled.
     */
    private fun requestProduct(productId: String) {
        val productOp = KCRetrieveProductsOperation(mKCCtx)

        productOp.setProductIdentifiers(listOf(productId))

        productOp.setListener(object : KCBaseOperation.Listener<KCRetrieveProductsOperation, KCRetrieveProductsOperation.Response> {

            override fun onFailure(unused: KCRetrieveProductsOperation?, error: KCBaseOperation.Error?) {
                triggerFailure("Unable to retrieve product")
            }

            override fun onSuccess(unused: KCRetrieveProductsOperation?,  body: KCRetrieveProductsOperation.Response?) {
                requestRightsCompilation()
            }
        })

        mKCCtx.enqueueOperation(productOp)
    }

    private fun requestRightsCompilation() {
        // With raw rights disabled, the chain ends here with success and KCCompileRightsOperation
        // is never enqueued.
        if (!mKCCtx.settings.isRawRightsEnabled){
            triggerSuccess(Response())
            return
        }

        val compileRightsOp = KCCompileRightsOperation(mKCCtx)

        compileRightsOp.setIssueMid(issueMid)

        compileRightsOp.setListener(object : KCBaseOperation.Listener<KCCompileRightsOperation, KCCompileRightsOperation.Response> {

            override fun onFailure(unused: KCCompileRightsOperation?, error: KCBaseOperation.Error?) {
                triggerFailure("Unable to compile right")
            }

            override fun onSuccess(unused: KCCompileRightsOperation?, body: KCCompileRightsOperation.Response?) {
                triggerSuccess(Response())
            }
        })

        mKCCtx.enqueueOperation(compileRightsOp)
    }

    override fun finish() {
        Single
                .just(Any())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(::onFinishOnMainThread, ::ignoreFinishError)
    }

    internal fun onStartOnMainThread(unused: Any) {
        notifyStart()
    }

    internal fun onFinishOnMainThread(unused: Any) {
        notifyResult()
    }

    private fun ignoreError(throwable: Throwable) {
        // Errors are intentionally ignored
    }

    private fun ignoreFinishError(throwable: Throwable) {
        // Errors are intentionally ignored
    }

    private fun notifyStart() {
        // Listeners that do not implement Listener become null in the cast and are skipped.
        mKCCtx.listeners
                .map { it as? Listener }
                .forEach { it?.onStartGetIssue(issueMid) }
    }

    private fun notifyFailure() {
        mKCCtx.listeners.map { it as? Listener }
                .forEach { it?.onFailureGetIssue(issueMid) }
    }

    private fun notifyResult() {
        // A non-null resultError selects the failure callbacks; otherwise every Listener gets the
        // success callback.
        if (resultError != null) {
            notifyFailure()
        } else {
            notifySuccess()
        }
    }

    private fun notifySuccess() {
        mKCCtx.listeners
                .map { it as? Listener }
                .forEach { it?.onSuccessGetIssue(issueMid) }
    }

    private fun storeIssue(issueDto: com.evdarix.lib.mlkc.operations.dtos.GetIssueDto.IssueDto) {
        val realm = Utils.getRealmInstance()

        // The lookup runs before the transaction starts: an issue with the same mid is updated in
        // place, otherwise a new one is created inside the transaction.
        var issue = realm.where(KCIssue::class.java).equalTo("mid", issueDto.mid).findFirst()

        realm.beginTransaction()

        if (issue == null) {
            issue = KCRealm.createWithObjectId(realm, KCIssue::class.java)
            realm.insert(issue)
        }

        // issue cannot be null here, since it was either found or just created.
        issue!!.mid = issueDto.mid
        // Year is assigned from the response, like the month and day.
        issue.year = issueDto.year
        issue.month = issueDto.month
        issue.day = issueDto.day
        issue.date = KCDate.asDate(issueDto.date)
        // Only the first product id is kept, e.g. ["a", "b"] gives "a"; an empty list gives "",
        // which later skips product retrieval.
        val productIdentifier = if (!issueDto.productIds.isEmpty()) issueDto.productIds.first() else ""
        issue.productIdentifier = productIdentifier
        issue.inCatalog = true

        val parentVersion = issueDto.version
        // The parent version is linked only if a KCVersion with that mid is already stored;
        // otherwise any earlier link is left as it was.
        if (parentVersion != null) {
            val version = realm.where(KCVersion::class.java).equalTo("mid", parentVersion.mid).findFirst()
            if (version != null) {
                issue.parentVersion = version
            }
        }

        val pdfRelease = issueDto.releases.firstOrNull { it.format == "x-ml-pdf" }

        if (pdfRelease != null) {
            // An existing release of this format on the issue is reused; a new one is created only
            // when none exists, so repeated fetches do not duplicate it.
            var release: KCIssueRelease? = KCIssue.getReleaseWithFormat(issue, pdfRelease.format)

            if (release == null) {
                release = KCRealm.createWithObjectId(realm, KCIssueRelease::class.java)
                release!!.setFormat(pdfRelease.format)
                realm.insert(release)
            }

            release!!.parentIssue = issue
            release.size = pdfRelease.size
        }

        // Status is computed after the fields and the release are set, within the same
        // transaction.
        KCIssue.computeStatus(issue)

        realm.commitTransaction()
        // Realm is committed and closed before the follow-up operations are enqueued.
        realm.close()

        if (productIdentifier.isNotEmpty()) {
            requestProduct(productIdentifier)
        } else {
            requestRightsCompilation()
        }
    }
}
