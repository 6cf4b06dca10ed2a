/*
 * Tests issue purchases end to end: KCRetrieveProductsOperation and KCPurchaseProductOperation run
 * through KCGooglePlayPurchaseBackend, wrapped in WatchedBackend, with the billing client's test
 * purchases and the backend served by BackendRule. Store purchases are signed with a fresh RSA key
 * pair whose public half is handed to the backend, so signature checks pass for purchases built
 * here. serverRights asks the backend directly, over JSON-RPC, how many rights the device holds,
 * which shows whether a purchase was registered and whether that happened before the store
 * confirmation. After each test the test purchases are cleared so the next test starts with an
 * unpaid store.
 */
package com.evdarix.lib.mlkc.operations.standard;

import static com.evdarix.lib.mlkc.operations.standard.KCIssueReleaseOperationsTest.await;
import static com.evdarix.lib.mlkc.operations.standard.KCIssueReleaseOperationsTest.kioskContext;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import androidx.annotation.NonNull;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.evdarix.backend.BackendRule;
import com.evdarix.lib.mlkc.context.KCContext;
import com.evdarix.lib.mlkc.context.RequestContext;
import com.evdarix.lib.mlkc.model.KCIssue;
import com.evdarix.lib.mlkc.model.KCProduct;
import com.evdarix.lib.mlkc.operations.base.KCBaseOperation;
import com.evdarix.lib.mlkc.utilities.Utils;
import com.evdarix.lib.mlkc.utilities.general.KCRealm;
import com.evdarix.lib.mlkc.utilities.purchase.backend.KCIPurchaseBackend;
import com.evdarix.lib.mlkc.utilities.purchase.backend.KCIPurchaseBackendListener;
import com.evdarix.lib.mlkc.utilities.purchase.backend.googleplay.KCGooglePlayPurchaseBackend;
import com.evdarix.mlks.R;
import com.evdarix.mlks.utils.RestoreUtils;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import io.realm.Realm;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.After;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * Purchases of an issue through KCPurchaseProductOperation, the Google Play backend and the billing stand-in, against
 * the backend stand-in. The licence key pair is the test's own.
 */
@RunWith(RobolectricTestRunner.class)
public class KCPurchaseWithStoreTest {

    /**
     * Started once for the class; storePurchaseIsRegisteredThenConsumed records a store purchase
     * in its state.
     */
    @ClassRule
    public static final BackendRule BACKEND = new BackendRule();

    /** The test's own licence key pair, also given to the app by other tests that need purchases. */
    public static final KeyPair LICENCE = licence();

    /**
     * A 2048-bit RSA pair, generated once when the class loads, so every test in the JVM shares
     * it; a checked failure is rethrown unchecked because a static initialiser cannot throw it.
     */
    private static KeyPair licence() {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            return generator.generateKeyPair();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The store's answer: the purchase data signed with the licence's private key. */
    private static Purchase purchase(String sku, String token) throws Exception {
        // Map.of fixes no key order, so the JSON text may differ between runs; that does no harm,
        // because the signature covers this exact string and the Purchase carries the same string.
        String json = new Gson().toJson(Map.of("orderId", "GPA." + token, "productId", sku, "purchaseToken", token,
                "purchaseTime", System.currentTimeMillis(), "purchaseState", 0));
        // SHA1withRSA over the UTF-8 bytes of the JSON; the Base64 signature goes into the
        // Purchase next to the JSON and must verify with the public key handed to the backend in
        // WatchedBackend.
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(LICENCE.getPrivate());
        signer.update(json.getBytes(UTF_8));
        return new Purchase(json, Base64.getEncoder().encodeToString(signer.sign()));
    }

    /** Rights the backend stand-in holds for the device (v4 right/retrieve, raw). */
    private static JsonArray serverRights(String deviceId) throws Exception {
        // The same point of sale and auth values that kioskContext sets; "raw" is sent as true,
        // and the envelope is a JSON-RPC 2.0 "retrieve" call with a random id.
        Map<String, Object> params = new HashMap<>();
        params.put("device_id", deviceId);
        params.put("raw", true);
        params.put("point_of_sale", "POS-KIOSK-1");
        params.put("auth", Map.of("business", "POS-KIOSK-1", "basic_auth", "kiosk-app:7c1e9b24d5"));
        Map<String, Object> envelope = Map.of("jsonrpc", "2.0", "method", "retrieve", "id", UUID.randomUUID().toString(), "params", params);
        // POSTs the envelope and returns result.value from the reply; a reply without a result
        // object ends in an exception rather than an empty array.
        HttpURLConnection c = (HttpURLConnection) new URL("https://api.publisher.example/4.0/right").openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(new Gson().toJson(envelope).getBytes(UTF_8));
        }
        try (InputStream in = c.getInputStream()) {
            return new Gson().fromJson(new String(in.readAllBytes(), UTF_8), JsonObject.class).getAsJsonObject("result").getAsJsonArray("value");
        }
    }

    /** The Google Play backend, noting whether the stand-in held the right when a purchase was confirmed. */
    private static final class WatchedBackend implements KCIPurchaseBackend {
        /**
         * Every interface call is passed to this backend unchanged, except that confirmPurchase
         * first takes a count.
         */
        final KCGooglePlayPurchaseBackend store;
        final String deviceId;
        /**
         * One entry per confirmPurchase call: the number of rights the server held just before the
         * call was passed on.
         */
        final List<Integer> rightsAtConfirm = new ArrayList<>();

        WatchedBackend(KCContext context, Activity activity) {
            // The public key goes in as Base64 of its encoded form, the half matching the private
            // key that purchase() signs with.
            store = new KCGooglePlayPurchaseBackend(context, activity, Base64.getEncoder().encodeToString(LICENCE.getPublic().getEncoded()));
            // Read once, so confirmPurchase queries the server with the same device id the app
            // uses.
            deviceId = context.getSettings().getDeviceId(context);
        }

        @NonNull @Override public String getPaymentServiceProviderSlug() { return store.getPaymentServiceProviderSlug(); }
        @Override public void initialize() { store.initialize(); }
        @Override public void purchase(@NonNull String payload, @NonNull String productIdentifier) { store.purchase(payload, productIdentifier); }
        @Override public void restoreTransactions() { store.restoreTransactions(); }
        @Override public void retrievePrices(@NonNull Collection<String> productIdentifiers) { store.retrievePrices(productIdentifiers); }
        @Override public void setActivity(@NonNull Activity activity) { store.setActivity(activity); }
        @Override public void setListener(KCIPurchaseBackendListener listener) { store.setListener(listener); }
        @Override public void destroy() { store.destroy(); }

        @Override
        public void confirmPurchase(@NonNull String payload, @NonNull String productIdentifier) {
            try {
                // Counting before delegating shows whether the right was registered before the
                // store was asked to confirm; the checked exception is wrapped because the
                // interface method declares none.
                rightsAtConfirm.add(serverRights(deviceId).size());
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            store.confirmPurchase(payload, productIdentifier);
        }
    }

    @After
    public void noStorePurchases() {
        // Clears the INAPP test purchases, so a purchase from one test never appears in the next.
        BillingClient.setPurchasesForTest(BillingClient.SkuType.INAPP, Collections.emptyList());
    }

    /**
     * Stores an issue with its mid and product identifier, computes its status in the same
     * transaction and returns the object id for later re-reads.
     */
    private static String issue(String mid, String sku) {
        Realm realm = Utils.getRealmInstance();
        realm.beginTransaction();
        KCIssue issue = KCRealm.createWithObjectId(realm, KCIssue.class);
        issue.setMid(mid);
        issue.setProductIdentifier(sku);
        KCIssue.computeStatus(issue);
        realm.commitTransaction();
        return issue.getObjectId();
    }

    private static KCIssue issueOf(String objectId) {
        return KCRealm.findFirst(Utils.getRealmInstance(), KCIssue.class, objectId);
    }

    /** Runs an operation to its end; returns its error, or null. */
    private static <T extends KCBaseOperation<T, R>, R> KCBaseOperation.Error run(KCContext context, T operation) throws Exception {
        context.enqueueOperation(operation);
        await(operation.getClass().getSimpleName(), operation::isFinished);
        // finish() is already queued on the worker: wait for it, then for what it posts
        AtomicBoolean finished = new AtomicBoolean();
        // The marker runs only after everything queued before it on the background handler,
        // including the pending finish().
        context.getBackgroundHandler().post(() -> finished.set(true));
        await("its finish", finished::get);
        // Running the main looper's pending tasks lets the listeners see the end before the error
        // is read.
        shadowOf(Looper.getMainLooper()).idle();
        return operation.getResultError();
    }

    private static WatchedBackend storeFor(KCContext context) throws Exception {
        // The backend needs an Activity; Robolectric builds one and takes it through setup.
        WatchedBackend backend = new WatchedBackend(context, Robolectric.buildActivity(Activity.class).setup().get());
        context.setPurchaseBackend(backend);
        // Waits until the context reports that purchases can be made, so the operations below
        // never run against a store that is not yet set up.
        await("the store to be set up", context::canMakePurchases);
        return backend;
    }

    @Test
    public void unpaidStoreSellsNothingAndReachesNoPurchaseEndpoint() throws Exception {
        KCContext context = kioskContext();
        storeFor(context);
        String issueId = issue("I-LEDGER-0302", "kiosk.issue.ledger.0302");

        // The store knows no price: the product is not valid and the issue is not for sale
        KCRetrieveProductsOperation products = new KCRetrieveProductsOperation(context);
        products.setProductIdentifiers(List.of("kiosk.issue.ledger.0302"));
        // Null means no error: retrieving succeeds even though the product comes out INVALID.
        assertNull(run(context, products));
        KCProduct product = KCIssue.getProduct(issueOf(issueId));
        assertEquals(KCProduct.Status.INVALID, KCProduct.getStatus(product));
        assertEquals(KCIssue.Status.NONE, KCIssue.getStatus(issueOf(issueId)));

        // Even with a product taken for valid, the store's purchase flow ends unpaid
        Realm realm = Utils.getRealmInstance();
        realm.beginTransaction();
        // The status is changed inside a write transaction on this thread's Realm, as Realm
        // requires for managed objects.
        KCProduct.setStatus(product, KCProduct.Status.VALID);
        realm.commitTransaction();
        KCPurchaseProductOperation purchase = new KCPurchaseProductOperation(context, RequestContext.none());
        purchase.setProductIdentifier("kiosk.issue.ledger.0302");
        purchase.setIssueObjectId(issueId);
        // The purchase must end with an error whose code is 1.
        assertEquals(1, run(context, purchase).code);

        assertFalse(issueOf(issueId).getHasRight());
        // No right held on the server shows the purchase never reached the backend.
        assertEquals(0, serverRights(context.getSettings().getDeviceId(context)).size());
    }

    @Test
    public void storePurchaseIsRegisteredThenConsumed() throws Exception {
        KCContext context = kioskContext();
        // Consuming after purchase is switched on, so at the end the store must hold no purchase.
        context.getSettings().setConsumeInAppPurchase(true);
        WatchedBackend backend = storeFor(context);
        String issueId = issue("I-LEDGER-0301", "kiosk.issue.ledger.0301");

        // What the store holds and its server confirms, for this test only
        String token = "token-" + UUID.randomUUID();
        // A random token keeps this purchase apart from any other the shared backend has recorded.
        BillingClient.setPurchasesForTest(BillingClient.SkuType.INAPP, List.of(purchase("kiosk.issue.ledger.0301", token)));
        // The backend records the same token and SKU, so it accepts the purchase when the library
        // registers it.
        BACKEND.state().recordStorePurchase(token, "kiosk.issue.ledger.0301");

        KCRetrieveProductsOperation products = new KCRetrieveProductsOperation(context);
        products.setProductIdentifiers(List.of("kiosk.issue.ledger.0301"));
        assertNull(run(context, products));
        // With a store purchase present, retrieving leaves the issue PURCHASABLE, unlike the
        // unpaid case.
        assertEquals(KCIssue.Status.PURCHASABLE, KCIssue.getStatus(issueOf(issueId)));

        KCPurchaseProductOperation purchase = new KCPurchaseProductOperation(context, RequestContext.none());
        purchase.setProductIdentifier("kiosk.issue.ledger.0301");
        purchase.setIssueObjectId(issueId);
        assertNull(run(context, purchase));

        // Registered through purchase/purchase_issue before the store was asked to consume it
        assertEquals(List.of(1), backend.rightsAtConfirm);
        assertTrue(issueOf(issueId).getHasRight());
        assertEquals(KCIssue.Status.OWNED, KCIssue.getStatus(issueOf(issueId)));
        // A separate client with no-op listeners asks what the store still holds; an empty list
        // shows the purchase was consumed.
        BillingClient client = BillingClient.newBuilder(context.getAndroidContext()).setListener((r, p) -> { }).build();
        client.startConnection(new BillingClientStateListener() {
            @Override public void onBillingSetupFinished(@NonNull BillingResult result) { }
            @Override public void onBillingServiceDisconnected() { }
        });
        assertTrue(client.queryPurchases(BillingClient.SkuType.INAPP).getPurchasesList().isEmpty());
    }

    @Test
    public void restoreFindsNothingInAnUnpaidStore() throws Exception {
        KCContext context = kioskContext();
        storeFor(context);

        // Restore shows its outcome as a toast, which is what the test waits for.
        RestoreUtils.restore(context.getAndroidContext(), context.getPurchaseManager());
        await("the restore's answer", () -> ShadowToast.getLatestToast() != null);
        // The toast text must equal the app's "no purchases" string resource, and the server must
        // still hold no rights.
        assertEquals(context.getAndroidContext().getString(R.string.ks_popup_restore_purchases_no_purchases), ShadowToast.getTextOfLatestToast());
        assertEquals(0, serverRights(context.getSettings().getDeviceId(context)).size());
    }
}
