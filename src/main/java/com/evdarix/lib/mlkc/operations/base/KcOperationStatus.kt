/*
 * Lifecycle state of an operation: started, then failed or succeeded.
 */
package com.evdarix.lib.mlkc.operations.base

enum class KcOperationStatus {
    STARTED,
    FAILED,
    SUCCEEDED
}
