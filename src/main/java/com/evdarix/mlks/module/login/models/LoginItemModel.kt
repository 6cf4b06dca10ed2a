/*
 * Open base with no members, so login item models can share one list type.
 */
package com.evdarix.mlks.module.login.models

open class LoginItemModel
