/*
 * Gives the kiosk application its configuration: every createAppConfiguration call returns a new
 * AppConfiguration instance.
 */
package com.evdarix.app.generated;

import com.evdarix.app.AppConfiguration;
import com.evdarix.mlks.config.KSConfiguration;
import com.evdarix.mlks.core.KSApplication;

/**
 * The application of this app: the kiosk application with the app's configuration.
 */
public class BaseApplication extends KSApplication {

    @Override
    public KSConfiguration createAppConfiguration() {
        return new AppConfiguration();
    }
}
