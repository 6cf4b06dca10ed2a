/*
 * Builds DIModule the way the application does and runs member flows against the server held by
 * the class rule. One test checks that a V4 login stores the member and its rights. Another checks
 * that a wrong password is refused with an error code and that a stored member whose password no
 * longer matches is logged out at refresh. A third checks that a V5 call with a rejected access
 * token refreshes its tokens and succeeds. dependencies() builds a fresh module for each test, and
 * login() chains authentication, member storage and rights refresh into one blocking call.
 */
package com.evdarix.dependencyinjection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.net.Uri;

import app.kc.setup.params.StartupKCParameter;

import com.evdarix.backend.BackendRule;
import com.evdarix.dependencyinjection.repository.remoteV4.RemoteV4Repository;
import com.evdarix.lib.mlkc.KC;
import com.evdarix.lib.mlkc.config.RefreshConfiguration;
import com.evdarix.lib.mlkc.dependencies.repository.rights.IRightsRepository;
import com.evdarix.lib.mlkc.model.KCIssue;
import com.evdarix.lib.mlkc.model.KCRight;
import com.evdarix.lib.mlkc.model.authentication.MLAuthConfiguration;
import com.evdarix.lib.mlkc.utilities.Utils;
import com.evdarix.networking.ApiConfiguration;
import com.evdarix.networking.v4.model.dto.base.NetworkErrorResponseV4;
import com.evdarix.networking.v5.model.dao.auth.TokenCredentials;
import com.evdarix.networking.v5.repository.ICredentialsRepository;

import io.realm.Realm;

import java.util.concurrent.TimeUnit;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The dependency module built as KSApplication builds it, against the backend stand-in: the V4 member
 * login with its rights, the error codes that log a member out, and the V5 token refresh on a 401.
 */
@RunWith(RobolectricTestRunner.class)
public class DIModuleLoginTest {

    @ClassRule
    public static final BackendRule BACKEND = new BackendRule();

    /** The app's configuration holding the stand-in's kiosk, member database and v5 client. */
    static class StandInApiConfiguration extends ApiConfiguration {
        @Override public String getKioskBasicAuth() { return "kiosk-app:7c1e9b24d5"; }
        @Override public String getKioskPointOfSaleMid() { return "POS-KIOSK-1"; }
        @Override public String getMemberDatabaseMid() { return "MDB-KIOSK-1"; }
        @Override public String getDeviceDatabaseMid() { return "MDB-KIOSK-1"; }
        @Override public String getClientId() { return "kiosk-android"; }
        @Override public String getClientSecret() { return "b9f3c2d8e1a4"; }
    }

    private final Application app = RuntimeEnvironment.getApplication();

    /** As KSApplication.onCreate: the start-up KC, then initDependenciesModule (login method V4). */
    private DIModule dependencies() {
        // A new KC is built on every call, so each test gets its own context.
        KC kc = new KC(app, StartupKCParameter.INSTANCE);
        return new DIModule(app, kc.context(), new StandInApiConfiguration(), new MLAuthConfiguration(), new RefreshConfiguration());
    }

    /** KSActionsUtils.loginMember's steps: authenticate, store the member, invalidate and refresh the rights. */
    private static void login(DIModule deps, String login, String password) {
        IRightsRepository rights = deps.getRightsRepository();
        // The steps run in order: authenticate, store the member with its login and password,
        // invalidate the rights, then refresh them. blockingAwait throws on any error in the
        // chain, so a failed login fails the test.
        RemoteV4Repository.INSTANCE.authenticateMember(deps.getApiConfiguration(), login, password, deps.getKcContext())
                .flatMapCompletable(member -> deps.getMemberStore().saveConnectedMember(login, password, member.getMid(), member.getInfo(), deps.getContext()))
                .andThen(rights.invalidate().andThen(rights.refreshRights()))
                .blockingAwait();
    }

    @Test
    public void v4LoginStoresTheMemberAndItsRights() {
        DIModule deps = dependencies();
        login(deps, "alice@example.test", "opensesame");

        assertEquals("M-1001", deps.getMemberStore().getConnectedMember().blockingGet().getMid());
        // Both the stored member and the login repository's validity check must agree after login.
        assertTrue(deps.getLoginRepository().isMemberConnectionValid().blockingGet());
        try (Realm realm = Utils.getRealmInstance()) {
            // POST right retrieve, raw (the default): her right entry
            assertEquals("T-LEDGER", realm.where(KCRight.class).equalTo("mid", "R-1001-1").findFirst().getTitleMid());

            // compiled: the issues her right covers, with their release
            deps.getKcContext().getSettings().setRawRightsEnabled(false);
            deps.getRightsRepository().invalidate().blockingAwait();
            deps.getRightsRepository().refreshRights().blockingAwait();
            KCIssue covered = realm.where(KCIssue.class).equalTo("mid", "I-LEDGER-0301").findFirst();
            assertTrue(covered.getHasRight());
            assertEquals(Integer.valueOf(3), covered.getMonth());
            assertNotNull(KCIssue.getReleaseWithFormat(covered, "x-ml-pdf"));
            // The uncovered issue is never stored.
            assertNull(realm.where(KCIssue.class).equalTo("mid", "I-LEDGER-0303").findFirst());
        }
    }

    @Test
    public void wrongPasswordIsRefusedAndLogsTheStoredMemberOut() {
        DIModule deps = dependencies();
        // test() waits up to 30 seconds. The error must be the V4 error response carrying exactly
        // the code checked below.
        RemoteV4Repository.INSTANCE.authenticateMember(deps.getApiConfiguration(), "alice@example.test", "guess", deps.getKcContext())
                .test().awaitDone(30, TimeUnit.SECONDS)
                .assertError(e -> e instanceof NetworkErrorResponseV4 && ((NetworkErrorResponseV4) e).getErrorCode() == -42203);

        // a member whose password changed on the server: the next member refresh logs him out
        deps.getMemberStore().saveConnectedMember("alice@example.test", "guess", "M-1001", null, app).blockingAwait();
        // Invalidating first makes refreshMember check the stored member with the wrong password;
        // the rejection clears the stored member.
        deps.getMemberRepository().invalidate().blockingAwait();
        deps.getMemberRepository().refreshMember().blockingAwait();
        assertNull(deps.getMemberStore().getConnectedMember().blockingGet());
    }

    @Test
    public void v5CallWithARejectedTokenRefreshesItAndRetries() throws Exception {
        DIModule deps = dependencies();
        ICredentialsRepository credentials = deps.getCredentialsRepository();
        // the member signs in on the page the login url opens; the redirect carries the tokens
        String session = Uri.parse(credentials.getLoginUrl(credentials.generateState()).blockingGet()).getQueryParameter("session");
        Request signIn = new Request.Builder().url("https://auth.newsstand.example/oauth2/authorize")
                .post(new FormBody.Builder().add("session", session).add("login", "alice@example.test").add("password", "opensesame").build()).build();
        String location;
        // Redirects are not followed, so the Location header that carries the tokens can be read;
        // try-with-resources closes the response.
        try (Response response = new OkHttpClient.Builder().followRedirects(false).build().newCall(signIn).execute()) {
            location = response.header("Location");
        }
        TokenCredentials signedIn = credentials.getCredentialsFromUri(Uri.parse(location)).blockingGet();
        // The access token is swapped for "revoked" and the real refresh token is kept, so the
        // next V5 call is rejected and must refresh.
        credentials.saveCredentialsForMember(new TokenCredentials("revoked", signedIn.getRefreshToken(), signedIn.getExpiredAt())).blockingAwait();

        // This call returns the member only if the refresh and the retry both happened.
        assertEquals("M-1001", deps.getMemberService().getUserInformation().blockingGet().getId());
        // the server answered the refresh: a new token pair replaced the stored one
        TokenCredentials refreshed = deps.getCredentialsStore().getTokenCredentialsForMember().blockingGet();
        assertNotEquals(signedIn.getRefreshToken(), refreshed.getRefreshToken());
        assertFalse(refreshed.getAccessToken().equals("revoked"));
    }
}
