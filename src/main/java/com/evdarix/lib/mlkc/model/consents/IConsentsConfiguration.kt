/*
 * Exposes two switches: whether consent is enabled and whether exempt mode is enabled.
 */
package com.evdarix.lib.mlkc.model.consents

interface IConsentsConfiguration {
    val isConsentEnabled: Boolean
    val isExemptModeEnabled: Boolean
}
