/*
 * Link row model whose click action defaults to a no-op and can be reassigned later.
 */
package com.evdarix.mlks.module.login.models

data class LoginLinkItemModel(
    val description: String?,
    val buttonText: String,
    var buttonClickListener: () -> Unit = {}
) : LoginItemModel()
