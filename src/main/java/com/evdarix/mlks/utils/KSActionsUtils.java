package com.evdarix.mlks.utils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.evdarix.dependencyinjection.DIModule;
import com.evdarix.dependencyinjection.repository.remoteV4.RemoteV4Repository;
import com.evdarix.lib.mlkc.KC;
import com.evdarix.lib.mlkc.context.KCContext;
import com.evdarix.lib.mlkc.context.RequestContext;
import com.evdarix.lib.mlkc.dependencies.repository.rights.IRightsRepository;
import com.evdarix.lib.mlkc.model.KCConsumable;
import com.evdarix.lib.mlkc.model.KCIssue;
import com.evdarix.lib.mlkc.model.KCIssueRelease;
import com.evdarix.lib.mlkc.model.KCMember;
import com.evdarix.lib.mlkc.model.KCTerm;
import com.evdarix.lib.mlkc.model.authentication.IAuthConfiguration;
import com.evdarix.lib.mlkc.model.authentication.LoginMethod;
import com.evdarix.lib.mlkc.operations.base.KCOperation;
import com.evdarix.lib.mlkc.operations.base.KcOperationStatus;
import com.evdarix.lib.mlkc.utilities.general.KCSupportEmail;
import com.evdarix.lib.mlkc.utilities.logger.Log;
import com.evdarix.lib.mlkc.utilities.model.KCConsumableUtils;
import com.evdarix.mlks.R;
import com.evdarix.mlks.config.KSConfiguration;
import com.evdarix.mlks.core.KSApplication;
import com.evdarix.mlks.core.KSRootActivity;
import com.evdarix.mlks.core.utilities.model.KSSetting;

import io.reactivex.Completable;
import io.reactivex.schedulers.Schedulers;

import java.util.List;

/**
 * Static helpers that turn UI requests (download, login, purchase, remove, open, support mail)
 * into calls on the content layer; each method reads what it needs from the calling activity or
 * context.
 */
public final class KSActionsUtils {
    /**
     * Process-wide mutable value, public and not final, so any class can overwrite it; nothing in
     * this class reads or writes it.
     */
    public static String FIREBASE_TOKEN = null;
    public static final String LOG_TAG = KSActionsUtils.class.getSimpleName();

    /**
     * Download the specified issue.
     *
     * @param activity  The Activity calling the download.
     * @param kcIssue   The issue to be download.
     * @param immediate Specify if this issue should be processed before the other ones.
     */
    public static void downloadIssueIfNeeded(@NonNull final KSRootActivity activity, @NonNull KCIssue kcIssue, boolean immediate) {
        KCContext context = activity.getKCContext();
        KCIssueRelease release = KCIssue.getDefaultRelease(context, kcIssue);
        // A missing default release is treated as NONE, so the status check below never calls
        // download with a null release.
        KCIssueRelease.Status status = release != null ? KCIssueRelease.getStatus(release) : KCIssueRelease.Status.NONE;
        // Passing a null Locale to String.format means no locale-specific formatting is applied.
        Log.i(LOG_TAG, String.format((java.util.Locale) null, "Download request for issue named %s with mid: %s (download status %d)", kcIssue.getName(), kcIssue.getMid(), status.toInt()));

        // WIFI connection only
        if (KSSetting.getBoolean(context, "WIFI_ONLY", false) && !Utils.isWifiConnected(activity))
            return;

        // The Wi-Fi rule is checked before ownership, so with the setting on and no Wi-Fi the
        // request is dropped silently, even for owned issues.
        if (KCIssue.getStatus(kcIssue) != KCIssue.Status.OWNED)
            return;

        // Only DOWNLOADABLE or PAUSED releases start or resume; every other status, NONE included,
        // does nothing. With immediate set, a RequestContext built with 3 is used instead of
        // none().
        if (status == KCIssueRelease.Status.DOWNLOADABLE || status == KCIssueRelease.Status.PAUSED)
            KCIssueRelease.download(context, release, immediate ? new RequestContext(3) : RequestContext.none());

    }

    /**
     * Login to private API.
     *
     * @param activity The Activity calling the login.
     * @param username The username used to login.
     * @param password The password used to login.
     */
    public static void loginMember(@NonNull final KSRootActivity activity, @Nullable final String username, @Nullable final String password) {
        // The login method decides whether an empty password is rejected: with LOGIN_PASSWORD_V4
        // it fails, with any other method "" is sent. A null password is rejected in every case.
        IAuthConfiguration authenticationConfig = activity.getAppConfiguration().getAuthConfiguration();
        if (username == null || username.equals("") ||
                password == null || (password.equals("") && authenticationConfig.getLoginMethod() == LoginMethod.LOGIN_PASSWORD_V4))
            activity.showMessage(activity.getString(R.string.ks_core_popup_error_title),
                    activity.getString(R.string.ks_core_popup_fail_authentication_text));
        else {
            // The return value is ignored; the call is made only for whatever it does inside KC.
            activity.getKC().context();
            if (Utils.isConnected(activity)) {
                DIModule dependencies = ((KSApplication) activity.getApplication()).getDependencies();
                IRightsRepository rightsRepository = dependencies.getRightsRepository();

                // Steps run strictly in order: STARTED event, remote authentication, saving the
                // member, invalidating and refreshing rights, then refreshing the content layer,
                // and finally the SUCCEEDED event. Any failure skips the remaining steps.
                RemoteV4Repository.INSTANCE
                        .emitEvent(KCOperation.AUTHENTICATE_MEMBER, KcOperationStatus.STARTED)
                        .observeOn(Schedulers.io())
                        .andThen(
                                RemoteV4Repository.INSTANCE.authenticateMember(dependencies.getApiConfiguration(), username, password, activity.getKCContext())
                                        .flatMapCompletable(member -> dependencies.getMemberStore().saveConnectedMember(username, password, member.getMid(), member.getInfo(), activity))
                                        .doOnComplete(() -> {
                                            // Runs only after saveConnectedMember completes, so
                                            // the timestamp is never updated for a failed save.
                                            dependencies.getMemberStore().updateLastUpdateAtToNow();
                                            Log.d(LOG_TAG, "loginMember: member step: completed");
                                        })
                        )
                        .andThen(rightsRepository.invalidate()
                                .andThen(rightsRepository.refreshRights())
                                .doOnComplete(() -> Log.d(LOG_TAG, "loginMember: rights step: completed"))
                        )
                        .doOnComplete(() ->  {
                            // platform refresh: launching
                            activity.getKCContext().invalidateConsumables();
                            // Consumables are invalidated first so that this refresh picks them up
                            // under the new member's rights.
                            activity.getKCContext().refreshInvalidatedContents();
                            Log.d(LOG_TAG, "loginMember: legacy step: completed'");
                        })
                        .andThen(RemoteV4Repository.INSTANCE.emitEvent(KCOperation.AUTHENTICATE_MEMBER, KcOperationStatus.SUCCEEDED))
                        .onErrorResumeNext(throwable -> RemoteV4Repository.INSTANCE.emitError(KCOperation.AUTHENTICATE_MEMBER, throwable).andThen(Completable.error(throwable)))
                        .subscribe(
                                () -> Log.d(LOG_TAG, "loginMember: completed:"),
                                error -> {
                                    // The error has already been sent through emitError above, so
                                    // here it is only logged and the user sees no popup from this
                                    // method.
                                    Log.e(LOG_TAG, "loginMember: error:", error);
                                }
                        );
            } else {
                // Unlike the credentials error above, this text is hard-coded and not a localized
                // resource.
                activity.showMessage("Error", "No network connection");
            }
        }
    }

    /**
     * Purchase the specified term.
     *
     * @param context The context used for the purchase.
     * @param kcTerm  The term to be bought.
     */
    public static void purchaseTerm(@NonNull KCContext context, KCTerm kcTerm) {
        // Thin wrapper so screens go through this class instead of calling KCTerm directly.
        KCTerm.purchase(context, kcTerm);
    }

    /**
     * Remove the downloaded issue.
     *
     * @param context The context used for the remove action.
     * @param issue   The issue to be removed.
     */
    public static void removeIssueContent(@NonNull KCContext context, @NonNull KCIssue issue) {
        // A null release id is passed on to KCIssue.removeContent, which decides which release or
        // releases that covers.
        removeIssueContent(context, issue, null);
    }

    /**
     * Remove the specified downloaded release.
     *
     * @param context       The context used for the remove action.
     * @param issue         The parent issue that we want to remove.
     * @param issueReleaseId The remote id of the release.
     */
    public static void removeIssueContent(@NonNull KCContext context, @NonNull KCIssue issue, @Nullable String issueReleaseId) {
        KCIssue.removeContent(context, issue, issueReleaseId);
    }

    /**
     * Request content for the specified issue.
     *
     * @param activity The activity calling the request content action.
     * @param issue    The issue that we want to load.
     * @param context  The configuration context.
     */
    public static void requestIssueContent(@NonNull KSRootActivity activity, @NonNull KCIssue issue, @NonNull RequestContext context) {
        // A null release id lets getIssueReleaseToOpenOrInstall pick the release.
        requestIssueContent(activity, issue, null, context);
    }

    /**
     * Method that requests the content of a specific issue release
     *
     * @param activity      The activity calling the request content action.
     * @param issue         The parent issue of the release that we want to load.
     * @param issueReleaseId The remote id we want to load.
     * @param context       The configuration context.
     */
    public static void requestIssueContent(@NonNull KSRootActivity activity, @NonNull KCIssue issue, @Nullable String issueReleaseId, @NonNull RequestContext context) {
        // Check if issue is add-in
        if (issue.getIsAddIn() && issue.getAddInParentIssue() != null && !issue.getAddInParentIssue().getHasRight()) {
            // Without rights to the parent, the add-in request is redirected to the parent issue,
            // keeping the same release id and context; that call can redirect again if the parent
            // is also such an add-in.
            requestIssueContent(activity, issue.getAddInParentIssue(), issueReleaseId, context);
        } else {
            KC kc = activity.getKC();
            // When authentication is enabled, no member is connected, the issue is not owned and no release
            // can be opened, an error is shown
            KCIssue.Status issueStatus = KCIssue.getStatus(issue);
            // Looked up before the authentication check because a release that can be opened is
            // enough to allow access.
            KCIssueRelease kcIssueRelease = KCIssue.getIssueReleaseToOpenOrInstall(kc.context(), issue, issueReleaseId);
            boolean isMlkAccountAuthenticationEnabled = activity.getAppConfiguration().memberEnableAuthentication();
            KCMember mainMember = KCMember.getMainAuthenticatedMember();
            // The issue is refused only when all four hold: authentication is on, no member is
            // signed in, the issue is unowned (NONE) and no release can be opened.
            if (!isMlkAccountAuthenticationEnabled || mainMember != null || issueStatus != KCIssue.Status.NONE || kcIssueRelease != null) {
                // This list is not filtered by issue; the first entry is offered whenever the
                // issue is unowned.
                List<KCConsumable> consumables = KCConsumableUtils.getValidConsumableForIssue();
                // Offer to use a valid consumable for an issue that is not owned
                if (issueStatus == KCIssue.Status.NONE && !consumables.isEmpty()) {
                    // Content is not requested here; the consumable message takes over from this
                    // point.
                    Utils.showConsumableStartUseMessage(activity, issue, consumables.get(0));
                } else {
                    KCIssue.requestContent(kc.context(), issue, issueReleaseId, context);
                }
            } else {
                Utils.showMessage(activity, R.string.ks_core_popup_error_title, R.string.ks_core_popup_issue_cannot_be_downloaded);
            }
        }
    }

    /**
     * Sends nothing, and never calls the listener, when no support receiver is configured.
     */
    public static void sendSupportEmail(@NonNull KSRootActivity activity, boolean forceJoinLogs, KCSupportEmail.Listener listener) {
        KSConfiguration config = activity.getAppConfiguration();
        String to = config.aboutContactSupportReceiver();
        String cc = config.aboutContactSupportCC();
        // Logs are attached when the caller forces them or the configuration always asks for them.
        boolean addLogs = forceJoinLogs || activity.getAppConfiguration().shouldAlwaysJoinLogsToSupportMail();

        if (to != null) {
            KC kc = activity.getKC();
            String versionName = config.appVersion();
            String title = activity.getString(R.string.ks_support_email_title);
            // The blank lines and "--" separate the user's text from the technical signature that
            // follows.
            String beforeLogsStr = activity.getString(R.string.ks_support_email_content) + "\n\n\n\n--\n\n";
            String signatureStr = Utils.getTechnicalInfosForEmailSignature(
                    activity.getKCContext(), activity.getString(R.string.app_name),
                    versionName != null ? versionName : "", String.valueOf(config.appBuildNumber()),
                    activity.getResources().getConfiguration().locale.getDisplayCountry())
                    + activity.getAppConfiguration().textToAddToMailSignature();
            KCSupportEmail.sendSupportEmail(kc.context(), to, cc, title, beforeLogsStr, signatureStr, addLogs, listener);
        }
    }
}
