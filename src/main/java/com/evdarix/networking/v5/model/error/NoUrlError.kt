/*
 * Throwable with no message or cause, recognised only by its type.
 */
package com.evdarix.networking.v5.model.error

class NoUrlError : Throwable()
