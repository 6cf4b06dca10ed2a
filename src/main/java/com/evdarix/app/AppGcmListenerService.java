/*
 * Hands the inherited push listener this app's configuration and names the extra that AppActivity
 * turns into a dialog.
 */
package com.evdarix.app;

import com.evdarix.app.generated.BaseGcmListenerService;
import com.evdarix.mlks.config.KSConfiguration;

public class AppGcmListenerService extends BaseGcmListenerService {
    public static final String EXTRA_DISPLAY_MESSAGE = "KIOSK_DISPLAY_MESSAGE";

    @Override
    public KSConfiguration initConfiguration() {
        return new AppConfiguration();
    }
}
