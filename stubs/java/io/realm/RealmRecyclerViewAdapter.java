// Stand-in for Realm (io.realm), written for this project: in-memory replacement.
// A RecyclerView adapter over an OrderedRealmCollection; with autoUpdate it redraws after each
// commit that changes the data, while attached to a RecyclerView.
package io.realm;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

public abstract class RealmRecyclerViewAdapter<T extends RealmModel, S extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<S> {

    private final boolean autoUpdate;
    @Nullable
    private OrderedRealmCollection<T> adapterData;
    private boolean attached;
    /**
     * Always redraws the whole list, where Realm's adapter sends item-range inserts, removals and
     * changes from each change set.
     */
    private final RealmChangeListener<Object> listener = data -> notifyDataSetChanged();

    public RealmRecyclerViewAdapter(@Nullable OrderedRealmCollection<T> data, boolean autoUpdate) {
        // Unmanaged data is accepted here, where Realm's adapter throws IllegalStateException for
        // it.
        this.adapterData = data;
        this.autoUpdate = autoUpdate;
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        attached = true;
        listen(adapterData, true);
    }

    @Override
    public void onDetachedFromRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        attached = false;
        listen(adapterData, false);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private void listen(@Nullable OrderedRealmCollection<T> data, boolean add) {
        if (!autoUpdate || !attached || data == null || !data.isManaged()) {
            return;
        }
        RealmChangeListener raw = listener;
        if (data instanceof RealmResults) {
            if (add) {
                ((RealmResults<T>) data).addChangeListener(raw);
            } else {
                ((RealmResults<T>) data).removeChangeListener(raw);
            }
        } else if (data instanceof RealmList) {
            if (add) {
                ((RealmList<T>) data).addChangeListener(raw);
            } else {
                ((RealmList<T>) data).removeChangeListener(raw);
            }
        }
    }

    private boolean isDataValid() {
        return adapterData != null && adapterData.isValid();
    }

    @Override
    public int getItemCount() {
        return isDataValid() ? adapterData.size() : 0;
    }

    @Nullable
    public T getItem(int index) {
        return isDataValid() ? adapterData.get(index) : null;
    }

    @Nullable
    public OrderedRealmCollection<T> getData() {
        return adapterData;
    }

    public void updateData(@Nullable OrderedRealmCollection<T> data) {
        listen(adapterData, false);
        adapterData = data;
        listen(adapterData, true);
        notifyDataSetChanged();
    }
}
