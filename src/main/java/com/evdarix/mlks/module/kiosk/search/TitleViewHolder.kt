/*
 * Binds one title to a search result row, showing its name and sending clicks through the shared
 * MutableLiveData.
 */
package com.evdarix.mlks.module.kiosk.search

import android.view.View
import android.widget.TextView
import androidx.lifecycle.MutableLiveData
import androidx.recyclerview.widget.RecyclerView
import com.evdarix.lib.mlkc.model.KCTitle
import com.evdarix.mlks.R

/**
 * "View Holder" object which handle a displaying a KCTitle in the RecyclerView provided
 * by the [SearchFragment]
 */
class TitleViewHolder(view: View) : RecyclerView.ViewHolder(view) {

    private val titleText: TextView = itemView.findViewById(R.id.kc_title_text)
    private val separatorView: View = itemView.findViewById(R.id.viewSeparator)

    fun bindView(kcTitle: KCTitle, textColor: Int, liveDataClickListener: MutableLiveData<KCTitle>) {
        // A color of 0 keeps the layout's own colors; SearchFragment passes 0 when no navigation
        // tint is available.
        if (textColor != 0) {
            titleText.setTextColor(textColor)
            separatorView.setBackgroundColor(textColor)
        }

        titleText.text = kcTitle.name

        // postValue delivers the title to the observer later on the main thread. The listener is
        // replaced on each bind, so a recycled row posts its current title.
        itemView.setOnClickListener { liveDataClickListener.postValue(kcTitle) }
    }
}
