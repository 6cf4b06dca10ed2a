/*
 * Sends a batch of analytics hits to the API's stats add_hits action, with device and app details
 * attached. execute posts a start notice to main-thread listeners, then sets the package name,
 * device model, app label and version, OS release, device id and the statsInfos list as request
 * params and enqueues the request. The request's listener maps its outcome onto triggerSuccess or
 * triggerFailure. finish then posts either the fail or the finish callback, chosen by
 * getResultError. The member id is sent only when a main authenticated member exists and
 * analyticsEnabled is set.
 */
package com.evdarix.lib.mlkc.operations.standard;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.annotation.NonNull;

import com.evdarix.lib.mlkc.context.KCContext;
import com.evdarix.lib.mlkc.context.KCContextListener;
import com.evdarix.lib.mlkc.model.KCMember;
import com.evdarix.lib.mlkc.operations.apirequest.KCAPIRequestOperation;
import com.evdarix.lib.mlkc.operations.base.KCBaseOperation;
import com.evdarix.lib.mlkc.utilities.logger.Log;

import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class KCSendAnalyticsStatsOperation extends KCBaseOperation<KCSendAnalyticsStatsOperation, KCSendAnalyticsStatsOperation.Response> {
    /**
     * Log tag and message prefix, taken from the simple class name.
     */
    public static final String tag = KCSendAnalyticsStatsOperation.class.getSimpleName();

    /**
     * Callbacks delivered on the main thread through the context's main handler; each receives
     * this operation instance.
     */
    public interface ContextListener extends KCContextListener {
        void contextWillStartSendAnalyticsStats(@NonNull KCSendAnalyticsStatsOperation operation);
        void contextDidFinishSendAnalyticsStats(@NonNull KCSendAnalyticsStatsOperation operation);
        void contextDidFailSendAnalyticsStats(@NonNull KCSendAnalyticsStatsOperation operation);
    }

    /**
     * Carries no data; its presence only marks success.
     */
    public static class Response {
        public Response() { super(); }
    }

    // Params
    public boolean analyticsEnabled;
    /**
     * Hit entries sent as the tags param.
     */
    public List<Map<String, Object>> statsInfos;

    /**
     * Runs on the background worker, so listener notifications are posted to the main handler.
     */
    public KCSendAnalyticsStatsOperation(@NonNull KCContext context) {
        super(context, Worker.BACKGROUND);
    }

    @Override
    public void execute() {
        final List<KCContextListener> listeners = mKCCtx.getListeners();

        // Avoids posting an empty runnable when no listener is registered.
        if (listeners.size() > 0) {
            mKCCtx.getMainHandler().post(new Runnable() {
                @Override
                public void run() {
                    for (final KCContextListener listener : listeners) {
                        if (listener instanceof KCSendAnalyticsStatsOperation.ContextListener) {
                            ((KCSendAnalyticsStatsOperation.ContextListener) listener).contextWillStartSendAnalyticsStats(KCSendAnalyticsStatsOperation.this);
                        }
                    }
                }
            });
        }

        if (statsInfos == null) {
            triggerFailure(String.format((Locale) null, "%s: mStatsInfos is not set.", tag));
        }

        // Targets the add_hits action of the stats API.
        final KCAPIRequestOperation op = new KCAPIRequestOperation(mKCCtx, "stats", "add_hits");

        Context c = mKCCtx.getAndroidContext();

        String packageName = c.getPackageName();
        op.addParam("app_id", packageName);
        op.addParam("device_model", Build.MODEL);

        // Looking up this app's own package info; if it throws, app_name and app_version are left
        // out and the request is still sent.
        try {
            PackageInfo pInfo = null;
            // Flags value 0 requests only the basic package info, which includes versionName and
            // applicationInfo.
            pInfo = c.getPackageManager().getPackageInfo(packageName, 0);
            // Loads the application label, whether it is a resource or a plain string.
            op.addParam("app_name", pInfo.applicationInfo.loadLabel(c.getPackageManager()).toString());
            op.addParam("app_version", pInfo.versionName);
        }
        catch (PackageManager.NameNotFoundException e) {
            Log.e(tag, String.format((Locale) null, "Unable to retrieve packageInfo. %s", e.getLocalizedMessage()));
        }

        final KCMember member = KCMember.getMainAuthenticatedMember();
        // Both a signed-in main member and the analyticsEnabled flag are needed before the member
        // id is attached.
        if (member != null && analyticsEnabled) {
            op.addParam("member_id", member.getMid());
        }

        // Sends the text Android followed by Build.VERSION.RELEASE; the null locale applies no
        // localization to the format.
        op.addParam("device_system", String.format((Locale) null, "Android %s", Build.VERSION.RELEASE));
        // The device id is read from context settings, so a device id replaced from a Google
        // account is reported once set.
        op.addParam("device_id", mKCCtx.getSettings().getDeviceId(mKCCtx));
        op.addParam("tags", statsInfos);

        // The API response body is ignored; only success or failure is passed on.
        op.setListener(new KCBaseOperation.Listener<KCAPIRequestOperation, KCAPIRequestOperation.Response>() {
            @Override
            public void onFailure(@NonNull KCAPIRequestOperation op, @NonNull Error error) {
                triggerFailure();
            }

            @Override
            public void onSuccess(@NonNull KCAPIRequestOperation op, KCAPIRequestOperation.Response response) {
                triggerSuccess(new KCSendAnalyticsStatsOperation.Response());
            }
        });

        mKCCtx.enqueueOperation(op);
    }

    @Override
    public void finish() {
        // Listeners are skipped entirely when none are registered.
        final List<KCContextListener> listeners = mKCCtx.getListeners();
        if (listeners.size() > 0) {
            // A non-null result error means one of the failure paths ran, so the fail callback is
            // posted instead of the finish one.
            if (getResultError() != null) {
                mKCCtx.getMainHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        for (final KCContextListener listener : listeners) {
                            if (listener instanceof KCSendAnalyticsStatsOperation.ContextListener) {
                                ((KCSendAnalyticsStatsOperation.ContextListener) listener).contextDidFailSendAnalyticsStats(KCSendAnalyticsStatsOperation.this);
                            }
                        }
                    }
                });
            }
            else {
                mKCCtx.getMainHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        for (final KCContextListener listener : listeners) {
                            if (listener instanceof KCSendAnalyticsStatsOperation.ContextListener) {
                                ((KCSendAnalyticsStatsOperation.ContextListener) listener).contextDidFinishSendAnalyticsStats(KCSendAnalyticsStatsOperation.this);
                            }
                        }
                    }
                });
            }
        }
    }

    // Setters

    public void setAnalyticsEnabled(boolean analyticsEnabled) {
        // Must be set before execute, which reads it when deciding whether to attach member_id.
        this.analyticsEnabled = analyticsEnabled;
    }

    /**
     * Must be set before execute; the list is passed as the tags param.
     */
    public void setStatsInfos(List<Map<String, Object>> statsInfos) {
        this.statsInfos = statsInfos;
    }

}
