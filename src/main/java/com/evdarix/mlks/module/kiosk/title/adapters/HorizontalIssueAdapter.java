/*
 * Binds a Realm-backed horizontal list of issues, where each row shows a Glide-loaded cover
 * thumbnail, the formatted issue date, a status dot and a download button. On bind, a row
 * subscribes to the issue's status stream from IssueUtils.observeStatus and turns each status code
 * into a dot color and a button state. The Disposable lives on the holder and is disposed before
 * each rebind and on recycle. Cover taps go to the optional Listener.
 */
package com.evdarix.mlks.module.kiosk.title.adapters;

import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.evdarix.lib.mlkc.model.KCIssue;
import com.evdarix.mlks.R;
import com.evdarix.mlks.core.KSRootActivity;
import com.evdarix.mlks.core.ui.issue.KSDotView;
import com.evdarix.mlks.core.utilities.KSDateFormatter;
import com.evdarix.mlks.module.kiosk.title.KSKioskTitleV2Contract;
import com.evdarix.mlks.module.kiosk.title.utils.IssueUtils;
import com.evdarix.mlks.module.kiosk.title.views.DownloadButtonView;
import com.evdarix.mlks.utils.GlideUtils;
import com.evdarix.mlks.utils.ViewUtils;

import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.realm.RealmRecyclerViewAdapter;

public class HorizontalIssueAdapter extends RealmRecyclerViewAdapter<KCIssue, HorizontalIssueAdapter.ViewHolder> {

    /**
     * Receives cover taps; the holder is passed along with the issue so the caller can reach that
     * row's views.
     */
    public interface Listener {
        void onClickHorizontalIssue(KCIssue issue, ViewHolder holder);
    }

    /**
     * Holder for item View.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {

        public ImageView image;
        public TextView textTitle;
        public KSDotView dotView;
        /**
         * Subscription to the status stream of the issue this row is bound to; the holder owns it,
         * and it is ended through clearDisposable, so each row keeps at most one live
         * subscription.
         */
        public Disposable disposable;
        public DownloadButtonView downloadButtonView;


        public ViewHolder(View itemView) {
            super(itemView);

            // get views
            this.dotView = itemView.findViewById(R.id.item_issue_dot);
            this.image = itemView.findViewById(R.id.image);
            this.textTitle = itemView.findViewById(R.id.textTitle);
            this.downloadButtonView = itemView.findViewById(R.id.buttonDownload);
        }

    }

    @Nullable
    public Listener listener;
    public KSRootActivity activity;
    public Typeface typeface;

    public HorizontalIssueAdapter(@NonNull KSRootActivity activity, @NonNull Typeface typeface) {
        // Starts with no collection and with auto-update on, so rows come from data supplied later
        // and Realm changes refresh the list.
        super(null, true);

        this.activity = activity;
        this.typeface = typeface;
    }

    /**
     * Drops the listener and activity so the adapter holds no reference to the screen. After this,
     * binds skip image loading and status subscriptions, and onViewRecycled skips the Glide
     * clear.
     */
    public void destroy() {
        listener = null;
        activity = null;
    }

    /**
     * Disposes the holder's subscription and nulls it; the null check makes a repeated call, or a
     * call on a fresh holder, do nothing.
     */
    public final void clearDisposable(@NonNull HorizontalIssueAdapter.ViewHolder holder) {

        if (holder.disposable != null) {
            holder.disposable.dispose();
            holder.disposable = null;
        }

    }

    public void setListener(@Nullable Listener listener) {
        this.listener = listener;
    }

    @Override
    public void onBindViewHolder(final HorizontalIssueAdapter.ViewHolder holder, int position) {

        final KCIssue issue = getItem(position);

        // getItem can return null; the row is then left as it was, with no click handler or
        // subscription set in this pass.
        if (issue == null) {
            return;
        }

        final String thumbnail = KCIssue.coverThumbnail(issue);

        if (issue.getDate() != null)
            holder.textTitle.setText(KSDateFormatter.getInstance().format(issue.getDate()));

        if (this.activity != null) {
            // The image view's hash code tags the request; onViewRecycled cancels by the same tag,
            // so both places must build it the same way.
            GlideUtils.load(this.activity, thumbnail, holder.image, String.valueOf(holder.image.hashCode()));
        }

        holder.image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is read at tap time, not at bind time, so setListener or destroy
                // called after binding still takes effect.
                if (HorizontalIssueAdapter.this.listener != null)
                    HorizontalIssueAdapter.this.listener.onClickHorizontalIssue(issue, holder);
            }
        });

        // Ends the previous issue's subscription before a new one starts; otherwise a rebound row
        // would keep receiving updates for the issue it showed before.
        this.clearDisposable(holder);

        // No listener means no status subscription, so after destroy the dot and button keep
        // whatever they last showed.
        if (this.listener != null)
            holder.disposable = IssueUtils.observeStatus(this.activity, activity.getAppConfiguration(), issue.getObjectId()).subscribe(new Consumer<KSKioskTitleV2Contract.Status>() {
                @Override
                public void accept(@io.reactivex.annotations.NonNull KSKioskTitleV2Contract.Status status) throws Exception {
                    // Reset to gray first so a reused row never keeps the green of an earlier
                    // issue. Codes map as: 5 gives green and a hidden button, 4 install, 3 pause,
                    // 2 a progress value, and any other code just hides the button. For example,
                    // status (2, null, 40) calls setProgress(40).
                    holder.dotView.setColor(Color.GRAY);
                    switch (status.getIssueStatus()) {
                        case 5:
                            holder.dotView.setColor(Color.GREEN);
                            // an available issue also hides the download button
                        default:
                            holder.downloadButtonView.hide();
                            break;
                        case 4:
                            holder.downloadButtonView.install();
                            break;
                        case 3:
                            holder.downloadButtonView.pause();
                            break;
                        case 2:
                            holder.downloadButtonView.setProgress(status.getDownloadProgress());
                            break;
                    }
                }
            }, new Consumer<Throwable>() {
                // Errors are swallowed; RxJava still ends the stream, so the row keeps the dot and
                // button state it last received.
                @Override
                public void accept(@io.reactivex.annotations.NonNull Throwable throwable) throws Exception {

                }
            });

    }

    @Override
    public HorizontalIssueAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated with attachToRoot false because RecyclerView adds the item view itself.
        final View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_issue, parent, false);
        return new HorizontalIssueAdapter.ViewHolder(itemView);
    }

    @Override
    public void onViewRecycled(@NonNull HorizontalIssueAdapter.ViewHolder holder) {
        // Hides the button so a reused row starts without it until a status arrives. It then
        // cancels the tagged Glide request, clears the image, drops the tap handler and ends the
        // subscription.
        ViewUtils.switchVisibility(holder.downloadButtonView, View.GONE);
        GlideUtils.cancelAllRequest(String.valueOf(holder.image.hashCode()));
        if (this.activity != null)
            Glide.with(this.activity).clear(holder.image);
        holder.image.setOnClickListener(null);
        this.clearDisposable(holder);
        super.onViewRecycled(holder);
    }

}
