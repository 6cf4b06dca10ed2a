package com.evdarix.lib.mlkc.operations.apirequest;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.evdarix.lib.mlkc.context.KCContext;
import com.evdarix.lib.mlkc.context.KCContextListener;
import com.evdarix.lib.mlkc.operations.base.KCBaseOperation;
import com.evdarix.lib.mlkc.utilities.general.KCHTTPRequest;
import com.evdarix.lib.mlkc.utilities.general.KCKeyPath;
import com.evdarix.lib.mlkc.utilities.logger.Log;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.BiConsumer;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * An operation that makes a JSON-RPC request to the remote API.
 *
 * Authentication
 * ---
 *
 * Every API request must contain authentication information, so the corresponding fields are automatically added:
 * - point_of_sale, taken from the context settings
 * - auth.business and auth.basic_auth, taken from the 'auth' property of this operation
 *
 * The 'auth' property is initialized from the context settings and can be replaced with setAuth().
 */
public class KCAPIRequestOperation extends KCBaseOperation<KCAPIRequestOperation, KCAPIRequestOperation.Response>
{
    /**
     * A class that represents the response of a generic API request.
     */
    public static class Response {

        /**
         * The JSON result of the API request.
         */
        @NonNull
        public final Map<String, Object> result;

        /**
         * Constructor.
         *
         * @param result The result of the API request.
         */
        public Response(@NonNull Map<String, Object> result)
        {
            this.result = result;
        }

        /**
         * Turn the response to a JSON string.
         */
        @NonNull
        @Override
        public String toString()
        {
            return getGson().toJson(this.result);
        }

    }

    /**
     * Interface of the KCAPIRequestOperation Context listeners
     */
    public interface ContextListener
    {
        /**
         * Callback when a API Request Operation will start
         *
         * @param operation An apiRequest operation.
         */
        void contextWillStartSendingAPIRequest(KCAPIRequestOperation operation);

        /**
         * Callback when a API Request Operation did finish
         *
         * @param operation An apiRequest operation.
         */
        void contextDidFinishSendingAPIRequest(KCAPIRequestOperation operation);
    }


    @NonNull
    public static final String TAG = "KCAPIRequestOperation";

    // JSON parsing utility.
    @NonNull
    public static final Gson GSON = new Gson();

    // Service to connect to
    @NonNull
    public String service;

    // RPC method to call.
    @NonNull
    public String method;

    // Point of sale to use for the request.
    @Nullable
    public final String pointOfSale;

    // Auth information.
    @NonNull
    public KCAPIRequestAuthInfo auth;

    // Store client parameter as a hash map.
    @NonNull
    public final Map<String, Object> params = new HashMap<>();

    // Request id.
    public final String requestId = UUID.randomUUID().toString();

    /**
     * Constructor.
     *
     * @param kcCtx   The KC context instance.
     * @param service The requested service.
     * @param method  The RPC method.
     */
    public KCAPIRequestOperation(@NonNull KCContext kcCtx, @NonNull String service, @NonNull String method)
    {
        super(kcCtx, Worker.BACKGROUND);
        this.service = service;
        this.method = method;
        this.pointOfSale = kcCtx.getSettings().getPointOfSaleMid();
        this.auth = new KCAPIRequestAuthInfo(kcCtx.getSettings().getAuth().basicAuth, kcCtx.getSettings().getAuth().businessMid);
    }

    /**
     * Add a parameter to the list of request parameters.
     *
     * @param name  Name of the parameter.
     * @param value Value of the parameter.
     */
    public void addParam(String name, Object value)
    {
        params.put(name, value);
    }

    /**
     * Cluster of functions describing how to launch and handle the operation.
     */

    @Override
    public void execute()
    {


        // Listeners are told of the start on the main thread, and that notification is posted
        // before validation. So contextWillStartSendingAPIRequest fires even for a request that
        // fails isValid() at once.
        Single.just(new Object())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new BiConsumer<Object, Throwable>() {
                    @Override
                    public void accept(Object o, Throwable throwable) throws Exception {
                        if (throwable != null){
                            return;
                        }
                        for (KCContextListener kcContextListener : getOperationContext(KCAPIRequestOperation.this).getListeners()){
                            if (kcContextListener instanceof KCAPIRequestOperation.ContextListener){
                                ((ContextListener)kcContextListener).contextWillStartSendingAPIRequest(KCAPIRequestOperation.this);
                            }
                        }
                    }
                });

        // An invalid request fails through triggerFailure, which marks the operation finished and
        // still runs finish(). Context listeners therefore get the finish callback as well.
        if (!this.isValid()) {
            this.triggerFailure("Unable to perform request because it is invalid");
            return;
        }

        // Create the "params" payload.

        Map<String, Object> authPayload = new HashMap<>();
        authPayload.put("business", this.auth.businessMid);
        authPayload.put("basic_auth", this.auth.basicAuth);

        // Caller parameters are copied in after point_of_sale and auth. A parameter named
        // "point_of_sale" or "auth" replaces the built-in value.
        Map<String, Object> paramsPayload = new HashMap<>();
        paramsPayload.put("point_of_sale", this.pointOfSale);
        paramsPayload.put("auth", authPayload);

        for (String key : this.params.keySet()) {
            paramsPayload.put(key, this.params.get(key));
        }

        // Create the final payload.

        Map<String, Object> payload = new HashMap<>();
        // This is the JSON-RPC envelope. The id is this operation's random UUID, so each log line
        // can be matched to its response.
        payload.put("jsonrpc", "2.0");
        payload.put("method", this.method);
        payload.put("id", this.requestId);
        payload.put("params", paramsPayload);

        // Determine URL and body.

        String url = "https://api.publisher.example/4.0/" + this.service;
        String body = GSON.toJson(payload);

        // Credentials are left out of the logged parameters.
        Map<String, Object> loggedParams = new HashMap<>(paramsPayload);
        loggedParams.remove("auth");

        Log.d(TAG, "API / " + this.service + "/" + this.method + " with id : " + this.requestId + " url: " + url);
        Log.d(TAG, "API / " + this.service + "/" + this.method + " with id : " + this.requestId + " params: " + GSON.toJson(loggedParams));

        // Create HTTP request.

        KCHTTPRequest request = new KCHTTPRequest(this.mKCCtx.getAndroidContext(), KCHTTPRequest.Method.POST, url);
        request.addHeader("Content-Type", "application/json; charset=UTF-8");
        request.addHeader("Accept", "application/json");
        request.setBody(body);

        KCHTTPRequest.Listener listener = new KCHTTPRequest.Listener() {

            @Override
            public void onFailure(@NonNull KCHTTPRequest.Error error)
            {
                Log.d(TAG, "API / " + service + "/" + method + " with id : " + requestId + " failure: " + error.code + " - " + error.message);
                // Transport errors keep the HTTP layer's code and message. They do not fall back
                // to the generic -1 code.
                triggerFailure(error.code, error.message);
            }

            @Override
            public void onSuccess(@NonNull KCHTTPRequest.Response response)
            {
                try {
                    Type type = new TypeToken<Map<String, Object>>() {}.getType();
                    // A body of "null" or an empty body parses to a null map rather than throwing.
                    // The checks that follow must cope with that case.
                    Map<String, Object> json = getGson().fromJson(response.text, type);

                    Log.d(TAG, "API / " + service + "/" + method + " with id : " + requestId + " response: " + response.text);

                    // Check for success. If there is no error we are basically good.

                    if (KCKeyPath.get(json, "result.value") != null) {
                        triggerSuccess(new Response(KCKeyPath.getMap(json, "result")));
                    } else {
                        // Two possible errors: an error code, or nothing at all (unspecified error).

                        if (KCKeyPath.get(json, "error.code") != null && KCKeyPath.get(json, "error.message") != null) {
                            triggerFailure(KCKeyPath.getInt(json, "error.code"), KCKeyPath.getString(json, "error.message"));
                        } else {
                            triggerFailure();
                        }
                    }
                } catch (JsonSyntaxException ignored) {
                    Log.d(TAG, "API / " + service + "/" + method + " with id : " + requestId + " error: " + response.text);
                    triggerFailure("Remote responded with malformed JSON string.");
                }

            }

        };

        request.setListener(listener);
        request.start();

    }

    @Override
    public void finish()
    {
        // The finish notification is posted to the main thread. That keeps context listener
        // callbacks on the same thread as the start notification, whichever worker ran finish().
        Single.just(new Object())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new BiConsumer<Object, Throwable>() {
                    @Override
                    public void accept(Object o, Throwable throwable) throws Exception {
                        if (throwable != null){
                            return;
                        }
                        for (KCContextListener kcContextListener : getOwnerContext(KCAPIRequestOperation.this).getListeners()){
                            if (kcContextListener instanceof KCAPIRequestOperation.ContextListener){
                                ((ContextListener)kcContextListener).contextDidFinishSendingAPIRequest(KCAPIRequestOperation.this);
                            }
                        }
                    }
                });

    }

    /**
     * Getters and setters.
     */

    public KCAPIRequestAuthInfo getAuth()
    {
        return this.auth;
    }

    public String getMethod()
    {
        return this.method;
    }

    public String getService()
    {
        return this.service;
    }

    /**
     * Replacing auth only changes later requests. The body is built from this field when execute()
     * runs.
     */
    public void setAuth(KCAPIRequestAuthInfo auth)
    {
        this.auth = auth;
    }

    /**
     * Validation.
     */

    public final boolean isValid()
    {
        // Every check runs, so each missing field is logged before false is returned. An empty
        // service, method, point of sale, business mid or basic auth each makes the request
        // invalid.
        boolean valid = true;

        if (this.service.isEmpty()) {
            Log.e(TAG, "Missing mandatory parameter 'service'");
            valid = false;
        }

        if (this.method.isEmpty()) {
            Log.e(TAG, "Missing mandatory parameter 'method'");
            valid = false;
        }

        if (this.pointOfSale == null || this.pointOfSale.isEmpty()) {
            Log.e(TAG, "Missing mandatory parameter 'pointOfSale'");
            valid = false;
        }

        if (this.auth.businessMid == null || this.auth.businessMid.isEmpty()) {
            Log.e(TAG, "Missing mandatory parameter 'businessMid'");
            valid = false;
        }

        if (this.auth.basicAuth == null || this.auth.basicAuth.isEmpty()) {
            Log.e(TAG, "Missing mandatory parameter 'basicAuth'");
            valid = false;
        }

        return valid;
    }

    private static Gson getGson() {
        return GSON;
    }

    private static KCContext getOperationContext(KCAPIRequestOperation operation){
        return operation.mKCCtx;
    }

    private static KCContext getOwnerContext(KCAPIRequestOperation operation){
        return operation.mKCCtx;
    }
}
