/*
 * getCredentialsFromUri emits this when the callback's state differs from the stored one.
 */
package com.evdarix.networking.v5.model.error

class InvalidStateError : Throwable()
