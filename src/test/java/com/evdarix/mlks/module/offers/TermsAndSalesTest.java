/*
 * Runs the whole app under Robolectric against the backend served by BackendRule, with the store's
 * product list and purchases injected through BillingClient's test setters, and checks what the
 * start-up refresh and the purchase flow leave in Realm and on screen. Each test starts an
 * activity, waits with AppStart.settle or the polling await helper, then inspects views or Realm
 * queries. tearDown destroys that activity and empties the injected products and purchases. The
 * application and activity subclasses share configuration(), so both sides see the same flags and
 * key; the last test swaps in BaseApplication and AppActivity instead.
 */
package com.evdarix.mlks.module.offers;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.evdarix.app.AppActivity;
import com.evdarix.app.AppConfiguration;
import com.evdarix.app.AppStart;
import com.evdarix.app.generated.BaseActivity;
import com.evdarix.app.generated.BaseApplication;
import com.evdarix.backend.BackendRule;
import com.evdarix.lib.mlkc.model.KCIssue;
import com.evdarix.lib.mlkc.model.KCRight;
import com.evdarix.lib.mlkc.model.KCSale;
import com.evdarix.lib.mlkc.model.KCTerm;
import com.evdarix.lib.mlkc.model.KCTitle;
import com.evdarix.lib.mlkc.model.KCVersion;
import com.evdarix.lib.mlkc.operations.standard.KCPurchaseWithStoreTest;
import com.evdarix.lib.mlkc.utilities.Utils;
import com.evdarix.lib.mlkc.utilities.general.KCDate;
import com.evdarix.lib.mlkc.utilities.general.KCRealm;
import com.evdarix.mlks.R;
import com.evdarix.mlks.config.KSConfiguration;
import com.evdarix.mlks.config.menu.KSMenuTypeItem;
import com.evdarix.mlks.core.KSRootActivity;
import com.evdarix.mlks.module.kiosk.issue.KSKioskIssueFragment;
import com.evdarix.mlks.utils.KSActionsUtils;
import com.google.gson.Gson;

import io.reactivex.schedulers.Schedulers;
import io.realm.Realm;

import java.security.KeyPair;
import java.security.Signature;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * Terms and sales fetched by the start-up refresh, against the backend stand-in: the Offers screen and the issue
 * detail with offers on and the test's own licence key (the store lists the terms' products with prices), a
 * subscription bought from the Offers screen, and the terms without a key.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = AppStart.QUALIFIERS, application = TermsAndSalesTest.TestApplication.class)
public class TermsAndSalesTest {

    /**
     * Static, so one backend serves every test in the class; the purchase test also writes into
     * its state.
     */
    @ClassRule
    public static final BackendRule BACKEND = new BackendRule();

    /**
     * The private half signs the purchase JSON in the subscription test; the public half reaches
     * the app through licensePublicKey.
     */
    private static final KeyPair LICENCE = KCPurchaseWithStoreTest.LICENCE;

    /** The app's configuration with offers and consumables (so sales) on, and the test's licence key. */
    static KSConfiguration configuration() {
        // Anonymous subclass: only these three methods differ from AppConfiguration, so everything
        // else keeps the app's own values.
        return new AppConfiguration() {
            @Override public boolean offersEnabled() { return true; }
            @Override public boolean consumablesEnabled() { return true; }
            // Base64 of the key's standard encoded form, computed on every call rather than
            // cached.
            @Override public String licensePublicKey() { return Base64.getEncoder().encodeToString(LICENCE.getPublic().getEncoded()); }
        };
    }

    public static class TestApplication extends BaseApplication {
        @Override
        public KSConfiguration createAppConfiguration() {
            return configuration();
        }
    }

    /**
     * Returns the same configuration as TestApplication; if the two disagreed, activity and
     * application code would read different flags.
     */
    public static class TestActivity extends BaseActivity {
        @Override
        public KSConfiguration createAppConfiguration() {
            return configuration();
        }
    }

    /**
     * A fresh instance per test starts this at null; it is kept so tearDown can end whichever
     * activity the test built.
     */
    private ActivityController<? extends KSRootActivity> controller;

    /**
     * Apps of earlier tests are never destroyed here: their refresh loops (every 5 s, on RxJava's schedulers) would
     * log the member out with their own keys. Restarting the schedulers ends them, as a phone runs one app.
     */
    @Before
    public void onlyThisApp() {
        Schedulers.shutdown();
        Schedulers.start();
    }

    @After
    public void tearDown() {
        // The null check covers a test that fails before any activity is built; pause, stop,
        // destroy follow the lifecycle order.
        if (controller != null) controller.pause().stop().destroy();
        // Clearing both injected lists means a later test sees an empty store unless it sets them
        // again itself.
        BillingClient.setSkuDetailsForTest(BillingClient.SkuType.SUBS, Collections.emptyList());
        BillingClient.setPurchasesForTest(BillingClient.SkuType.SUBS, Collections.emptyList());
    }

    /**
     * Builds SkuDetails from a Gson-made JSON object; micros are the price times one million, e.g.
     * 19.99 gives 19990000, while price is only the display string.
     */
    private static SkuDetails subscription(String sku, String price, long micros) throws Exception {
        return new SkuDetails(new Gson().toJson(Map.of("productId", sku, "type", BillingClient.SkuType.SUBS,
                "price", price, "price_amount_micros", micros, "price_currency_code", "EUR")));
    }

    /** Starts the app with the store listing both terms' products, and lets the start-up refresh end. */
    private TestActivity start() throws Exception {
        // These two product ids match the productIdentifier of the two terms, which is how each
        // term gets its listed price.
        BillingClient.setSkuDetailsForTest(BillingClient.SkuType.SUBS, List.of(
                subscription("kiosk.term.ledger.month", "€19.99", 19990000), subscription("kiosk.term.garden.year", "€39.99", 39990000)));
        ActivityController<TestActivity> started = Robolectric.buildActivity(TestActivity.class).setup();
        // Stored before settling so that tearDown can still destroy the activity if settle throws.
        controller = started;
        AppStart.settle(20000);
        return started.get();
    }

    private static KsOffersFragment openOffers(KSRootActivity activity) throws Exception {
        // Asks the root activity for the Offers menu, settles, lays out, then searches the
        // attached fragments; it fails with an AssertionError if none is the offers screen.
        activity.onDisplayMenuAsked(KSMenuTypeItem.OFFERS);
        AppStart.settle(5000);
        layout(activity);
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof KsOffersFragment) return (KsOffersFragment) fragment;
        }
        throw new AssertionError("No offers screen");
    }

    private static void layout(KSRootActivity activity) {
        View root = activity.getWindow().getDecorView();
        // Measures and lays out the decor view at 720 by 1280 exactly; until a layout pass runs,
        // the RecyclerView has no child rows, so getChildAt(0) would return null.
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 720, 1280);
        // Runs the tasks the layout posted to the main looper, such as row binding.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /**
     * Depth-first walk that appends each TextView's text in tree order, buttons included since
     * they extend TextView; it returns the same list so the caller can pass a new one inline.
     */
    private static List<String> texts(View view, List<String> found) {
        if (view instanceof TextView) found.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), found);
        }
        return found;
    }

    private static List<String> versionMids(List<KCVersion> versions) {
        List<String> mids = new ArrayList<>();
        for (KCVersion version : versions) mids.add(version.getMid());
        return mids;
    }

    /**
     * Polls the condition for up to 30 s of wall-clock time; each round advances the main looper
     * 50 ms and really sleeps 50 ms, so both posted UI work and background RxJava threads make
     * progress. An exception from the condition ends the wait at once.
     */
    private static void await(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("Timed out waiting for " + what);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
    }

    @Test
    public void offersListBothTermsWithPricesAndIncludedTitles() throws Exception {
        KsOffersFragment offers = openOffers(start());
        View root = offers.requireView();

        // The cheaper term is the main offer, the other one the grid's row
        assertEquals("Morning Ledger, one month", text(root, R.id.main_subscription_title));
        assertEquals("€19.99", text(root, R.id.main_subscription_price));
        RecyclerView grid = root.findViewById(R.id.subscription_recycler);
        assertEquals(1, grid.getAdapter().getItemCount());
        View row = grid.getChildAt(0);
        assertEquals("Garden Monthly, one year", text(row, R.id.subscription_title));
        assertEquals("€39.99", text(row, R.id.subscription_price));
        // The presenter keys the included versions by term mid; each term here covers one title
        // with one version.
        assertEquals(List.of("V-LEDGER-EN"), versionMids(offers.getPresenter().getVersionsByKCTerm().get("TERM-LEDGER-MONTH")));
        assertEquals(List.of("V-GARDEN-EN"), versionMids(offers.getPresenter().getVersionsByKCTerm().get("TERM-GARDEN-YEAR")));

        // With more versions of the title, the term's first included version is the first in their order
        KCTerm ledger = Utils.getRealmInstance().where(KCTerm.class).equalTo("mid", "TERM-LEDGER-MONTH").findFirst();
        Realm realm = Utils.getRealmInstance();
        realm.beginTransaction();
        // Inserted as D, B, C, A under T-LEDGER, the title the ledger term covers, so an order of
        // A to D in the result shows includedVersions sorts rather than keeping insertion order.
        for (String name : List.of("D", "B", "C", "A")) {
            KCVersion version = KCRealm.createWithObjectId(realm, KCVersion.class);
            version.setMid("V-" + name);
            version.setName(name);
            version.setParentTitle(realm.where(KCTitle.class).equalTo("mid", "T-LEDGER").findFirst());
        }
        realm.commitTransaction();
        assertEquals(List.of("V-A", "V-B", "V-C", "V-D", "V-LEDGER-EN"), versionMids(new ArrayList<>(KSOffersPresenterKt.includedVersions(ledger))));
    }

    @Test
    public void subscribingRegistersTheTermAndTheMemberGetsTheRightAndHerSale() throws Exception {
        TestActivity activity = start();
        // Login is done once right R-1001-1 is in Realm; the later settle lets the rest of the
        // login refresh finish.
        KSActionsUtils.loginMember(activity, "alice@example.test", "opensesame");
        await("the login", () -> Utils.getRealmInstance().where(KCRight.class).equalTo("mid", "R-1001-1").findFirst() != null);
        AppStart.settle(5000);
        // The device id came from the user's Google account earlier
        activity.getKCContext().getSettings().setIsGoogleAccountDeviceId(true);

        // What the store holds and its server confirms, for this test only
        String token = "token-" + UUID.randomUUID();
        // purchaseState 0 with acknowledged false: a purchase the app has not yet acknowledged.
        String json = new Gson().toJson(Map.of("orderId", "GPA." + token, "productId", "kiosk.term.ledger.month",
                "purchaseToken", token, "purchaseTime", System.currentTimeMillis(), "purchaseState", 0, "acknowledged", false));
        // Signs the exact UTF-8 bytes of the JSON with SHA1withRSA; the Purchase gets that JSON
        // and the Base64 signature.
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(LICENCE.getPrivate());
        signer.update(json.getBytes(UTF_8));
        BillingClient.setPurchasesForTest(BillingClient.SkuType.SUBS, List.of(new Purchase(json, Base64.getEncoder().encodeToString(signer.sign()))));
        // Tells the backend this token belongs to the ledger product, so its confirmation of the
        // purchase matches the store's.
        BACKEND.state().recordStorePurchase(token, "kiosk.term.ledger.month");

        // The main button belongs to the ledger term, the cheaper offer, matching the product of
        // the injected purchase.
        openOffers(activity).requireView().findViewById(R.id.main_subscribe_button).performClick();

        // purchase/purchase_with_term granted her a right on the term, which the refresh after the purchase stored
        Realm realm = Utils.getRealmInstance();
        // Waits for exactly two rights of account M-1001 on the ledger term, not just one.
        await("the term's right", () -> realm.where(KCRight.class).equalTo("accountMid", "M-1001")
                .equalTo("termMid", "TERM-LEDGER-MONTH").findAll().size() == 2);
        // and her sale (the sales are fetched again after the purchase): her subscription, renewed automatically
        await("her sale", () -> realm.where(KCSale.class).equalTo("mid", "SALE-1001-1").findFirst() != null);
        // Found by member and automatic renewal rather than by mid, so the assertions check that
        // the sale carries these fields.
        KCSale sale = realm.where(KCSale.class).equalTo("member.mid", "M-1001").equalTo("automaticRenew", true).findFirst();
        assertNotNull(sale);
        assertEquals("TERM-LEDGER-MONTH", sale.getTerm().getMid());
        assertEquals(KCDate.asDate("2030-06-30"), sale.getExpirationDate());
    }

    @Test
    public void issueDetailOfACoveredTitleShowsTheTermPanel() throws Exception {
        TestActivity activity = start();
        // The title's issues, as its screen fetches them
        KCVersion.fetchIssues(activity.getKCContext(), Utils.getRealmInstance().where(KCVersion.class).equalTo("mid", "V-LEDGER-EN").findFirst());
        AppStart.settle(5000);
        KCIssue issue = Utils.getRealmInstance().where(KCIssue.class).equalTo("mid", "I-LEDGER-0303").findFirst();
        KSKioskIssueFragment detail = KSKioskIssueFragment.newInstance(issue);
        activity.pushFragmentToBackStack(detail);
        AppStart.settle(3000);
        // Lays out the pushed fragment so its term panel views exist before they are read.
        layout(activity);

        assertNotNull(detail.contentView.termsDetailView);
        List<String> texts = texts(detail.contentView.termsDetailView, new ArrayList<>());
        // The ledger term covers this issue's title and the garden term does not; each failure
        // message prints every text found.
        assertTrue(texts.toString(), texts.contains("Morning Ledger, one month"));
        assertFalse(texts.toString(), texts.contains("Garden Monthly, one year"));
    }

    @Test
    @Config(application = BaseApplication.class)
    public void withoutKeyTheTermsAreStoredButNotPurchasable() throws Exception {
        controller = Robolectric.buildActivity(AppActivity.class).setup();
        AppStart.settle(20000);

        Realm realm = Utils.getRealmInstance();
        // All conditions sit in one query, so any wrong field makes findFirst return null and the
        // next assertion fail.
        KCTerm ledger = realm.where(KCTerm.class).equalTo("mid", "TERM-LEDGER-MONTH").equalTo("kind", "subscription")
                .equalTo("isAvailable", true).equalTo("productIdentifier", "kiosk.term.ledger.month").findFirst();
        assertNotNull(ledger);
        assertEquals("Morning Ledger, one month", ledger.getName());
        assertEquals(List.of("T-LEDGER"), KCTerm.getScopeTitle(ledger));
        // Both terms are stored with status NONE and none is PURCHASABLE.
        assertEquals(2, realm.where(KCTerm.class).equalTo("rawStatus", KCTerm.Status.NONE.toInt()).findAll().size());
        assertEquals(0, realm.where(KCTerm.class).equalTo("rawStatus", KCTerm.Status.PURCHASABLE.toInt()).findAll().size());
    }
}
