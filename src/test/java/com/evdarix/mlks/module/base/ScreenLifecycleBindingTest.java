/*
 * Checks that the periodic refresh on the title screen stops when the activity stops. The app is
 * started and a stored title is looked up. A scheduler on a test clock is then installed as the
 * computation scheduler, and the title fragment is pushed. The test advances the clock and counts
 * each tick of the periodic streams. It then pauses and stops the activity and checks that moving
 * the clock further adds no ticks.
 */
package com.evdarix.mlks.module.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.evdarix.app.AppActivity;
import com.evdarix.app.AppStart;
import com.evdarix.backend.BackendRule;
import com.evdarix.lib.mlkc.model.KCTitle;
import com.evdarix.lib.mlkc.utilities.Utils;
import com.evdarix.mlks.module.kiosk.title.KSKioskTitleFragment;

import io.reactivex.Scheduler;
import io.reactivex.disposables.Disposable;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * The title screen's lazy-loading refresh (KSKioskTitleFragment, bound with bindUntilEvent(STOP) on
 * the rxlifecycle stand-in) ticks while the screen is started and ends when it stops.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = AppStart.QUALIFIERS)
public class ScreenLifecycleBindingTest {

    /**
     * One backend, shared by the whole class, provides the "T-LEDGER" title.
     */
    @ClassRule
    public static final BackendRule BACKEND = new BackendRule();

    /** The computation scheduler on a test clock, counting the ticks of periodic streams. */
    private static final class Clock extends Scheduler {
        final TestScheduler time = new TestScheduler();
        final AtomicInteger ticks = new AtomicInteger();

        @Override public Worker createWorker() { return time.createWorker(); }
        @Override public long now(TimeUnit unit) { return time.now(unit); }

        @Override
        public Disposable schedulePeriodicallyDirect(Runnable run, long initialDelay, long period, TimeUnit unit) {
            // The counter goes up before the real task runs, so a tick is counted even if the task
            // then fails.
            return time.schedulePeriodicallyDirect(() -> {
                ticks.incrementAndGet();
                run.run();
            }, initialDelay, period, unit);
        }
    }

    @After
    public void resetSchedulers() {
        // Removes the computation handler after each test, so the test clock does not leak into
        // other tests in the same JVM.
        RxJavaPlugins.reset();
    }

    @Test
    public void titleScreenRefreshEndsWhenTheScreenStops() throws Exception {
        ActivityController<AppActivity> app = Robolectric.buildActivity(AppActivity.class).setup();
        AppStart.settle(15000);
        // The title comes from what app start stored; the test fails at once if it is missing.
        KCTitle title = Utils.getRealmInstance().where(KCTitle.class).equalTo("mid", "T-LEDGER").findFirst();
        assertNotNull(title);

        Clock clock = new Clock();
        // Installed after app start and before the fragment is pushed, so the fragment's periodic
        // stream is created on the test clock.
        RxJavaPlugins.setComputationSchedulerHandler(scheduler -> clock);
        app.get().pushFragmentToBackStack(KSKioskTitleFragment.newInstance(title));
        shadowOf(Looper.getMainLooper()).idle();

        // A tick with no advance of the clock means the first tick has no initial delay.
        clock.time.triggerActions();
        assertEquals(1, clock.ticks.get());
        // The refresh interval is five minutes
        clock.time.advanceTimeBy(301, TimeUnit.SECONDS);
        assertEquals(2, clock.ticks.get());

        // Stopping the activity sends the STOP lifecycle event, which the refresh is bound to.
        app.pause().stop();
        clock.time.advanceTimeBy(30, TimeUnit.MINUTES);
        // Thirty minutes, six periods, add no ticks, so the stream was disposed on stop.
        assertEquals(2, clock.ticks.get());
    }
}
