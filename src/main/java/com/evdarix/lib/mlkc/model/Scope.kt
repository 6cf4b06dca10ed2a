/*
 * Names the two scopes, device and user, by their lowercase string forms.
 */
package com.evdarix.lib.mlkc.model

enum class Scope {
    DEVICE,
    USER;

    /**
     * The when covers every constant, so adding a constant requires adding its name here.
     */
    fun getName(): String =
        when (this) {
            DEVICE -> "device"
            USER -> "user"
        }
}
