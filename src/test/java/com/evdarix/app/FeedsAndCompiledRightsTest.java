/*
 * Starts the app with a replaced configuration: RSS on, two feed sources and raw rights off. The
 * test then checks what the start stored and requested. The same FeedsConfiguration comes from
 * FeedsApplication, set through @Config, and from FeedsActivity, so the application and the
 * activity read the same settings. A listener on the shared RemoteV4Repository records each
 * operation and status while the activity starts and settles. It is removed in finally, so it
 * stays out of later tests even when the start throws.
 */
package com.evdarix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import androidx.annotation.NonNull;

import com.evdarix.app.generated.BaseActivity;
import com.evdarix.app.generated.BaseApplication;
import com.evdarix.backend.BackendRule;
import com.evdarix.dependencyinjection.repository.remoteV4.RemoteV4Repository;
import com.evdarix.lib.mlkc.model.FeedSource;
import com.evdarix.lib.mlkc.model.feed.KCFeed;
import com.evdarix.lib.mlkc.operations.base.KCOperation;
import com.evdarix.lib.mlkc.operations.base.KcOperationStatus;
import com.evdarix.lib.mlkc.utilities.Utils;
import com.evdarix.mlks.config.KSConfiguration;

import io.realm.Realm;
import io.realm.Sort;

import java.util.ArrayList;
import java.util.List;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The app started with RSS feeds on and compiled (not raw) rights: the periodic refresh that runs
 * at start stores the configured feeds and tells the root screen the compiled rights arrived.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = AppStart.QUALIFIERS, application = FeedsAndCompiledRightsTest.FeedsApplication.class)
public class FeedsAndCompiledRightsTest {

    @ClassRule
    public static final BackendRule BACKEND = new BackendRule();

    /** RSS on with two feed sources, rights compiled by the server. */
    public static class FeedsConfiguration extends AppConfiguration {
        @Override
        public boolean rssEnabled() {
            return true;
        }

        @Override
        public FeedSource[] feedSourceList() {
            // The test expects this order back when the stored feeds are sorted by position:
            // Politics first, Sport second.
            return new FeedSource[]{
                    new FeedSource("Politics", "https://feeds.publisher.example/politics.xml"),
                    new FeedSource("Sport", "https://feeds.publisher.example/sport.xml")};
        }

        @Override
        public boolean kioskEnableRawRights() {
            return false;
        }
    }

    public static class FeedsApplication extends BaseApplication {
        @Override
        public KSConfiguration createAppConfiguration() {
            return new FeedsConfiguration();
        }
    }

    public static class FeedsActivity extends BaseActivity {
        @NonNull
        @Override
        public KSConfiguration createAppConfiguration() {
            return new FeedsConfiguration();
        }
    }

    @Test
    public void startStoresTheConfiguredFeedsAndAnnouncesCompiledRights() throws Exception {
        List<String> events = new ArrayList<>();
        // Each event is recorded as the operation and the status joined by a space, the same form
        // the final assertion builds.
        RemoteV4Repository.APIRequestListener listener = (operation, status, response, error) -> events.add(operation + " " + status);
        RemoteV4Repository.INSTANCE.getListeners().add(listener);
        try {
            // Built without AppStart.launch, so the manifest's content providers are not created
            // for this start.
            Robolectric.buildActivity(FeedsActivity.class,
                    new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
            AppStart.settle(15000);
        } finally {
            RemoteV4Repository.INSTANCE.getListeners().remove(listener);
        }

        Realm realm = Utils.getRealmInstance();
        // Only enabled feeds are counted, sorted by position, so index 0 is the first configured
        // source.
        List<KCFeed> feeds = realm.where(KCFeed.class).equalTo("disabled", false).sort("position", Sort.ASCENDING).findAll();
        assertEquals(2, feeds.size());
        assertEquals("Politics", feeds.get(0).getTitle());
        assertEquals("https://feeds.publisher.example/sport.xml", feeds.get(1).getRawContentUrl());
        realm.close();

        // The recorded events serve as the failure message, showing which operations did run.
        assertTrue(events.toString(), events.contains(KCOperation.RETRIEVE_COMPILED_RIGHTS + " " + KcOperationStatus.SUCCEEDED));
    }
}
