package com.evdarix.mlks.module.base;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import androidx.annotation.Nullable;

import com.trello.rxlifecycle2.components.support.RxAppCompatActivity;
import com.trello.rxlifecycle2.components.support.RxFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import io.reactivex.subjects.PublishSubject;

/**
 * The app's screens (KSRootActivity, KSFragment) bind their streams with bindToLifecycle(): a
 * stream bound after create must outlive pause/stop and end on destroy.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreenLifecycleBindingTest {

    public static class HostActivity extends RxAppCompatActivity {
        final PublishSubject<Object> source = PublishSubject.create();

        @Override
        protected void onCreate(@Nullable Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            source.compose(bindToLifecycle()).subscribe();
            getSupportFragmentManager().beginTransaction().add(new HostedFragment(), "screen").commitNow();
        }
    }

    public static class HostedFragment extends RxFragment {
        final PublishSubject<Object> source = PublishSubject.create();

        @Override
        public void onCreate(@Nullable Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            source.compose(bindToLifecycle()).subscribe();
        }
    }

    @Test
    public void bindToLifecycleEndsStreamsOnDestroy() {
        ActivityController<HostActivity> controller = Robolectric.buildActivity(HostActivity.class).setup();
        HostActivity activity = controller.get();
        HostedFragment fragment = (HostedFragment) activity.getSupportFragmentManager().findFragmentByTag("screen");

        controller.pause().stop();
        assertTrue(activity.source.hasObservers());
        assertTrue(fragment.source.hasObservers());

        controller.destroy();
        assertFalse(activity.source.hasObservers());
        assertFalse(fragment.source.hasObservers());
    }
}
