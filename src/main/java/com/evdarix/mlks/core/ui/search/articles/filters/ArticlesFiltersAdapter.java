/*
 * Lists article filters as headers plus two single-choice groups of checkable rows. Items with
 * type 0 are headers, while type 1 and type 2 rows each act like a radio group: tapping an
 * unchecked row checks it and unchecks the rest of its group. Both row types share one layout and
 * view type, and bind-time item type picks the label and group. Selections are written into the
 * item objects of the list given to setData, which getData returns to the caller.
 */
package com.evdarix.mlks.core.ui.search.articles.filters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.evdarix.mlks.R;

import java.util.ArrayList;
import java.util.List;

public class ArticlesFiltersAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private List<Item> items = new ArrayList<>();

    public static class HeaderViewHolder extends RecyclerView.ViewHolder {

        public final TextView text;

        public HeaderViewHolder(View itemView) {
            super(itemView);
            text = itemView.findViewById(R.id.text);
        }
    }

    public static class ItemViewHolder extends RecyclerView.ViewHolder {

        public final TextView text;
        public final CheckBox checkBox;

        public ItemViewHolder(View itemView) {
            super(itemView);
            text = itemView.findViewById(R.id.text);
            checkBox = itemView.findViewById(R.id.checkbox);
        }
    }

    /**
     * Example: type-1 rows at positions 1, 2 and 3 with position 2 tapped leave only 2 checked;
     * each type-1 row is rebound.
     */
    private void checkGroupOne(int position) {
        for (int i = 0; i < items.size(); i++) {
            Item item = items.get(i);
            if (item.type == 1) {
                item.isChecked = i == position;
                notifyItemChanged(i);
            }
        }
    }

    private void checkGroupTwo(int position) {
        for (int i = 0; i < items.size(); i++) {
            Item item = items.get(i);
            if (item.type == 2) {
                item.isChecked = i == position;
                notifyItemChanged(i);
            }
        }
    }

    public List<Item> getData() {
        return items;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Types 1 and 2 share view type 1 and its layout; onBindViewHolder tells them apart by
        // item type.
        if (items.get(position).type == 0) {
            return 0;
        } else {
            return 1;
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        Item currentItem = items.get(position);

        if (currentItem.type == 0) {
            HeaderViewHolder headerViewHolder = (HeaderViewHolder)holder;
            // Headers and type-1 rows take a string resource id, while type-2 rows use plain text.
            headerViewHolder.text.setText(currentItem.textId);
        } else if (currentItem.type == 1) {
            final ItemViewHolder itemViewHolder = (ItemViewHolder)holder;

            itemViewHolder.text.setText(currentItem.textId);
            itemViewHolder.checkBox.setChecked(currentItem.isChecked);
            // The bound position is captured; notifyItemChanged rebinds the row, so the listener
            // is replaced with a current one.
            itemViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping an already checked row does nothing, so a click never leaves a group
                    // without a selection.
                    if (!itemViewHolder.checkBox.isChecked()) {
                        checkGroupOne(position);
                    }
                }
            });
        } else {
            final ItemViewHolder itemViewHolder = (ItemViewHolder)holder;
            itemViewHolder.text.setText(currentItem.text);
            itemViewHolder.checkBox.setChecked(currentItem.isChecked);
            itemViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!itemViewHolder.checkBox.isChecked()) {
                        checkGroupTwo(position);
                    }
                }
            });
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder;
        if (viewType == 0) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.search_article_filters_item_header, parent, false);
            viewHolder = new HeaderViewHolder(view);
        } else {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.search_article_filters_item_value, parent, false);
            viewHolder = new ItemViewHolder(view);
        }
        return viewHolder;
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        // Dropping the listener on recycle releases the captured position and holder.
        holder.itemView.setOnClickListener(null);
    }

    /**
     * Keeps the given list itself, so checks are made in it and getData returns that same list.
     */
    public void setData(List<Item> items) {
        this.items = items;
        this.notifyDataSetChanged();
    }
}
