/*
 * Shows a subscription term's name as one full-width header row, followed by one row per version
 * with a cover image and the version name. Position 0 is always the header. getItemViewType and
 * onCreateViewHolder choose the header layout for that position and the item layout for every
 * other one. onBindViewHolder shifts the other positions down by one to index into versions, and a
 * single view holder class binds both layouts.
 */
package com.evdarix.mlks.module.offers.includedtitles

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.evdarix.lib.mlkc.model.KCIssue
import com.evdarix.lib.mlkc.model.KCTerm
import com.evdarix.lib.mlkc.model.KCVersion
import com.evdarix.lib.mlkc.utilities.Utils
import com.evdarix.mlks.R

class IncludedTitlesAdapter(private val kcTerm: KCTerm) :
    RecyclerView.Adapter<IncludedTitlesAdapter.SubscriptionViewHolder>() {
    companion object {
        const val TYPE_TITLE = 0
        const val TYPE_ITEM = 1
    }

    /**
     * Assign this before the adapter is attached. The plain setter does not notify the
     * RecyclerView, so replacing the list afterwards leaves the rows as they were.
     */
    var versions: List<KCVersion> = ArrayList()

    override fun getItemCount(): Int {
        // The extra slot is the header, so an empty versions list still yields a count of 1 and
        // shows only the header.
        return versions.size + 1
    }

    override fun onBindViewHolder(holder: SubscriptionViewHolder, position: Int) {
        when (position) {
            0 -> {
                holder.bindHeaderTitle(kcTerm.name ?: "")
            }
            else -> {
                // Rows are offset by the header; for example, position 3 binds versions[2].
                holder.bindView(versions[position - 1])
            }
        }
    }

    class SubscriptionViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        fun bindHeaderTitle(subscriptionName: String) {
            itemView.findViewById<TextView>(R.id.subscription_title).text = subscriptionName
        }

        fun bindView(kcVersion: KCVersion) {
            val imageView = itemView.findViewById<ImageView>(R.id.imageCover)
            val titleView = itemView.findViewById<TextView>(R.id.versionTitle)
            // Runs a Realm query on every bind, sorting this version's issues by date ascending,
            // so firstOrNull picks the earliest-dated issue.
            val firstIssue = Utils.getRealmInstance().where(KCIssue::class.java).equalTo(
                    "parentVersion.objectId", kcVersion.objectId
            ).sort("date").findAll().firstOrNull()
            // Glide only loads a cover when the version has at least one issue.
            firstIssue?.let { issue ->
                Glide.with(imageView).load(KCIssue.cover(issue)).into(imageView)
            }
            titleView.text = kcVersion.name
        }
    }

    override fun onCreateViewHolder(
            parent: ViewGroup,
            viewType: Int,
    ): SubscriptionViewHolder {
        return SubscriptionViewHolder(
                LayoutInflater.from(parent.context).inflate(
                        when (viewType) {
                            // The else branch also covers TYPE_TITLE, which gives the header its
                            // layout.
                            TYPE_ITEM -> R.layout.item_offer_included_titles
                            else -> R.layout.item_offer_included_header
                        },
                        parent,
                        false,
                ),
        )
    }

    override fun getItemViewType(position: Int) = when (position) {
        0 -> TYPE_TITLE
        else -> TYPE_ITEM
    }
}
