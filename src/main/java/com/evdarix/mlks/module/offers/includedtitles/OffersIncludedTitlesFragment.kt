/*
 * Shows the versions included in one subscription term as a two-column grid under a full-width
 * header. newInstance hands over the term and its versions before the fragment is shown.
 * onViewCreated then reads them to build the grid and the IncludedTitlesAdapter. The view binding
 * exists only between onCreateView and onDestroyView.
 */
package com.evdarix.mlks.module.offers.includedtitles

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.GridLayoutManager

import com.evdarix.lib.mlkc.model.KCTerm
import com.evdarix.lib.mlkc.model.KCVersion
import com.evdarix.mlks.R
import com.evdarix.mlks.databinding.FragmentOffersIncludedOffersBinding
import com.evdarix.mlks.module.base.KSFragment

class OffersIncludedTitlesFragment : KSFragment() {
    private var binding: FragmentOffersIncludedOffersBinding? = null
    /**
     * Throws if called outside the window between onCreateView and onDestroyView, while binding is
     * null.
     */
    private fun requireBinding() = binding!!
    /**
     * Set only by newInstance and never restored from arguments. A fragment recreated by the system
     * never reaches onViewCreated: the recreated root activity shows its home, which pops it first.
     */
    lateinit var kcTerm: KCTerm
    /**
     * Like kcTerm, this is set only by newInstance and is not kept in the arguments Bundle.
     */
    lateinit var filteredVersions: List<KCVersion>

    companion object {
        // Both values are written straight into fields rather than into arguments, so newInstance
        // is the only way to supply them.
        fun newInstance(kcTerm: KCTerm, filteredVersions: List<KCVersion>): OffersIncludedTitlesFragment {
            val frag = OffersIncludedTitlesFragment()
            frag.kcTerm = kcTerm
            frag.filteredVersions = filteredVersions
            return frag
        }
    }

    override fun getTitle(ctx: Context) = ctx.getString(R.string.offers_title)

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View {
        super.onCreateView(inflater, container, savedInstanceState)
        binding = FragmentOffersIncludedOffersBinding.inflate(inflater, container, false)
        return requireBinding().root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Drops the reference to the destroyed view hierarchy; requireBinding would throw from
        // here on.
        binding = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val gridLayoutManager = GridLayoutManager(context, 2)
        // Mirrors the adapter, whose position 0 is the header. Spanning 2 of 2 columns gives it a
        // whole row, and every other item takes one column.
        gridLayoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int = when (position) {
                0 -> 2
                else -> 1
            }
        }
        // Two-column grid; the header row spans both columns
        requireBinding().includedTitlesRecycler.layoutManager = gridLayoutManager

        // Set the adapter
        val adapter = IncludedTitlesAdapter(kcTerm)
        // Set before attaching, because assigning versions does not notify the adapter.
        adapter.versions = filteredVersions
        requireBinding().includedTitlesRecycler.adapter = adapter
    }

}
