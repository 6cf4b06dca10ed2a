package com.evdarix.mlks.utils;

import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.preference.PreferenceManager;

import com.evdarix.mlks.R;

/**
 * Builds and posts local notifications, unless the user has turned them off in preferences.
 */
public final class PushNotificationUtils {

    /**
     * Show a simple push notification.
     *
     * @param context The context calling the notification.
     * @param color   The accent color of the push notification.
     */
    public static void showPushNotification(@NonNull Context context, @ColorInt int color) {
        // Every optional part is null, so the notification has only the small icon, the color and
        // auto-cancel.
        showPushNotification(context, color, null, null, null, null, null);
    }

    /**
     * Show a simple push notification with a specified title and content.
     *
     * @param context  The context calling the notification.
     * @param color    The accent color of the push notification.
     * @param title    The title of the push.
     * @param content  The content of the push.
     */
    public static void showPushNotification(@NonNull Context context, @ColorInt int color, @Nullable String title, @Nullable String content) {
        showPushNotification(context, color, title, content, null, null, null);
    }

    /**
     * Show a push notification with all the extra parameters
     *
     * @param context  The context calling the notification.
     * @param color    The accent color of the push notification.
     * @param title    The title of the push.
     * @param content  The content text of the push.
     * @param largeIcon A bitmap image as top right icon.
     * @param bigImage A bitmap image replacing the text in big content.
     * @param intent Launch an intent on push click
     */
    public static void showPushNotification(
            @NonNull Context context, @ColorInt int color, @Nullable String title, @Nullable String content,
            @Nullable Bitmap largeIcon, @Nullable Bitmap bigImage, @Nullable PendingIntent intent) {

        // Check if push is enabled
        boolean enabled = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("SP_NOTIFICATION_ENABLED", true);
        // The preference defaults to true, so notifications show until the user turns them off.
        if (enabled){
            // Passed to setDefaults as a bit mask; in NotificationCompat, 3 is DEFAULT_SOUND (1) |
            // DEFAULT_VIBRATE (2), with no default lights.
            int weakSoundAndVibratePush = 3;

            // Posted on the default channel, which the application creates when push is enabled
            // (required from Android 8 on).
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, context.getString(R.string.default_notification_channel_id))
                    .setSmallIcon(R.drawable.push_small_icon)
                    .setContentTitle(title)
                    .setContentText(content)
                    .setAutoCancel(true)
                    .setDefaults(weakSoundAndVibratePush)
                    .setColor(color)
                    .setLargeIcon(largeIcon)
                    .setContentIntent(intent);

            // A big image wins over big text; the text is then used as the expanded summary.
            if (bigImage != null){
                builder.setStyle(new NotificationCompat.BigPictureStyle().bigPicture(bigImage).setBigContentTitle(title).setSummaryText(content));
            } else if (content != null){
                builder.setStyle(new NotificationCompat.BigTextStyle().bigText(content));
            }

            // A random id keeps each notification separate instead of replacing the one before;
            // the range is 0 to Integer.MAX_VALUE - 1, and two ids can clash.
            NotificationManagerCompat.from(context).notify((int) (Math.random()*(Integer.MAX_VALUE)), builder.build());
        }
    }
}
