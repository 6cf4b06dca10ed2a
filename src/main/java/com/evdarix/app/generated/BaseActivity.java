/*
 * Gives the kiosk root activity its configuration: every createAppConfiguration call builds a new
 * AppConfiguration. Being abstract, it is used through a subclass.
 */
package com.evdarix.app.generated;

import androidx.annotation.NonNull;

import com.evdarix.app.AppConfiguration;
import com.evdarix.mlks.config.KSConfiguration;
import com.evdarix.mlks.core.KSRootActivity;

/**
 * Root activity of this app: the kiosk root activity with the app's configuration.
 */
public abstract class BaseActivity extends KSRootActivity {

    @NonNull
    @Override
    public KSConfiguration createAppConfiguration() {
        return new AppConfiguration();
    }
}
