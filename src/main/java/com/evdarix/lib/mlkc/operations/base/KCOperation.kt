/*
 * Names the kinds of operation the library runs, with a nested set of negative integer error
 * codes.
 */
package com.evdarix.lib.mlkc.operations.base

enum class KCOperation {
    AUTHENTICATE_MEMBER,
    LOGOUT_MEMBER,
    ISSUE_FOR_VERSION,
    RETRIEVE_RIGHTS,
    RETRIEVE_COMPILED_RIGHTS,
    COMPILE_RIGHTS,
    RETRIEVE_TERMS,
    RETRIEVE_PRODUCTS,
    RETRIEVE_CAROUSEL,
    RETRIEVE_CONSUMABLE,
    RETRIEVE_CATEGORIES,
    RETRIEVE_CATALOG,
    RETRIEVE_ISSUE,
    SUMMARY_FOR_ISSUE,
    SEND_ANALYTICS_TASK,
    RETRIEVE_SALES;

    /**
     * Each constant carries a fixed code, so a received number can be matched against errorCode to
     * find its constant.
     */
    enum class Error(val errorCode: Int) {
        MAX_IP(-42210),
        FORGOTTEN_PASSWORD(-42212)
    }

}
