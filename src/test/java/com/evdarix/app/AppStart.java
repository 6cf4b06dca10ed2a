/*
 * Runs the app under Robolectric with native graphics at one fixed English phone configuration,
 * and writes PNG images of what it shows. launch creates the manifest's content providers, sets up
 * AppActivity and then calls settle. settle alternates real-time looper idling with sleeps until
 * KCBaseOperation's pending list has stayed empty long enough, or a deadline passes. render lays
 * out and draws the decor view into a bitmap under target. The other test classes reuse
 * QUALIFIERS, launch and settle, so their screen size and timing follow this class.
 */
package com.evdarix.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.evdarix.backend.BackendRule;
import com.evdarix.lib.mlkc.operations.base.KCBaseOperation;
import com.evdarix.mlks.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start (not a test, not run by `mvn test`): the app's Application and launcher activity under
 * Robolectric, against the backend stand-in, as a phone shows them. Saves the first launch's
 * tutorial to target/app-start-tutorial.png, then (tutorial closed) the root screen to
 * target/app-start.png and the same screen with the drawer open to target/app-start-drawer.png.
 * <p>
 * Run: {@code mvn -o test -Dtest=AppStart}
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = AppStart.QUALIFIERS)
public class AppStart {

    public static final String QUALIFIERS = "en-w360dp-h640dp-xhdpi";

    /**
     * As a JUnit class rule, the BackendRule wraps all tests of the class once instead of each
     * test.
     */
    @ClassRule
    public static final BackendRule BACKEND = new BackendRule();

    /**
     * Creates the manifest's content providers (Firebase's init provider, which creates the
     * FirebaseApp), as Android does when it starts the app's process and Robolectric does not;
     * then launches AppActivity as the launcher does and lets it work (main looper and the kiosk's
     * background operations) until they are done, or maxMillis.
     */
    public static ActivityController<AppActivity> launch(long maxMillis) throws Exception {
        return launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), maxMillis);
    }

    /** The same, the app started by the intent (a link, say) instead of the launcher. */
    public static ActivityController<AppActivity> launch(Intent intent, long maxMillis) throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        // Each provider the package declares is loaded by its class name and created with its own
        // ProviderInfo. asSubclass throws ClassCastException for a name that is not a
        // ContentProvider.
        for (ProviderInfo provider : application.getPackageManager()
                .getPackageInfo(application.getPackageName(), PackageManager.GET_PROVIDERS).providers) {
            Robolectric.buildContentProvider(Class.forName(provider.name).asSubclass(ContentProvider.class)).create(provider);
        }
        // setup() runs create, start, postCreate, resume and visible in order, so the activity is
        // fully up before settle lets queued work run.
        ActivityController<AppActivity> controller = Robolectric.buildActivity(AppActivity.class, intent).setup();
        settle(maxMillis);
        return controller;
    }

    /**
     * Runs the main looper until the kiosk's operations have been done for two seconds (covers and
     * lists load after them), or maxMillis.
     */
    public static void settle(long maxMillis) throws InterruptedException {
        // The 40 quiet rounds come from 40 sleeps of 50 ms, which is the two seconds. Example:
        // with maxMillis 1000 there are at most about 20 rounds, too few for 40, so the loop ends
        // on the deadline.
        long end = System.currentTimeMillis() + maxMillis;
        int quiet = 0;
        while (System.currentTimeMillis() < end && quiet < 40) {
            // The looper's clock moves with real time, so delayed posts and animations run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            // Any pending operation resets the count to zero, so the quiet rounds must be
            // consecutive.
            quiet = KCBaseOperation.getPendingOperations().isEmpty() ? quiet + 1 : 0;
            Thread.sleep(50);
        }
        // A last idle runs what the final round posted without moving the clock, also when the
        // loop stopped on the deadline.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Measures the decor view with EXACTLY specs and lays it out at the display's pixel size, so
     * the image is exactly the screen: 720 by 1280 with the shared qualifiers. The file path is
     * relative to the working directory, and an existing file is overwritten.
     */
    public static File render(AppActivity activity, String name) throws IOException {
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(metrics.widthPixels, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(metrics.heightPixels, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, metrics.widthPixels, metrics.heightPixels);
        Bitmap bitmap = Bitmap.createBitmap(metrics.widthPixels, metrics.heightPixels, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File out = new File("target", name);
        try (FileOutputStream stream = new FileOutputStream(out)) {
            // The quality value has no effect for PNG, which is lossless.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        return out;
    }

    @Test
    public void start() throws Exception {
        AppActivity activity = launch(30000).get();
        // The first launch shows the tutorial; closed as a user would, it leaves the root screen.
        if (activity.tutorialView != null && activity.tutorialView.getParent() != null) {
            System.out.println("The start, tutorial: " + render(activity, "app-start-tutorial.png").getAbsolutePath());
            // A tap on the close button, followed by a short settle, lets the closing finish
            // before the next render.
            activity.tutorialView.closeButton.performClick();
            settle(1000);
        }
        System.out.println("The start: " + render(activity, "app-start.png").getAbsolutePath());

        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        // false opens the drawer without animation, so the short settle only has to run the layout
        // that follows.
        drawer.openDrawer(GravityCompat.START, false);
        settle(1000);
        System.out.println("The start, drawer open: " + render(activity, "app-start-drawer.png").getAbsolutePath());
    }
}
