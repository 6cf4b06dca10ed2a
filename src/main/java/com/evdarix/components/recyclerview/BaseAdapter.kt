/*
 * Takes the view type from each item and binds by handing the item at that position to its holder;
 * subclasses only have to create the holders. The adapter keeps the list it is given, not a copy,
 * so a subclass that changes items must notify the adapter itself.
 */
package com.evdarix.components.recyclerview

import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * Adapter over a list of items that each carry their view type; subclasses create the holders.
 */
abstract class BaseAdapter<T : BaseAdapter.ItemData>(protected val items: MutableList<T>) :
    RecyclerView.Adapter<BaseAdapter.ViewHolder<T>>() {

    abstract class ViewHolder<T>(itemView: View) : RecyclerView.ViewHolder(itemView) {
        abstract fun bind(data: T)
    }

    /**
     * The view type is given by each item (e.g. its layout id).
     */
    abstract class ItemData(val viewType: Int)

    override fun getItemCount(): Int = items.size

    override fun getItemViewType(position: Int): Int = items[position].viewType

    override fun onBindViewHolder(holder: ViewHolder<T>, position: Int) {
        holder.bind(items[position])
    }
}
