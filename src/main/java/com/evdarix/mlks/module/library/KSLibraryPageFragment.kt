/*
 * Lists one library page of issues from Realm and keeps the list live. onCreate turns the page
 * type from the arguments into a Realm query sorted by date. onStart and onStop attach and detach
 * a change listener that calls update, which recomputes the title filter and the shownIssues list
 * that the RecyclerView adapter reads. The spinner selection feeds filterTitleMid back into
 * update, and a tap or long press on a row leads to opening the issue or to confirmDelete.
 */
package com.evdarix.mlks.module.library

import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.evdarix.lib.mlkc.context.RequestContext
import com.evdarix.lib.mlkc.model.KCIssue
import com.evdarix.lib.mlkc.model.KCTitle
import com.evdarix.lib.mlkc.utilities.Utils
import com.evdarix.mlks.R
import com.evdarix.mlks.core.events.KSEvent
import com.evdarix.mlks.core.utilities.KSDateFormatter
import com.evdarix.mlks.databinding.FragmentLibraryPageBinding
import com.evdarix.mlks.databinding.ViewSpinnerBinding
import com.evdarix.mlks.module.base.KSFragment
import com.evdarix.mlks.utils.KSActionsUtils
import io.realm.RealmChangeListener
import io.realm.RealmResults
import io.realm.Sort

/**
 * One library page: the issues on this device (MY_EDITIONS) or the issues bought (MY_PURCHASES),
 * newest first, optionally narrowed to one title. A tap opens the issue; a long press deletes its
 * content from this device once confirmed.
 */
class KSLibraryPageFragment : KSFragment() {

    enum class Type { MY_EDITIONS, MY_PURCHASES }

    companion object {
        private const val TYPE_KEY = "TYPE_KEY"

        /**
         * Stores the type by its enum name, which onCreate reads back.
         */
        fun newInstance(type: Type): Fragment {
            val fragment = KSLibraryPageFragment()
            fragment.arguments = Bundle().apply { putString(TYPE_KEY, type.name) }
            return fragment
        }
    }

    /**
     * Set only between onCreateView and onDestroyView; update does nothing while it is null.
     */
    private var binding: FragmentLibraryPageBinding? = null

    /**
     * Stays MY_EDITIONS unless the arguments name another type.
     */
    var type = Type.MY_EDITIONS
        private set

    private var issues: RealmResults<KCIssue>? = null

    /**
     * Titles offered by the filter; null stands for every title.
     */
    private val filterTitles = mutableListOf<KCTitle?>()
    /**
     * The mid of the chosen title, or null for no filtering; it survives spinner rebuilds and is
     * reset to null when its title disappears.
     */
    private var filterTitleMid: String? = null

    /**
     * The issues listed, after the title filter.
     */
    val shownIssues = mutableListOf<KCIssue>()

    /**
     * Kept in a field so that the same instance can be removed in onStop.
     */
    private val issuesListener = RealmChangeListener<RealmResults<KCIssue>> { update() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing argument leaves MY_EDITIONS; a name that matches no constant makes valueOf
        // throw.
        arguments?.getString(TYPE_KEY)?.let { type = Type.valueOf(it) }

        val query = Utils.getRealmInstance().where(KCIssue::class.java)
        // findAll returns live results that Realm refreshes as issues change, and sort gives a new
        // live view with the newest date first.
        issues = when (type) {
            Type.MY_EDITIONS -> query.equalTo("inLibrary", true)
            // Free issues and previews come with a right but were not bought.
            Type.MY_PURCHASES -> query.equalTo("hasRight", true).equalTo("isFree", false).equalTo("isPreview", false)
        }.findAll().sort("date", Sort.DESCENDING)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val binding = FragmentLibraryPageBinding.inflate(inflater, container, false)
        this.binding = binding

        binding.fragmentLibraryPageIssues.layoutManager = LinearLayoutManager(context)
        binding.fragmentLibraryPageIssues.adapter = IssuesAdapter()

        // With no configuration the filter stays hidden.
        val allowTitleFilter = mConfiguration?.libraryAllowTitleFilter() ?: false
        binding.fragmentLibraryPageFilterButtonContainer.visibility = if (allowTitleFilter) View.VISIBLE else View.GONE
        binding.fragmentLibraryPageFilterButton.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // Position 0 holds null, so choosing it clears the filter; getOrNull turns an
                // out-of-range position into null as well.
                val mid = filterTitles.getOrNull(position)?.mid
                // update also sets the adapter and the selection, which can fire this callback;
                // comparing with the current mid stops that from triggering another update.
                if (mid != filterTitleMid) {
                    filterTitleMid = mid
                    update()
                }
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {
                // NOP
            }
        }

        // First fill, so the page is not empty before onStart; onStart calls update again once the
        // listener is attached.
        update()
        return binding.root
    }

    override fun onStart() {
        super.onStart()
        // The listener runs only while the fragment is started; changes made while stopped are
        // picked up by the update call that follows.
        issues?.addChangeListener(issuesListener)
        update()
    }

    override fun onStop() {
        super.onStop()
        issues?.removeChangeListener(issuesListener)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        binding = null
    }

    /**
     * Rebuilds the title filter and the list from the current issues.
     */
    private fun update() {
        val binding = binding ?: return
        // Results that are no longer valid count as no issues; toList copies the current contents
        // so the filtering below works on a fixed list.
        val allIssues = issues?.takeIf { it.isValid }?.toList() ?: emptyList()

        // Titles come in the order of their newest issue, since allIssues is newest first; issues
        // without a version or title add none.
        val titles = allIssues.mapNotNull { it.parentVersion?.parentTitle }.distinctBy { it.mid }
        // The spinner is rebuilt only when the titles or their order change, so a plain data
        // change keeps the user's selection.
        if (titles.map { it.mid } != filterTitles.filterNotNull().map { it.mid }) {
            filterTitles.clear()
            filterTitles.add(null)
            filterTitles.addAll(titles)
            val names = filterTitles.map { it?.name ?: getString(R.string.ks_library_filter_all_titles) }
            binding.fragmentLibraryPageFilterButton.adapter = object : ArrayAdapter<String>(requireContext(), R.layout.view_spinner, names) {
                override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                    // Reuses the recycled row by binding to it and inflates a new one only when
                    // there is none.
                    val spinnerBinding = convertView?.let { ViewSpinnerBinding.bind(it) }
                        ?: ViewSpinnerBinding.inflate(LayoutInflater.from(parent.context), parent, false)
                    spinnerBinding.viewSpinnerText.text = names[position]
                    return spinnerBinding.root
                }

                override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View =
                    getView(position, convertView, parent)
            }
            // A title whose issues are all gone is no longer a filter.
            val selected = filterTitles.indexOfFirst { it?.mid == filterTitleMid }.coerceAtLeast(0)
            // With titles A and B and B chosen, deleting B's last issue leaves [null, A];
            // indexOfFirst gives -1, which is coerced to 0, so the filter falls back to all
            // titles.
            filterTitleMid = filterTitles[selected]?.mid
            binding.fragmentLibraryPageFilterButton.setSelection(selected)
        }

        shownIssues.clear()
        // A null mid lets every issue through; otherwise only issues whose title mid matches stay,
        // still in date order.
        shownIssues.addAll(allIssues.filter { filterTitleMid == null || it.parentVersion?.parentTitle?.mid == filterTitleMid })
        // The whole list is refreshed because it is rebuilt from scratch each time.
        binding.fragmentLibraryPageIssues.adapter?.notifyDataSetChanged()
        binding.fragmentLibraryPageEmpty.visibility = if (shownIssues.isEmpty()) View.VISIBLE else View.GONE
    }

    /**
     * Asks to confirm, then removes the issue's content; without content the issue leaves
     * "On this device" and can be downloaded again.
     */
    private fun confirmDelete(issue: KCIssue) {
        // No dialog is shown without a root activity.
        val activity = mRootActivity ?: return
        AlertDialog.Builder(activity)
            .setMessage(R.string.ks_library_popup_delete_issue_text)
            .setPositiveButton(R.string.ks_library_popup_delete_issue_button) { _, _ ->
                if (issue.isValid) {
                    // The isValid check comes first because the Realm object can be deleted while
                    // the dialog is open; the content is removed before the LIBRARY_DELETE_ISSUE
                    // event is sent with the issue under the key "issue".
                    KSActionsUtils.removeIssueContent(activity.kcContext, issue)
                    activity.ksEvents.onNext(KSEvent(KSEvent.Event.LIBRARY_DELETE_ISSUE, hashMapOf<String, Any>("issue" to issue)))
                }
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    /**
     * Holds the row's cover and text views so that binding needs no view lookups.
     */
    private inner class IssueViewHolder(itemView: LinearLayout, val cover: ImageView, val text: TextView) : RecyclerView.ViewHolder(itemView)

    private inner class IssuesAdapter : RecyclerView.Adapter<IssueViewHolder>() {

        override fun getItemCount(): Int = shownIssues.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): IssueViewHolder {
            val context = parent.context
            val padding = mConfiguration?.themeDefaultPadding(context) ?: 0
            val row = LinearLayout(context)
            row.orientation = LinearLayout.HORIZONTAL
            row.gravity = Gravity.CENTER_VERTICAL
            // Half the padding goes above and below: with padding 16, each row gets 8 at the top
            // and 8 at the bottom.
            row.setPadding(padding, padding / 2, padding, padding / 2)
            row.layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            val density = context.resources.displayMetrics.density
            val cover = ImageView(context)
            cover.scaleType = ImageView.ScaleType.FIT_CENTER
            // The cover box is 60 × 80 dp, so at density 3.0 it is 180 × 240 px, with toInt
            // dropping any fraction.
            row.addView(cover, LinearLayout.LayoutParams((60 * density).toInt(), (80 * density).toInt()))
            val text = TextView(context)
            text.setPadding(padding, 0, 0, 0)
            // Zero width with weight 1 lets the text take all the width left of the cover.
            row.addView(text, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            return IssueViewHolder(row, cover, text)
        }

        override fun onBindViewHolder(holder: IssueViewHolder, position: Int) {
            val issue = shownIssues[position]
            val titleName = issue.parentVersion?.parentTitle?.name
            val date = issue.date?.let { KSDateFormatter.getInstance().format(it) }
            // Two lines at most: the title name, then the issue name or, when the issue has none,
            // the formatted date. Missing values are dropped, so an issue with no title, no name
            // and no date shows empty text.
            holder.text.text = listOfNotNull(titleName, issue.name ?: date).joinToString("\n")
            // Glide is bound to the row view, and loading into a recycled cover replaces that
            // cover's earlier request.
            Glide.with(holder.itemView).load(KCIssue.coverThumbnail(issue)).into(holder.cover)
            // The click checks isValid because the issue may have been deleted after the row was
            // bound.
            holder.itemView.setOnClickListener {
                mRootActivity?.let { activity ->
                    if (issue.isValid) KSActionsUtils.requestIssueContent(activity, issue, RequestContext.none())
                }
            }
            holder.itemView.setOnLongClickListener {
                confirmDelete(issue)
                // Returning true consumes the long press so that no click follows.
                true
            }
        }

        override fun onViewRecycled(holder: IssueViewHolder) {
            super.onViewRecycled(holder)
            // Listeners are dropped when a row is recycled, so a parked row holds no reference to
            // an issue.
            holder.itemView.setOnClickListener(null)
            holder.itemView.setOnLongClickListener(null)
        }
    }
}
