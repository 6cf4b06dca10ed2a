/*
 * Mail login row model with four visibility flags and two callbacks that start null and can be
 * assigned after construction.
 */
package com.evdarix.mlks.module.login.models

data class LoginMailItemModel(
    val isDescriptionEnabled: Boolean,
    val isIdentifierEnabled: Boolean,
    val isPasswordEnabled: Boolean,
    val isResetPasswordEnabled: Boolean,
    var loginClickListener: ((id: String, password: String) -> Unit)? = null,
    var resetPasswordClickListener: ((id: String) -> Unit)? = null
) : LoginItemModel()
