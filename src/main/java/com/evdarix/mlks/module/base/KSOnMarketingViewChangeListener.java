/*
 * A single callback with no arguments, so it carries no details of the change.
 */
package com.evdarix.mlks.module.base;

/**
 * Notified by the root activity when the marketing view could display a different content.
 */
public interface KSOnMarketingViewChangeListener {

    void onMarketingViewChange();
}
