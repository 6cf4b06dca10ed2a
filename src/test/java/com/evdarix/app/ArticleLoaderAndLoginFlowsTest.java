/*
 * Covers three flows once the app is running. An article is written to Realm and then opened
 * through DeepLinkingUtils.parseDeeplink. An authenticate-member error is pushed through
 * RemoteV4Repository.emitError after the account module is shown, and must raise the maxip popup
 * text. A running SsoLoginActivity receives a cancel link through newIntent and must switch its
 * fallback view to the error message. Each trigger is followed by a settle or idle before the
 * assertions, because the UI changes arrive as posted work.
 */
package com.evdarix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.evdarix.backend.BackendRule;
import com.evdarix.components.view.FallbackView;
import com.evdarix.dependencyinjection.repository.remoteV4.RemoteV4Repository;
import com.evdarix.lib.mlkc.model.feed.KCFeedArticle;
import com.evdarix.lib.mlkc.operations.base.KCOperation;
import com.evdarix.lib.mlkc.utilities.Utils;
import com.evdarix.mlks.R;
import com.evdarix.mlks.module.feed.article.ArticleFragment;
import com.evdarix.mlks.module.login.SsoLoginActivity;
import com.evdarix.mlks.utils.DeepLinkingUtils;
import com.evdarix.networking.v4.model.dto.base.NetworkErrorResponseV4;

import io.realm.Realm;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * The started app's article loader, its login failure popups and the SSO redirect to a running
 * login screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = AppStart.QUALIFIERS)
public class ArticleLoaderAndLoginFlowsTest {

    @ClassRule
    public static final BackendRule BACKEND = new BackendRule();

    @Test
    public void articleDeepLinkOpensTheStoredArticle() throws Exception {
        AppActivity activity = AppStart.launch(15000).get();
        // The article is stored in its own transaction, and the Realm is closed before the link is
        // parsed. Its mid A-1 is the last path segment of the link.
        Realm realm = Utils.getRealmInstance();
        realm.executeTransaction(r -> {
            KCFeedArticle article = new KCFeedArticle();
            article.setMid("A-1");
            article.setTitle("Rain at last");
            article.setContent("<p>It rained.</p>");
            // copyToRealmOrUpdate requires the class to have a primary key. It replaces an
            // existing row with the same key instead of failing.
            r.copyToRealmOrUpdate(article);
        });
        realm.close();

        assertTrue(DeepLinkingUtils.parseDeeplink(activity, "evdarix-com.evdarix.app://news/article/A-1"));
        AppStart.settle(3000);

        // The fragment change lands only after the settle, so the container is read then.
        Fragment shown = activity.getSupportFragmentManager().findFragmentById(R.id.app_main_container);
        assertTrue(String.valueOf(shown), shown instanceof ArticleFragment);
        assertEquals("Rain at last", ((ArticleFragment) shown).article.getTitle());
    }

    @Test
    public void loginRefusedForTooManyAddressesShowsItsPopup() throws Exception {
        AppActivity activity = AppStart.launch(15000).get();
        com.evdarix.mlks.utils.Utils.displayAccountModule(activity, true);
        AppStart.settle(2000);

        // The popup is shown through posted work, so the main looper is idled before ShadowDialog
        // is read.
        RemoteV4Repository.INSTANCE.emitError(KCOperation.AUTHENTICATE_MEMBER,
                new NetworkErrorResponseV4("too many addresses", -42210)).subscribe();
        shadowOf(Looper.getMainLooper()).idle();

        // getLatestDialog returns the most recently shown dialog, so any dialog opened after the
        // popup would be the one read.
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(activity.getString(R.string.ks_core_popup_fail_authentication_text_maxip), message.getText().toString());
    }

    @Test
    public void redirectToRunningSsoLoginIsHandled() throws Exception {
        // Built directly, without AppStart.launch. The intent comes from the companion's
        // newIntent, with null as its second argument.
        ActivityController<SsoLoginActivity> controller = Robolectric.buildActivity(SsoLoginActivity.class,
                SsoLoginActivity.Companion.newIntent(RuntimeEnvironment.getApplication(), null)).setup();
        AppStart.settle(3000);
        // While the screen waits, its message container is GONE. Only the cancel link below makes
        // it visible.
        FallbackView fallback = controller.get().findViewById(R.id.ssoLoginFallbackView);
        // The login form is open in the browser; the screen still waits.
        assertEquals(View.GONE, fallback.getMessageContainer().getVisibility());

        // Delivers the cancel link to the running activity, as onNewIntent does, instead of
        // creating a second instance.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("evdarix://cancel")));
        AppStart.settle(1000);

        assertEquals(View.VISIBLE, fallback.getMessageContainer().getVisibility());
        assertEquals(controller.get().getString(R.string.login_sso_error_title), fallback.getTitleView().getText().toString());
    }
}
