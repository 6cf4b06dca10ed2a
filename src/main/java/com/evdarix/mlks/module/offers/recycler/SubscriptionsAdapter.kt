/*
 * Lists subscription terms, showing each term's name, its product's localized price and a
 * subscribe button. Terms with at least two versions also show an included-titles link. Both
 * clicks post the same (view, term) pair to the shared MutableLiveData, so an observer can only
 * tell them apart through the posted view. versionsByKCTerm, keyed by term mid, decides only
 * whether the link is shown.
 */
package com.evdarix.mlks.module.offers.recycler

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.lifecycle.MutableLiveData
import androidx.recyclerview.widget.RecyclerView

import com.evdarix.lib.mlkc.model.KCProduct
import com.evdarix.lib.mlkc.model.KCTerm
import com.evdarix.lib.mlkc.model.KCVersion
import com.evdarix.mlks.R

class SubscriptionsAdapter(var clicker: MutableLiveData<Pair<View, KCTerm>>, val versionsByKCTerm: HashMap<String, ArrayList<KCVersion>>) :
    RecyclerView.Adapter<SubscriptionsAdapter.SubscriptionViewHolder>() {

    /**
     * The plain setter does not notify the RecyclerView, so assign this before attaching the
     * adapter.
     */
    var terms: List<KCTerm> = ArrayList()


    override fun getItemCount(): Int {
        return terms.size
    }


    override fun onBindViewHolder(holder: SubscriptionViewHolder, position: Int) {
        holder.bindView(terms[position], versionsByKCTerm, clicker)
    }

    class SubscriptionViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        companion object {
            fun onSubscribeClick(
                clicker: MutableLiveData<Pair<View, KCTerm>>,
                kcTerm: KCTerm,
                view: View,
            ) {
                // postValue delivers on the main thread later; if several posts arrive before
                // dispatch, only the last one reaches observers.
                clicker.postValue(Pair(view, kcTerm))
            }

            fun onIncludedTitlesClick(
                clicker: MutableLiveData<Pair<View, KCTerm>>,
                kcTerm: KCTerm,
                view: View,
            ) {
                // Posts exactly the same kind of pair as onSubscribeClick.
                clicker.postValue(Pair(view, kcTerm))
            }
        }

        fun bindView(
                kcTerm: KCTerm,
                versionsByKCTerm: java.util.HashMap<String, java.util.ArrayList<KCVersion>>,
                clicker: MutableLiveData<Pair<View, KCTerm>>,
        ) {
            itemView.findViewById<TextView>(R.id.subscription_title).text = kcTerm.name

            itemView.findViewById<TextView>(R.id.subscription_price).also {
                // When the term has no product, the price text is set to null and the field shows
                // empty.
                val product: KCProduct? = KCTerm.getProduct(kcTerm)
                it.text = product?.localizedPrice
            }

            val includedTitles = itemView.findViewById<View>(R.id.subscription_included_titles)
            versionsByKCTerm[kcTerm.mid]?.let {
                // A term with one version hides the link; a term with two or more shows it.
                if (it.size >= 2) {
                    // The visibility is reset to VISIBLE here, so a recycled row hidden
                    // earlier is shown again when this term qualifies.
                    includedTitles.visibility = View.VISIBLE
                    // The listener is set on every bind, so a recycled row reports its current
                    // term and not the one it showed before.
                    includedTitles.setOnClickListener { view ->
                        onIncludedTitlesClick(clicker, kcTerm, view)
                    }
                } else {
                    includedTitles.visibility = View.GONE

                }
            } ?: run {
                // A term whose mid has no entry in the map also hides the link.
                includedTitles.visibility = View.GONE
            }

            // Replaced on every bind for the same reason as the included-titles listener, so each
            // click carries this row's term.
            itemView.findViewById<View>(R.id.subscription_subscribe_button)
                .setOnClickListener {
                    onSubscribeClick(clicker, kcTerm, it)
                }
        }
    }

    override fun onCreateViewHolder(
            parent: ViewGroup,
            viewType: Int,
    ): SubscriptionViewHolder {
        return SubscriptionViewHolder(
                LayoutInflater.from(parent.context).inflate(
                        R.layout.item_offer_subsription,
                        parent,
                        false,
                ),
        )
    }
}
