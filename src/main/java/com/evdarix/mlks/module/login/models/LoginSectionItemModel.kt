/*
 * Model for a section heading row, holding only its title text.
 */
package com.evdarix.mlks.module.login.models

data class LoginSectionItemModel(
    val title: String
) : LoginItemModel()
