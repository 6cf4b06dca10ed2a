/*
 * Re-encrypts every stored KCMember password that is not null, from the key and IV held in the
 * app's string resources to the encryption done by Cryptography. The work is posted to the
 * background handler, runs in one Realm transaction over all members and then reports success.
 */
package com.evdarix.lib.mlkc.operations.migration

import com.evdarix.lib.mlkc.R
import com.evdarix.lib.mlkc.context.KCContext
import com.evdarix.lib.mlkc.model.KCMember
import com.evdarix.lib.mlkc.operations.base.KCBaseOperation
import com.evdarix.lib.mlkc.utilities.Utils
import com.evdarix.lib.mlkc.utilities.general.Cryptography
import com.evdarix.lib.mlkc.utilities.general.KCObfuscator

/**
 *
 * <b>IMPORTANT: INTERNAL USE ONLY</b>
 *
 * Re-encrypts rawPassword from the initial key/iv to the self key/iv
 *
 * Migrate every member whom rawPassword is not null
 */
internal class KCMigrateMemberEncryptionOperation(context : KCContext) : KCBaseOperation<
        KCMigrateMemberEncryptionOperation,
        KCMigrateMemberEncryptionOperation.Response
        >(context, Worker.BACKGROUND) {

    override fun execute() {
        // execute returns at once; the members are changed and success is triggered later, on the
        // background handler's thread.
        mKCCtx.backgroundHandler
                .post { reencryptMembers() }
    }

    private fun reencryptMembers() {
        val realm = Utils.getRealmInstance()
        // One transaction covers every member, so all new values are committed together after the
        // loop.
        realm.beginTransaction()

        val results = realm.where(KCMember::class.java)
                .findAll()

        val cryptography = Cryptography(mKCCtx.androidContext)

        for(member in results) {
            // Members whose rawPassword is null are skipped and stay unchanged.
            val cryptedPassword = member.rawPassword ?: continue

            // Decrypts the stored value with the key and IV read from string resources; the result
            // is what gets re-encrypted below.
            val features = KCObfuscator.decrypt(
                    mKCCtx.androidContext.getString(R.string.cipher_key),
                    mKCCtx.androidContext.getString(R.string.cipher_iv),
                    cryptedPassword
            )

            // If encryptData throws, the stack trace is printed, this member keeps its old value
            // and the loop goes on to the next member.
            try {
                member.rawPassword = cryptography.encryptData(features)
            } catch (e : Exception) {
                e.printStackTrace()
            }
        }

        realm.commitTransaction()

        // Success is reported even when some members could not be re-encrypted.
        triggerSuccess(Response())
    }


    override fun finish() {
    }

    class Response

    companion object {
        val TAG: String? = KCMigrateMemberEncryptionOperation::class.java.simpleName
    }
}
