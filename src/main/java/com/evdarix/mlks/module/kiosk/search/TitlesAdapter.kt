package com.evdarix.mlks.module.kiosk.search

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.annotation.ColorInt
import androidx.lifecycle.MutableLiveData
import androidx.recyclerview.widget.RecyclerView
import com.evdarix.lib.mlkc.model.KCTitle
import com.evdarix.mlks.R

/**
 * Taps are published through liveDataClickListener rather than a callback, so observers receive
 * the last clicked title; textColor is a resolved color, not a resource id, and 0 means none.
 */
class TitlesAdapter(@ColorInt val textColor: Int, val liveDataClickListener: MutableLiveData<KCTitle>) : RecyclerView.Adapter<TitleViewHolder>() {

    /**
     * Replacing this list does not notify the adapter; callers must trigger a refresh themselves.
     */
    var dataList: List<KCTitle> = ArrayList()

    override fun getItemCount(): Int {
        return dataList.size
    }

    override fun onBindViewHolder(holder: TitleViewHolder, position: Int) {
        holder.bindView(dataList[position], textColor, liveDataClickListener)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TitleViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_search_title, parent, false)
        return TitleViewHolder(view)
    }
}
