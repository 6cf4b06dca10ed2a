/*
 * Loads images into ImageViews through Glide and uses the server's ETag as Glide's cache
 * signature. The ETag is stored in default SharedPreferences under "glide_signature_" plus the
 * URL. When a signature is stored, load shows the cached copy and then checks the ETag with a
 * Volley HEAD request; without one it fetches the image with a GET request. A changed ETag leads
 * to the GET path, whose response is posted to a GlideLoadHandler that saves the new ETag and
 * reloads through Glide under that new signature. All Volley requests share the one static
 * requestQueue, which load creates lazily.
 */
package com.evdarix.mlks.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.preference.PreferenceManager;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.Volley;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.signature.ObjectKey;
import com.evdarix.lib.mlkc.utilities.logger.Log;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Locale;

final public class GlideUtils {
    public static final class FakeNetworkErrorException extends IOException {
        private FakeNetworkErrorException() {
            super();
        }
    }

    public static final @NonNull String TAG = GlideUtils.class.getSimpleName();
    /**
     * Shared by every request in the process and null until the first load call. The enqueue
     * methods do nothing while it is null, so downloadImage and checkImageEtag have no effect
     * before then.
     */
    public static @Nullable RequestQueue requestQueue;

    /**
     * The no-argument Handler constructor binds to the Looper of the constructing thread, and
     * Volley parses responses on its worker threads, so messages bring the Glide call back to the
     * constructing thread. The view is held weakly, so a queued message does not keep a discarded
     * ImageView alive.
     */
    public static final class GlideLoadHandler extends Handler {
        public final @NonNull Context context;
        public final @NonNull String imageUrl;
        public final @NonNull WeakReference<ImageView> viewRef;

        public GlideLoadHandler(@NonNull Context context, @NonNull String imageUrl, @NonNull ImageView view) {
            super();
            this.context = context;
            this.imageUrl = imageUrl;
            this.viewRef = new WeakReference<>(view);
        }

        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // 2016 is the what code enqueueGetRequest gives its message; any other code is
                // ignored.
                case 2016 :
                    Bundle bundle = msg.getData();
                    // Bundle.getString with a default also returns "" when the stored ETag was
                    // null, so a response without an ETag yields an empty signature that is not
                    // persisted below.
                    String signature = bundle.getString("GLIDE_LOAD_ETAG_KEY", "");
                    byte[] buffer = bundle.getByteArray("GLIDE_LOAD_BUFF_KEY");
                    ImageView view = viewRef.get();
                    // Nothing happens if the view was garbage-collected or the message carried no
                    // body array.
                    if (buffer != null && view != null) {
                        if (!signature.isEmpty()) {
                            PreferenceManager.getDefaultSharedPreferences(context).edit().putString("glide_signature_" + imageUrl, signature).apply();
                        }
                        try {
                            // Glide reloads the URL itself rather than decoding buffer. The new
                            // signature gives a different cache key, so DiskCacheStrategy.ALL
                            // cannot serve the copy stored under the old key.
                            RequestOptions options = new RequestOptions()
                                    .dontAnimate()
                                    .signature(new ObjectKey(signature))
                                    .diskCacheStrategy(DiskCacheStrategy.ALL);
                            // Glide.with throws IllegalArgumentException for a destroyed Activity,
                            // so a message arriving that late is dropped.
                            Glide.with(context)
                                    .asBitmap()
                                    .load(imageUrl)
                                    .apply(options)
                                    .into(view);
                        } catch (IllegalArgumentException ex) {
                        }
                    }
            }
        }
    }

    public static @NonNull String getLogTag() {
        return TAG;
    }

    public static void cancelAllRequest() {
        if (requestQueue != null) {
            // The always-true filter cancels every queued and in-flight request, tagged or not.
            requestQueue.cancelAll(request -> true);
        }
    }

    public static void cancelAllRequest(@Nullable String tag) {
        // Matches requests whose getTag equals tag. The requests built here return the tag given
        // at creation, so a load made with a null tag is cancelled only by the no-argument
        // variant.
        if (requestQueue != null && tag != null) {
            requestQueue.cancelAll(tag);
        }
    }

    public static void load(@NonNull Context context, @NonNull String imageUrl, @NonNull ImageView view) {
        load(context, imageUrl, view, null);
    }

    // Downloads the image through a GET request, outside of Glide's cache
    public static void downloadImage(String imageUrl, Handler handler, String tag) {
        enqueueGetRequest(imageUrl, handler, tag);
    }

    // Checks the image ETag through a HEAD request and reloads the image if it has changed on the server
    public static void checkImageEtag(Context context, String imageUrl, Handler handler, String tag) {
        enqueueHeadRequest(context, imageUrl, handler, tag);
    }

    public static void load(@NonNull Context context, @NonNull String imageUrl, @NonNull ImageView view, @Nullable String tag) {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(context);
        }
        GlideLoadHandler handler = new GlideLoadHandler(context, imageUrl, view);
        // The URL is the only key, so all views showing the same URL share one stored signature.
        String signature = PreferenceManager.getDefaultSharedPreferences(context).getString("glide_signature_" + imageUrl, "");
        //si la signature est déjà dans le cache, tout roule
        if (!signature.isEmpty()) {
            loadWithSignature(context, imageUrl, signature, view, handler, tag);
        }
        //sinon on doit download l'image a la main
        else if (Utils.isConnected(context)) {
            // With no stored signature and no connection, nothing is loaded into the view.
            enqueueGetRequest(imageUrl, handler, tag);
        }
    }

    public static void loadWithSignature(@NonNull Context context, @NonNull String imageUrl, @NonNull String signature, @NonNull ImageView view, @NonNull Handler handler, @Nullable String tag) {
        // Uses the same signature and cache strategy as the handler's reload, so an image saved
        // under that signature is served from Glide's disk cache here.
        RequestOptions lRequestOptions = new RequestOptions()
                .signature(new ObjectKey(signature))
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .dontAnimate(); // suppresses animations
        Glide.with(context).asBitmap().load(imageUrl)
                .apply(lRequestOptions)
                .listener(new RequestListener<Bitmap>() {
                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                        // Both listener methods return false, so Glide still applies the result or
                        // error to the view. On a miss for this signature while online, the image
                        // is downloaded again.
                        if (Utils.isConnected(context)) {
                            //pas de données en cache au bon format, avec la bonne signature, on download l'image
                            downloadImage(imageUrl, handler, tag);
                            return false;
                        }
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                        // On a cache hit while online, every display costs one HEAD request to
                        // detect a changed ETag.
                        if (Utils.isConnected(context)) {
                            //les données étaient en cache, avec la bonne signature, on vérifie que l'etag n'a pas changé
                            checkImageEtag(context, imageUrl, handler, tag);
                            return false;
                        }
                        return false;
                    }
                })
                .into(view);
    }

    public static void enqueueHeadRequest(@NonNull Context context, @NonNull String imageUrl, @NonNull Handler handler, @Nullable String tag) {
        if (requestQueue != null) {
            Request<Object> lRequest = new Request<Object>(Request.Method.HEAD, imageUrl, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // Failures are only logged; the view keeps whatever Glide already showed.
                    Log.e(getLogTag(), String.format((Locale) null, "Error during HEAD request on image resource: %s", imageUrl));
                }
            }) {
                @NonNull
                @Override
                public Response<Object> parseNetworkResponse(@NonNull NetworkResponse response) {
                    // A missing ETag gives null, which never equals the stored string, so a server
                    // that sends none triggers a download on every check.
                    String signature = response.headers.get("ETag");
                    String oldSignature = PreferenceManager.getDefaultSharedPreferences(context).getString("glide_signature_" + imageUrl, "");
                    if (!oldSignature.equals(signature)) {
                        //la signature est modifié, on force glide à recharger l'image
                        downloadImage(imageUrl, handler, tag);
                    }
                    // The result carries no payload and deliverResponse does nothing; all effects
                    // happen in this parse step on Volley's thread.
                    return Response.success(null, HttpHeaderParser.parseCacheHeaders(response));
                }

                @Override
                public void deliverResponse(Object response) {
                    // No behaviour
                }

                @Override
                public Object getTag() {
                    return tag;
                }
            };
            // Volley's own cache is bypassed, so each request reaches the server instead of
            // replaying a stored response.
            lRequest.setShouldCache(false);
            requestQueue.add(lRequest);
        }
    }

    public static void enqueueGetRequest(@NonNull String imageUrl, @NonNull Handler handler, @Nullable String tag) {
        if (requestQueue != null) {
            Request<Object> lRequest = new Request<Object>(Request.Method.GET, imageUrl, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.e(getLogTag(), String.format((Locale) null, "Error during GET request on image resource: %s", imageUrl));
                }
            }) {
                @NonNull
                @Override
                public Response<Object> parseNetworkResponse(@NonNull NetworkResponse response) {
                    String signature = response.headers.get("ETag");
                    // obtainMessage targets this handler with what 2016, the code GlideLoadHandler
                    // switches on.
                    Message msg = handler.obtainMessage(2016);
                    Bundle dataBundle = msg.getData();
                    dataBundle.putString("GLIDE_LOAD_ETAG_KEY", signature);
                    dataBundle.putByteArray("GLIDE_LOAD_BUFF_KEY", response.data);
                    msg.setData(dataBundle);
                    // The ETag and body reach the handler's thread through this message; the
                    // request itself delivers nothing.
                    handler.sendMessage(msg);
                    return Response.success(null, HttpHeaderParser.parseCacheHeaders(response));
                }

                @Override
                public void deliverResponse(Object response) {
                    // No behaviour
                }

                @Override
                public Object getTag() {
                    return tag;
                }
            };
            lRequest.setShouldCache(false);
            requestQueue.add(lRequest);
        }
    }
}
