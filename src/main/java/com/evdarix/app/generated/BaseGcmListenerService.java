/*
 * Turns each incoming push message into a notification and asks for registration again when the
 * messaging token changes. Subclasses supply the configuration through initConfiguration, which is
 * called again for every message and every token. The service gives that configuration the
 * application context itself before reading the title or tint colour. A message without text is
 * dropped; a missing title falls back to the kiosk title.
 */
package com.evdarix.app.generated;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Build;

import androidx.annotation.NonNull;

import com.evdarix.app.AppActivity;
import com.evdarix.app.AppGcmListenerService;
import com.evdarix.app.AppRegistrationIntentService;
import com.evdarix.mlks.config.KSConfiguration;
import com.evdarix.mlks.utils.PushNotificationUtils;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

/**
 * Push message service: each message is shown as a notification that opens AppActivity, which
 * displays the message (extra KIOSK_DISPLAY_MESSAGE). A new token is registered again.
 */
public abstract class BaseGcmListenerService extends FirebaseMessagingService {

    /**
     * Called once per message and once per token; the result is not kept between calls.
     */
    public abstract KSConfiguration initConfiguration();

    @Override
    public void onMessageReceived(@NonNull RemoteMessage remoteMessage) {
        KSConfiguration configuration = initConfiguration();
        configuration.setContext(getApplicationContext());

        // A notification payload wins over the "title" and "message" data keys.
        Map<String, String> data = remoteMessage.getData();
        String title = data.get("title");
        String message = data.get("message");
        RemoteMessage.Notification notification = remoteMessage.getNotification();
        if (notification != null) {
            if (notification.getTitle() != null) {
                title = notification.getTitle();
            }
            if (notification.getBody() != null) {
                message = notification.getBody();
            }
        }
        // For example, a data message with only a "title" key and no notification body ends here,
        // and nothing is shown.
        if (message == null) {
            return;
        }
        if (title == null) {
            // kioskTitle is given the service itself as its context.
            title = configuration.kioskTitle(this);
        }

        Intent intent = new Intent(this, AppActivity.class);
        intent.putExtra(AppGcmListenerService.EXTRA_DISPLAY_MESSAGE, message);
        // NEW_TASK is needed to start an activity from outside an activity. SINGLE_TOP lets an
        // AppActivity already on top receive the intent instead of a new copy.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        // FLAG_IMMUTABLE exists only from API 23 (M); older releases get FLAG_UPDATE_CURRENT
        // alone.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }
        // One request code per message, so a pending notification keeps its own message.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, message.hashCode(), intent, flags);

        // The notification is tinted with the configuration's navigation colour.
        PushNotificationUtils.showPushNotification(this, configuration.navigationTintColor(this), title, message, null, null, pendingIntent);
    }

    @Override
    public void onNewToken(@NonNull String token) {
        // The token itself is not passed on: the registration service starts with an empty intent.
        if (initConfiguration().pushEnableNotifications()) {
            AppRegistrationIntentService.enqueueWork(this, new Intent());
        }
    }
}
