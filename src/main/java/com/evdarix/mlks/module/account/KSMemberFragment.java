/*
 * Hosts either the login screen or the member info screen in a child container, and picks between
 * them from a Realm query for main members marked authenticated. While its view exists, it is
 * registered with `RemoteV4Repository` and reacts to logout and authentication operations. It
 * shows a loading overlay while an operation is running, then swaps or dismisses the content and
 * emits matching `KSEvent`s. `onStart` reruns the query and refreshes the content, and
 * `showContentFragment` skips the swap when the same screen class is already shown, so repeated
 * starts don't replace the fragment or emit events again.
 */
package com.evdarix.mlks.module.account;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.preference.PreferenceManager;

import com.evdarix.dependencyinjection.repository.remoteV4.RemoteV4Repository;
import com.evdarix.lib.mlkc.model.KCMember;
import com.evdarix.lib.mlkc.operations.base.KCOperation;
import com.evdarix.lib.mlkc.operations.base.KcOperationStatus;
import com.evdarix.lib.mlkc.utilities.Utils;
import com.evdarix.lib.mlkc.utilities.logger.Log;
import com.evdarix.mlks.R;
import com.evdarix.mlks.core.KSRootActivity;
import com.evdarix.mlks.core.events.KSEvent;
import com.evdarix.mlks.core.ui.loading.KSLoadingView;
import com.evdarix.mlks.module.base.KSDialogFragment;
import com.evdarix.mlks.module.base.KSFragment;
import com.evdarix.mlks.module.base.KSModuleContainerInterface;
import com.evdarix.mlks.module.login.LoginFragment;
import com.evdarix.networking.v4.model.dto.base.NetworkErrorResponseV4;
import com.evdarix.networking.v4.model.dto.base.NetworkResponseV4;

import io.reactivex.subjects.PublishSubject;
import io.realm.RealmResults;

import java.util.HashMap;
import java.util.Map;

/**
 * Fragment allowing a member to see its member area and to log out.
 */
public class KSMemberFragment extends KSDialogFragment
        implements KSModuleContainerInterface, RemoteV4Repository.APIRequestListener {

    /**
     * Log tag built from the simple class name.
     */
    public static final String TAG = KSMemberFragment.class.getSimpleName();

    /**
     * Generated once when the class loads, so every instance shares this container id, which the
     * child replace transaction targets.
     */
    public static final int CONTAINER_VIEW_ID = View.generateViewId();
    /**
     * Child fragment now shown in the container; its class is compared to decide whether a new
     * screen is needed.
     */
    @Nullable
    public Fragment currentFragment;
    @Nullable
    public FrameLayout contentContainer;
    @Nullable
    public KSLoadingView loadingView;

    /**
     * Query results refreshed on each `onStart`; an empty, valid result selects the login screen.
     */
    @Nullable
    public RealmResults<KCMember> memberResults;

    @Override
    public Fragment getCurrentFragment() {
        return currentFragment;
    }

    @NonNull
    @Override
    public String getTitle(@NonNull Context context) {
        return context.getString(R.string.ks_account_title);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With forced login and no authenticated main member, the drawer is locked and the dialog
        // can't be cancelled, so the user can only leave by logging in. The lock is undone by
        // `unlockNavigationDrawer` on a successful authentication.
        if (mRootActivity.getAppConfiguration().memberForceLogin()) {
            // check if we have a MAIN member who is authenticated,
            // otherwise - not let him close dialog without auth
            KCMember member = KCMember.getMainAuthenticatedMember();
            if (member == null) {
                ((KSRootActivity) getActivity()).lockNavigationDrawer();
                setCancelable(false);
            }
        }
    }

    @Nullable
    @Override
    public View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (mRootActivity == null) {
            return null;
        }

        // The loading view is added after the container, so it draws on top of the content when
        // visible.
        FrameLayout layout = new FrameLayout(mRootActivity);

        contentContainer = new FrameLayout(mRootActivity);
        contentContainer.setId(CONTAINER_VIEW_ID);
        contentContainer.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        loadingView = new KSLoadingView(mRootActivity);
        loadingView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Hidden until an operation reports `STARTED`.
        loadingView.setVisibility(View.GONE);

        layout.addView(contentContainer);
        layout.addView(loadingView);

        // Registration here is paired with the removal in `onDestroyView`, so callbacks only
        // arrive while `loadingView` and `contentContainer` exist.
        RemoteV4Repository.INSTANCE.getListeners().add(this);

        return layout;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        RemoteV4Repository.INSTANCE.getListeners().remove(this);
    }

    // RemoteV4Repository.APIRequestListener method

    @Override
    public void onRequestChangeListener(@NonNull KCOperation operation, @NonNull KcOperationStatus
            status, @Nullable NetworkResponseV4<?> response, @Nullable Throwable error) {
        // Logs every operation status received, including operations the switch below ignores.
        Log.d(TAG, "onRequestChangeListener: " + operation + " ,status: " + status);
        // Only logout and authentication are handled; other operations fall through with no
        // effect.
        switch (operation) {
            case LOGOUT_MEMBER:
                // Updated before any status check, so a failed logout also hides the overlay.
                updateLoadingState(status);

                if (status == KcOperationStatus.SUCCEEDED) {
                    // clear raw rights refresh time on logout
                    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(requireContext());
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putLong("SP_LAST_RAW_RIGHT_REFRESH_TIME", 0);
                    editor.apply();

                    if (mRootActivity != null) {
                        // Without a web auth URL the dialog stays open and `showContentFragment`
                        // chooses the screen again from `memberResults`. With a web auth URL the
                        // dialog closes and the default module becomes the root instead.
                        if (mRootActivity.getAppConfiguration().memberWebAuthUrl() == null) {
                            showContentFragment();
                        }
                        else {
                            dismiss();
                            mRootActivity.setDefaultModuleAsRootFragment();
                        }
                        // The finish event is emitted in both branches, after the screen change.
                        mRootActivity.getKSEvents().onNext(new KSEvent(KSEvent.Event.CORE_FINISH_LOGOUT, null));
                    }
                }

                break;
            case AUTHENTICATE_MEMBER:
                updateLoadingState(status);

                if (mRootActivity != null) {
                    if (status == KcOperationStatus.FAILED) {

                        mRootActivity.getKSEvents().onNext(new KSEvent(KSEvent.Event.CORE_FAIL_LOGIN, null));

                        // A `NetworkErrorResponseV4` shows a message only for the MAX_IP code, or
                        // for FORGOTTEN_PASSWORD when that string resource is non-empty, and other
                        // codes show nothing. Any other error, including null, since `instanceof`
                        // is false for null, gets the generic failure message.
                        if (error instanceof NetworkErrorResponseV4) {
                            // An empty translation of this resource turns off the
                            // forgotten-password message.
                            final String MESSAGE_OF_CUSTOM_FORGOTTEN_PASSWORD_BY_ERROR_CODE = getString(R.string
                                    .login_forgotten_password_error_message);
                            NetworkErrorResponseV4 networkErrorResponse = (NetworkErrorResponseV4) error;
                            if (networkErrorResponse.getErrorCode() == KCOperation.Error.MAX_IP.getErrorCode()) {
                                mRootActivity.showMessage(R.string.ks_core_popup_error_title,
                                        R.string.ks_core_popup_fail_authentication_text_maxip);
                            } else if (!MESSAGE_OF_CUSTOM_FORGOTTEN_PASSWORD_BY_ERROR_CODE.isEmpty() &&
                                    networkErrorResponse.getErrorCode() ==
                                            KCOperation.Error.FORGOTTEN_PASSWORD.getErrorCode()) {
                                mRootActivity.showMessage(R.string.ks_core_popup_error_title,
                                        R.string.login_forgotten_password_error_message);
                            }
                        } else {
                            mRootActivity.showMessage(R.string.ks_core_popup_error_title,
                                    R.string.ks_core_popup_fail_authentication_text);
                        }
                    } else if (status == KcOperationStatus.SUCCEEDED) {
                        // unlock the navigation drawer right after login
                        mRootActivity.unlockNavigationDrawer();
                        Toast.makeText(mRootActivity, R.string.ks_core_popup_success_authentication_text, Toast.LENGTH_LONG).show();

                        // Closes the dialog before switching the root fragment, as the web-auth
                        // logout branch also does.
                        dismiss();
                        mRootActivity.setDefaultModuleAsRootFragment();

                        Map<String, Object> parameters = new HashMap<>(1);
                        // The freshly authenticated main member is read again from Realm and
                        // passed to listeners under the "member" key.
                        parameters.put("member", KCMember.getMainAuthenticatedMember());

                        mRootActivity.getKSEvents().onNext(new KSEvent(KSEvent.Event.CORE_FINISH_LOGIN, parameters));
                    }
                }

                break;
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Requires both `isMainMember` and `isAuthenticated` to be true; the query runs on each
        // start so the choice below reflects the current stored state.
        memberResults = Utils.getRealmInstance()
                .where(KCMember.class)
                .equalTo("isMainMember", true)
                .equalTo("isAuthenticated", true)
                .findAll();

        showContentFragment();
    }

    /**
     * Any status other than `STARTED`, whether succeeded, failed or another value, hides the
     * overlay.
     */
    public final void updateLoadingState(KcOperationStatus status) {
        if (status == KcOperationStatus.STARTED) {
            loadingView.setVisibility(View.VISIBLE);
        } else {
            loadingView.setVisibility(View.GONE);
        }
    }

    public final void showContentFragment() {
        if (mRootActivity == null) {
            return;
        }

        KSFragment fragment = null;
        // Login is chosen only when the results are valid and empty; null or invalid results fall
        // through to the member info screen.
        if (memberResults != null && memberResults.isValid() && memberResults.size() == 0) {
            fragment = LoginFragment.Companion.newInstance();
        } else {
            fragment = new KSMemberInfoFragment();
        }

        // Present fragment
        if (contentContainer == null ||
                (currentFragment != null && currentFragment.getClass().getName().equals(fragment.getClass().getName()))) {
            return;
        }

        currentFragment = fragment;

        FragmentManager childFragmentManager = getChildFragmentManager();
        // `commitAllowingStateLoss` lets the swap run even after the activity's state was saved,
        // such as from a network callback, at the cost of the transaction not being kept in that
        // saved state.
        childFragmentManager.beginTransaction()
                .setReorderingAllowed(false)
                .replace(contentContainer.getId(), currentFragment)
                .commitAllowingStateLoss();

        PublishSubject<KSEvent> ksEventsEmitter = mRootActivity.getKSEvents();

        // The present event matches the screen that was actually placed in the container.
        if (fragment instanceof LoginFragment) {
            ksEventsEmitter.onNext(new KSEvent(KSEvent.Event.CORE_PRESENT_LOGIN, null));
        } else {
            ksEventsEmitter.onNext(new KSEvent(KSEvent.Event.CORE_PRESENT_ACCOUNT, null));
        }

        // The activity title follows the chosen child screen.
        mRootActivity.setTitle(fragment.getTitle(mRootActivity));
    }
}
