/*
 * Unpacks the archive of a downloaded issue release into its content folder and records the folder
 * on the release. Execute checks the release, tells listeners it starts, and unzips the archive
 * into a temporary folder. It checks that the material file is there, renames the folder into
 * place, deletes the archive and marks the release available in one transaction. Finish runs after
 * either outcome. On failure it moves a release still marked installing back to a state from which
 * it can be retried, and sends the matching listener callback.
 */
package com.evdarix.lib.mlkc.operations.standard;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.evdarix.lib.mlkc.context.KCContext;
import com.evdarix.lib.mlkc.context.KCContextListener;
import com.evdarix.lib.mlkc.context.RequestContext;
import com.evdarix.lib.mlkc.model.KCIssue;
import com.evdarix.lib.mlkc.model.KCIssueRelease;
import com.evdarix.lib.mlkc.operations.base.KCBaseOperation;
import com.evdarix.lib.mlkc.utilities.Utils;
import com.evdarix.lib.mlkc.utilities.general.KCFile;
import com.evdarix.lib.mlkc.utilities.general.KCRealm;
import com.evdarix.lib.mlkc.utilities.general.KCValidator;
import com.evdarix.lib.mlkc.utilities.logger.Log;

import io.realm.Realm;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

/**
 * Installs a downloaded issue release: unpacks the archive left in its temporary download path
 * into the content folder the PDF reader opens, then marks the release available.
 */
public class KCInstallIssueReleaseOperation extends KCBaseOperation<KCInstallIssueReleaseOperation, KCInstallIssueReleaseOperation.Response> {

    @NonNull public static final String TAG = "KCInstallIssueReleaseOperation";

    /**
     * The archive KCDownloadIssueReleaseOperation leaves in the temporary download path.
     */
    @NonNull public static final String ARCHIVE = "download.complete";

    /**
     * The folder, in the temporary download path, that becomes the release's content path.
     */
    @NonNull public static final String CONTENT = "content";

    /**
     * The file every installed release holds (the PDF reader's material descriptor).
     */
    @NonNull public static final String MATERIAL = "material.xml";

    /**
     * A response is empty.
     */
    public static class Response {}

    /**
     * Receives notifications about the installation of issue releases.
     */
    public interface ContextListener extends KCContextListener {

        void contextWillStartInstallingIssueRelease(
                @NonNull KCInstallIssueReleaseOperation operation,
                @Nullable KCIssue issue,
                @Nullable KCIssueRelease issueRelease,
                @NonNull RequestContext requestContext
        );

        void contextDidFinishInstallingIssueRelease(
                @NonNull KCInstallIssueReleaseOperation operation,
                @Nullable KCIssue issue,
                @Nullable KCIssueRelease issueRelease,
                @NonNull RequestContext requestContext
        );

        void contextDidFailToInstallIssueRelease(
                @NonNull KCInstallIssueReleaseOperation operation,
                @Nullable KCIssue issue,
                @Nullable KCIssueRelease issueRelease,
                @NonNull RequestContext requestContext
        );
    }

    /**
     * Must be set before execute; an unset or empty id fails before any listener is told anything.
     */
    @Nullable public String mReleaseObjectId;

    /**
     * Handed unchanged to every listener callback of this operation.
     */
    @NonNull public final RequestContext mRequestContext;

    public KCInstallIssueReleaseOperation(@NonNull KCContext context, @NonNull RequestContext requestContext) {
        super(context, Worker.BACKGROUND);

        mRequestContext = requestContext;
    }

    @Override
    public void execute() {
        if (isCancelled()) {
            triggerFailure("Install operation was cancelled.");
            return;
        }

        if (!KCValidator.isNonEmptyString(mReleaseObjectId)) {
            triggerFailure("Missing valid release object id");
            return;
        }

        final Realm realm = Utils.getRealmInstance();
        final KCIssueRelease release = KCRealm.findFirst(realm, KCIssueRelease.class, mReleaseObjectId);
        if (release == null) {
            triggerFailure("Cannot install issue release because the release could not be found.");
            return;
        }

        // Sent only once the release is known to exist; earlier failures go straight to the
        // did-fail callback in finish.
        notifyListeners((listener, issue, issueRelease) -> listener.contextWillStartInstallingIssueRelease(this, issue, issueRelease, mRequestContext));

        final String downloadDir = release.getTemporaryDownloadPath();
        final File archive = downloadDir != null ? new File(downloadDir, ARCHIVE) : null;
        if (archive == null || !archive.isFile()) {
            triggerFailure("Cannot install issue release because its archive could not be found.");
            return;
        }

        // Unpacked beside the final folder and renamed once complete, so the content path never
        // names a half-written folder.
        final File content = new File(downloadDir, CONTENT);
        final File unpacking = new File(downloadDir, CONTENT + ".part");
        // Leftovers of an earlier, interrupted attempt are removed, so the unpack always starts
        // from empty folders.
        KCFile.deleteRecursive(mKCCtx, unpacking);
        KCFile.deleteRecursive(mKCCtx, content);

        try {
            unzip(archive, unpacking);
        } catch (IOException e) {
            KCFile.deleteRecursive(mKCCtx, unpacking);
            // A broken archive is dropped so that the next request downloads it again.
            if (e instanceof ZipException) {
                KCFile.deleteRecursive(mKCCtx, archive);
            }
            triggerFailure("Unable to unpack issue release", String.valueOf(e.getMessage()));
            return;
        }

        // An archive with no entries creates no folder at all, so it also ends here and is
        // deleted.
        if (!new File(unpacking, MATERIAL).isFile()) {
            KCFile.deleteRecursive(mKCCtx, unpacking);
            KCFile.deleteRecursive(mKCCtx, archive);
            triggerFailure("Cannot install issue release because its archive holds no " + MATERIAL);
            return;
        }

        // A failed rename keeps the archive, so finish sets the release to downloaded and a retry
        // can unpack it again.
        if (!unpacking.renameTo(content)) {
            KCFile.deleteRecursive(mKCCtx, unpacking);
            triggerFailure("Unable to move the unpacked issue release to " + content.getAbsolutePath());
            return;
        }

        // The archive is no longer needed once its content is in place.
        KCFile.deleteRecursive(mKCCtx, archive);

        // The path and status change together in one transaction, so no reader sees an available
        // release without its content path.
        realm.beginTransaction();
        release.setContentPath(content.getAbsolutePath());
        KCIssueRelease.setStatus(release, KCIssueRelease.Status.AVAILABLE);
        realm.commitTransaction();

        triggerSuccess(new Response());
    }

    @Override
    public void finish() {
        // Error or not, the callback goes through the notifier, which reads the release again on
        // the main thread.
        if (getResultError() != null) {
            final Realm realm = Utils.getRealmInstance();
            final KCIssueRelease release = mReleaseObjectId != null
                    ? KCRealm.findFirst(realm, KCIssueRelease.class, mReleaseObjectId)
                    : null;

            // With its archive still there the release can be installed again, otherwise it has to
            // be downloaded again.
            if (release != null && KCIssueRelease.getStatus(release) == KCIssueRelease.Status.INSTALLING) {
                final String downloadDir = release.getTemporaryDownloadPath();
                final boolean hasArchive = downloadDir != null && new File(downloadDir, ARCHIVE).isFile();

                realm.beginTransaction();
                KCIssueRelease.setStatus(release, hasArchive ? KCIssueRelease.Status.DOWNLOADED : KCIssueRelease.Status.PAUSED);
                realm.commitTransaction();
            }

            notifyListeners((listener, issue, issueRelease) -> listener.contextDidFailToInstallIssueRelease(this, issue, issueRelease, mRequestContext));
        } else {
            notifyListeners((listener, issue, issueRelease) -> listener.contextDidFinishInstallingIssueRelease(this, issue, issueRelease, mRequestContext));
        }
    }

    @Nullable
    public String getReleaseObjectId() {
        return mReleaseObjectId;
    }

    public void setReleaseObjectId(String releaseObjectId) {
        mReleaseObjectId = releaseObjectId;
    }

    /**
     * Binds this operation's release id and listener type, so each call site supplies only the
     * callback to run.
     */
    private void notifyListeners(@NonNull IssueReleaseNotifier.Notification<ContextListener> notification) {
        IssueReleaseNotifier.notifyListeners(mKCCtx, mReleaseObjectId, ContextListener.class, notification);
    }

    /**
     * Unpacks a zip archive into a new folder. Entries that would land outside it are refused.
     */
    private static void unzip(@NonNull File archive, @NonNull File destination) throws IOException {
        // The trailing separator keeps a sibling such as "content.partX" from passing the prefix
        // test. With root "/d/content.part/", an entry "../x" resolves to "/d/x" and is refused.
        final String root = destination.getCanonicalPath() + File.separator;
        try (ZipFile zip = new ZipFile(archive)) {
            final Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                final ZipEntry entry = entries.nextElement();
                final File target = new File(destination, entry.getName());
                if (!target.getCanonicalPath().startsWith(root)) {
                    // Refusal is thrown as a ZipException, which makes execute delete the archive
                    // as well as the partial folder.
                    throw new ZipException("Entry outside of the release: " + entry.getName());
                }

                if (entry.isDirectory()) {
                    if (!target.isDirectory() && !target.mkdirs()) {
                        throw new IOException("Unable to create " + target.getAbsolutePath());
                    }
                    continue;
                }

                final File parent = target.getParentFile();
                // Parent folders are created on demand because an archive may list files without
                // separate directory entries.
                if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
                    throw new IOException("Unable to create " + parent.getAbsolutePath());
                }
                // Both streams close after each entry, even when a write fails.
                try (InputStream in = zip.getInputStream(entry); OutputStream out = new FileOutputStream(target)) {
                    final byte[] buffer = new byte[64 * 1024];
                    int read;
                    while ((read = in.read(buffer)) != -1) {
                        out.write(buffer, 0, read);
                    }
                }
            }
        }
        Log.d(TAG, "Unpacked " + archive.getAbsolutePath() + " into " + destination.getAbsolutePath());
    }
}
