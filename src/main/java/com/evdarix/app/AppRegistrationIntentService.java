/*
 * Background job that fetches the Firebase Cloud Messaging token, keeps it in
 * KSActionsUtils.FIREBASE_TOKEN and queues a push/register API call carrying it. It then
 * subscribes the device to fixed topics and broadcasts REGISTRATION_COMPLETE locally. onHandleWork
 * first reads the application's KC into the kc field, and sendRegistrationToServer relies on that.
 * Whether the server took the token is kept as a boolean under SENT_TOKEN_TO_SERVER in the default
 * shared preferences. A failed token fetch sets it to false, and a successful API reply sets it to
 * true.
 */
package com.evdarix.app;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.JobIntentService;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.messaging.FirebaseMessaging;
import com.evdarix.app.generated.BaseConfiguration;
import com.evdarix.lib.mlkc.KC;
import com.evdarix.lib.mlkc.KCConfig;
import com.evdarix.lib.mlkc.operations.apirequest.KCAPIRequestOperation;
import com.evdarix.lib.mlkc.operations.base.KCBaseOperation;
import com.evdarix.lib.mlkc.utilities.logger.Log;
import com.evdarix.mlks.core.KSApplication;
import com.evdarix.mlks.utils.KCUtils;
import com.evdarix.mlks.utils.KSActionsUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class AppRegistrationIntentService extends JobIntentService {
    public static final String TAG = AppRegistrationIntentService.class.getName();
    /**
     * JobIntentService needs every enqueue for this class to use the same job id.
     */
    public static final int JOB_ID = 1;
    public static final String[] TOPICS = {"global", "mlkc"};
    public static final String REGISTRATION_COMPLETE = "registrationComplete";
    public static final String SENT_TOKEN_TO_SERVER = "sentTokenToServer";
    /**
     * Set at the start of each job. If it stays null, server registration is skipped, but topic
     * subscription and the broadcast still happen.
     */
    public @Nullable KC kc;

    public static void enqueueWork(Context context, Intent intent) {
        enqueueWork(context, AppRegistrationIntentService.class, JOB_ID, intent);
    }

    @Override
    public void onHandleWork(@NonNull Intent intent) {

        kc = ((KSApplication) getApplication()).getKC();

        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        FirebaseMessaging fm = FirebaseMessaging.getInstance();

        // The listener runs once the token task completes, which may be after onHandleWork has
        // returned. Nothing past the failure branch runs without a token.
        fm.getToken().addOnCompleteListener(task -> {
            if (!task.isSuccessful()) {
                Log.w(TAG, "Fetching FCM registration token failed", task.getException());
                sharedPreferences.edit().putBoolean(SENT_TOKEN_TO_SERVER, false).apply();
                return;
            }

            // Get the token
            final String token = task.getResult();

            Log.e("sendRegistrationToServer", "registration token received");

            // Save it for reference
            KSActionsUtils.FIREBASE_TOKEN = token;

            // This only queues the request, so the broadcast below goes out before the server
            // replies. It marks that a token was received, not that the server accepted it.
            sendRegistrationToServer(token);

            subscribeToTopics();

            // Notify UI that registration has completed.
            Intent registrationComplete = new Intent(REGISTRATION_COMPLETE);
            LocalBroadcastManager.getInstance(this).sendBroadcast(registrationComplete);
        });

    }

    public final void subscribeToTopics() {
        FirebaseMessaging pubSub = FirebaseMessaging.getInstance();
        // Each subscribeToTopic call is started in turn for both topics, and the results are not
        // awaited.
        for (String topic : TOPICS) {
            Log.e("subscribeTopics", topic);
            pubSub.subscribeToTopic(topic);
        }
    }

    public void sendRegistrationToServer(String token) {

        if (kc == null) {
            Log.e("sendRegistrationToServer", "MLKC null null");
            return;
        }

        // A fresh configuration builds the client config, which is loaded into kc's context before
        // the request is queued.
        BaseConfiguration ksConfiguration = new AppConfiguration();

        final Set<String> marketingCarouselSourceUrls = new HashSet<>();

        // The carousel set ends up with zero or one URL, because a null source URL is not added.
        if (ksConfiguration.marketingCarouselViewSourceUrlForCatalog() != null) {
            marketingCarouselSourceUrls.add(ksConfiguration.marketingCarouselViewSourceUrlForCatalog());
        }

        KCConfig config = KCUtils.fromKSConfigAndSp(kc.context(), getApplicationContext(), ksConfiguration).withCarouselSourceUrls(marketingCarouselSourceUrls);

        KCUtils.loadConfig(kc.context(), config);

        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        KCAPIRequestOperation operation = new KCAPIRequestOperation(kc.context(), "push", "register");

        // constant push provider for Google Play
        operation.addParam("push_provider", "google_play");

        // getting device id
        operation.addParam("device_id", kc.settings().getDeviceId(kc.context()));

        Map<String, Object> params = new HashMap<>();

        params.put("token", token);
        params.put("app_id", getApplicationContext().getPackageName());
        params.put("sandbox", false);

        operation.addParam("params", params);

        // Only a successful reply writes the flag. A failure leaves any earlier value unchanged.
        operation.setListener(new KCBaseOperation.Listener<KCAPIRequestOperation, KCAPIRequestOperation.Response>() {
            @Override
            public void onSuccess(KCAPIRequestOperation operation, KCAPIRequestOperation.Response result) {
                sharedPreferences.edit().putBoolean(SENT_TOKEN_TO_SERVER, true).apply();
            }

            @Override
            public void onFailure(KCAPIRequestOperation operation, KCBaseOperation.Error error) {

            }
        });

        kc.context().enqueueOperation(operation);
    }
}
