/*
 * Displays a list of marketing items, each inflated from one layout and filled with a title, a
 * subtitle and an image. The list is given at construction and read by position. Nothing here
 * notifies the RecyclerView, so changes to items need the caller to notify it.
 */
package com.evdarix.mlks.module.offers.recycler

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.evdarix.mlks.R
import com.evdarix.mlks.models.KSOffersMarketingItem

class MarketingOffersAdapter(val items: ArrayList<KSOffersMarketingItem>) :
    RecyclerView.Adapter<MarketingOffersAdapter.MarketingOfferViewHolder>() {

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onBindViewHolder(holder: MarketingOfferViewHolder, position: Int) {
        holder.bindView(items[position])
    }

    class MarketingOfferViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        fun bindView(item: KSOffersMarketingItem) {
            itemView.findViewById<TextView>(R.id.item_marketing_offer_title).text =
                item.titleText
            itemView.findViewById<TextView>(R.id.item_marketing_offer_subtitle).text =
                item.subTitleText
            // setImageResource treats imageRes as a drawable resource id, not a URL or a bitmap.
            itemView.findViewById<ImageView>(R.id.item_marketing_offer_image)
                .setImageResource(item.imageRes)
        }
    }

    override fun onCreateViewHolder(
            parent: ViewGroup,
            viewType: Int,
    ): MarketingOfferViewHolder {
        return MarketingOfferViewHolder(
                LayoutInflater.from(parent.context).inflate(
                        R.layout.item_marketing_offer,
                        parent,
                        false,
                ),
        )
    }
}
