/*
 * getCredentialsFromUri emits this when no state was generated beforehand.
 */
package com.evdarix.networking.v5.model.error

class NoStateError : Throwable()
