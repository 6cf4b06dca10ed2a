/*
 * Stands in for a missing login click handler by doing nothing.
 */
package com.evdarix.mlks.module.login

internal class NoOpClickHandler : (String?, String?) -> Unit {
    override fun invoke(email: String?, password: String?) {}

    companion object {
        val INSTANCE = NoOpClickHandler()
    }
}
