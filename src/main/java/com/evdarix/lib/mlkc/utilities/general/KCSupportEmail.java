package com.evdarix.lib.mlkc.utilities.general;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.evdarix.lib.mlkc.context.KCContext;
import com.evdarix.lib.mlkc.utilities.logger.FileLogger;

import java.io.File;

/**
 * Handle create pre-filled support email with log files attached
 */
public final class KCSupportEmail {

    public interface Listener {

        void onIntentReady(Intent intent);
    }

    public static void sendSupportEmail(
            @NonNull KCContext context,
            @NonNull String supportEmail,
            String supportCc,
            @NonNull String defaultEmailSubject,
            @NonNull String defaultEmailBody,
            @NonNull String defaultEmailFooter,
            boolean attachLog,
            @Nullable Listener listener) {

        Context androidContext = context.getAndroidContext();

        // (0) prepare email intent with recipient, subject and body

        Intent mailIntent = new Intent(Intent.ACTION_SENDTO); // create intent with action sendto
        // A bare mailto URI with ACTION_SENDTO restricts resolution to email clients; recipients
        // go in extras.
        mailIntent.setData(Uri.parse("mailto:")); // should only be email apps handle this intent
        mailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{supportEmail});
        mailIntent.putExtra(Intent.EXTRA_SUBJECT, defaultEmailSubject);
        // A null or empty CC is omitted rather than sent as a blank address.
        if (supportCc != null && !supportCc.isEmpty()) {
            mailIntent.putExtra(Intent.EXTRA_CC, new String[]{supportCc});
        }
        mailIntent.putExtra(Intent.EXTRA_TEXT, defaultEmailBody + defaultEmailFooter);

        // (1) log file zip process

        // attach the zipped log files
        if (attachLog) {

            String zipFilePath;
            // The zip is built synchronously on the calling thread before the intent is
            // dispatched.
            zipFilePath = FileLogger.INSTANCE.getZippedLofFiles(androidContext);

            // A plain file URI is handed to another app; receivers may be unable to read it
            // depending on platform file sharing rules.
            mailIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(zipFilePath)));
        }

        // (2) open mail client to send the generated email to predefined support email

        if (listener != null) {
            // The listener sees the finished intent before it is started and may alter it.
            listener.onIntentReady(mailIntent);
        }
        Activity currentActivity = context.getCurrentActivity();
        if (currentActivity != null) {
            try {
                // Without a current activity the email is silently not opened.
                currentActivity.startActivity(mailIntent);
            } catch (ActivityNotFoundException e) { // no email app available on the device
                e.printStackTrace();
            }
        }
    }
}
