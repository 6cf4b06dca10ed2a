/*
 * Drives the KC core against a backend rule shared by the whole class, building a fresh core and
 * context before each test and writing point-of-sale and auth values into its settings. Each test
 * enqueues work on a context, then pumps the Robolectric main looper through idleUntil until a
 * flag set by a listener changes, so results posted back to the main thread get delivered. The
 * tests check three things: listener callbacks run on the main looper's thread, a rights
 * compilation leaves its background thread's Realm closable with one close, and one catalog
 * invalidation yields a single refresh with two fetch events.
 */
package com.evdarix.lib.mlkc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.kc.setup.params.StartupKCParameter;

import com.evdarix.backend.BackendRule;
import com.evdarix.lib.mlkc.context.KCContext;
import com.evdarix.lib.mlkc.model.KCTitle;
import com.evdarix.lib.mlkc.operations.apirequest.KCAPIRequestOperation;
import com.evdarix.lib.mlkc.operations.base.KCBaseOperation;
import com.evdarix.lib.mlkc.operations.standard.KCCompileRightsOperation;
import com.evdarix.lib.mlkc.operations.standard.KCFetchRemoteCatalogOperation;
import com.evdarix.lib.mlkc.operations.standard.KCRefreshInvalidatedContentsOperation;
import com.evdarix.lib.mlkc.operations.standard.KCRetrieveProductsOperation;
import com.evdarix.lib.mlkc.utilities.Utils;

import io.realm.Realm;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

/**
 * The KC core on the Robolectric application with the startup parameter, against the backend stand-in: operations
 * enqueued on the context report on the main looper, and a refresh fetches what was invalidated.
 */
@RunWith(RobolectricTestRunner.class)
public class KCCoreTest {

    /**
     * Declared as a static class rule, so one backend is set up once for all test methods of this
     * class rather than once per test.
     */
    @ClassRule
    public static final BackendRule BACKEND = new BackendRule();

    /**
     * Rebuilt in setUp before each test from a new KC instance.
     */
    private KCContext context;

    @Before
    public void setUp() {
        // Builds the core on the Robolectric application with the startup parameter singleton;
        // every test except the Realm check works on the context taken from it.
        KC kc = new KC(RuntimeEnvironment.getApplication(), StartupKCParameter.INSTANCE);
        context = kc.context();
        // As KCUtils.loadConfig sets them from the kiosk configuration
        kc.settings().setPointOfSaleMid("POS-KIOSK-1");
        // The auth fields are assigned directly on the object that getAuth returns, and the
        // business mid is given the same value as the point-of-sale mid above.
        kc.settings().getAuth().businessMid = "POS-KIOSK-1";
        kc.settings().getAuth().basicAuth = "kiosk-app:7c1e9b24d5";
    }

    /**
     * Polls the condition every 10 ms for up to 20 s of wall time. Once the deadline passes with
     * the condition still false, the test fails with "timed out".
     */
    private static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        // Wall-clock deadline in ms: a start at t=1000 gives end=21000, and each round asserts
        // that the current time is still below it before idling.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Advances the clock too, so delayed posts to the background workers come due
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
            // The real sleep gives the context's background threads time to run, since idling only
            // drains the main looper.
            Thread.sleep(10);
        }
    }

    @Test
    public void enqueuedOperationAnswersItsListenerOnTheMainLooper() throws Exception {
        // A request built from the two strings shown; its listener records the calling thread and
        // the response.
        KCAPIRequestOperation operation = new KCAPIRequestOperation(context, "category", "retrieve");
        final AtomicReference<KCAPIRequestOperation.Response> response = new AtomicReference<>();
        final AtomicReference<Thread> thread = new AtomicReference<>();
        operation.setListener(new KCBaseOperation.Listener<KCAPIRequestOperation, KCAPIRequestOperation.Response>() {
            @Override
            public void onSuccess(KCAPIRequestOperation op, KCAPIRequestOperation.Response r) {
                thread.set(Thread.currentThread());
                response.set(r);
            }

            @Override
            public void onFailure(KCAPIRequestOperation op, KCBaseOperation.Error error) {
                // Throws with the error's text, so an unexpected failure ends the test with that
                // message instead of leaving response null until the timeout.
                throw new AssertionError(error.toString());
            }
        });

        context.enqueueOperation(operation);
        idleUntil(() -> response.get() != null);

        // The callback must have run on the main looper's thread, not on the thread that carried
        // out the request.
        assertEquals(Looper.getMainLooper().getThread(), thread.get());
        // The response's result map must hold a List under "value".
        assertTrue(response.get().result.get("value") instanceof List);
    }

    @Test
    public void compilingRightsLeavesNoRealmOpenOnTheBackgroundThread() throws Exception {
        // A context of its own, whose background thread runs nothing else
        KCContext own = new KCContext(RuntimeEnvironment.getApplication());
        // Uses an issue mid that this test never stores, set before the operation is enqueued.
        KCCompileRightsOperation compile = new KCCompileRightsOperation(own);
        compile.setIssueMid("I-NOT-STORED");
        own.enqueueOperation(compile);
        // isFinished is polled through idleUntil, which also pumps the main looper in case the
        // operation reports there.
        idleUntil(compile::isFinished);

        // The thread's Realm is closed by the one close of this check
        AtomicBoolean closed = new AtomicBoolean();
        CountDownLatch checked = new CountDownLatch(1);
        // Runs on the background thread the compile used. Realm counts instances per thread, so
        // one getRealmInstance plus one close leaves the Realm closed only if the compile released
        // every instance it opened there.
        own.getBackgroundHandler().post(() -> {
            Realm realm = Utils.getRealmInstance();
            realm.close();
            closed.set(realm.isClosed());
            checked.countDown();
        });
        // Waits up to 10 s for the posted check without idling the main looper, since the check
        // runs on the background handler's thread.
        assertTrue(checked.await(10, TimeUnit.SECONDS));
        assertTrue(closed.get());
    }

    @Test
    public void refreshFetchesTheInvalidatedCatalogOnce() throws Exception {
        final List<String> events = new ArrayList<>();
        // Records each catalog-fetch callback by name, in the order the context calls them.
        context.addListener(new KCFetchRemoteCatalogOperation.ContextListener() {
            @Override
            public void contextWillStartFetchingRemoteCatalog(@NonNull KCFetchRemoteCatalogOperation operation) {
                events.add("start");
            }

            @Override
            public void contextDidFailToFetchRemoteCatalog(@NonNull KCFetchRemoteCatalogOperation operation) {
                events.add("fail");
            }

            @Override
            public void contextDidFinishFetchingRemoteCatalog(@NonNull KCFetchRemoteCatalogOperation operation, @Nullable KCRetrieveProductsOperation retrieveProductsOperation) {
                events.add("finish");
            }
        });

        // Invalidating first gives the refresh something to fetch, so the first
        // refreshInvalidatedContents returns an operation.
        context.invalidateCatalog();
        KCRefreshInvalidatedContentsOperation refresh = context.refreshInvalidatedContents();
        assertNotNull(refresh);
        // Nothing is left invalidated once the refresh started
        assertNull(context.refreshInvalidatedContents());

        final AtomicReference<Object> done = new AtomicReference<>();
        // The listener is attached after the refresh was returned, and done stores either the
        // response or the error so the wait ends either way.
        refresh.setListener(new KCBaseOperation.Listener<KCRefreshInvalidatedContentsOperation, KCRefreshInvalidatedContentsOperation.Response>() {
            @Override
            public void onSuccess(KCRefreshInvalidatedContentsOperation op, KCRefreshInvalidatedContentsOperation.Response r) {
                done.set(r);
            }

            @Override
            public void onFailure(KCRefreshInvalidatedContentsOperation op, KCBaseOperation.Error error) {
                done.set(error);
            }
        });
        // Waits for both the refresh's own result and the context-level finish event, since they
        // arrive through separate callbacks.
        idleUntil(() -> done.get() != null && events.contains("finish"));

        assertTrue(String.valueOf(done.get()), done.get() instanceof KCRefreshInvalidatedContentsOperation.Response);
        // Two events with "finish" among them means a single fetch ran; a second fetch would add
        // at least a second start.
        assertEquals(2, events.size());
        // Titles written by the fetch must be readable through a Realm opened on the test thread.
        assertTrue(Utils.getRealmInstance().where(KCTitle.class).findAll().size() > 0);
    }
}
