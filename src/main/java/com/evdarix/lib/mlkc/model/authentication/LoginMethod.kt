/*
 * Pairs each supported login method with its string type and resolves a type string back to a
 * constant.
 */
package com.evdarix.lib.mlkc.model.authentication

import java.util.NoSuchElementException

enum class LoginMethod(val type: String) {
    LOGIN_PASSWORD_V4("loginPasswordV4"),
    SUBSCRIBER_NUMBER_V4("subscriberNumberV4"),
    OAUTH2_V5("oauth2V5");

    companion object {
        /**
         * Checks constants in declaration order and returns the first whose type equals the
         * argument exactly. Any other string, including a case variant such as "OAuth2V5", throws
         * NoSuchElementException.
         */
        fun from(type: String): LoginMethod {
            values().forEach {
                if (it.type == type) {
                    return it
                }
            }
            throw NoSuchElementException("Array contains no element matching the predicate.")
        }
    }
}
