/*
 * A title search screen that reveals itself with a circular animation, lists all stored titles
 * sorted by position, and filters them as the user types. Clicks reach the fragment through a
 * MutableLiveData shared with the adapter and its view holders. The click observer replaces the
 * top back stack entry with a title pager for the clicked title. The view binding is valid only
 * between onCreateView and onDestroyView, and the keyboard is hidden on pause.
 */
package com.evdarix.mlks.module.kiosk.search

import android.app.Service
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewAnimationUtils
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import android.view.inputmethod.InputMethodManager
import androidx.lifecycle.MutableLiveData
import androidx.recyclerview.widget.LinearLayoutManager
import com.evdarix.lib.mlkc.model.KCTitle
import com.evdarix.lib.mlkc.utilities.Utils
import com.evdarix.mlks.databinding.FragmentSearchBinding
import com.evdarix.mlks.module.base.KSFragment
import com.evdarix.mlks.module.base.KSModuleInterface
import com.evdarix.mlks.module.kiosk.KSTitlePagerFragment
import io.realm.RealmResults

class SearchFragment : KSFragment(), KSModuleInterface {

    private var binding: FragmentSearchBinding? = null
    /**
     * Throws if used outside that window, since binding is null before onCreateView and after
     * onDestroyView.
     */
    private val getBinding get() = binding!!

    /**
     * Live Realm query results. The search filter reads from these, while the adapter's first list
     * is an unmanaged copy.
     */
    private var titleResults: RealmResults<KCTitle>? = null
    lateinit var adapter: TitlesAdapter

    // LiveData used to detect a click on a ViewHolder
    private lateinit var liveDataClickListener: MutableLiveData<KCTitle>

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        super.onCreateView(inflater, container, savedInstanceState)

        binding = FragmentSearchBinding.inflate(inflater, container, false)
        return getBinding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        binding = null
    }

    override fun onPause() {
        super.onPause()
        // Hides the soft keyboard opened by the search field so it doesn't stay up once the
        // fragment is paused.
        val imm = requireContext().getSystemService(Service.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(getBinding.editText.windowToken, 0)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Tints the search panel only when the root activity, its configuration and a complement
        // color are all available.
        mRootActivity?.appConfiguration?.navigationTintColorComplement()?.let {
            getBinding.searchConstraint.setBackgroundColor(it)
        }

        view.startCircularReveal(false)

        // Must be created before setupRecyclerView, which hands it to the adapter.
        // setupRecyclerView must in turn run before loadTitles, which writes to the lateinit
        // adapter.
        liveDataClickListener = MutableLiveData()

        setupRecyclerView()
        loadTitles()
        observeTitleClicks()
        setupSearchFilter()
    }

    private fun observeTitleClicks() {
        liveDataClickListener.observe(viewLifecycleOwner,
            { title ->
                val category = title?.categories?.find { it.titles.contains(title) }
                // The category is the first of the title's categories whose own title list
                // contains it, or null if none does.
                val titlePagerFragment = KSTitlePagerFragment.newInstance(category, title)
                mRootActivity?.let {
                    // Pops the top back stack entry immediately, then pushes the pager, so going
                    // back from the pager doesn't return to that entry.
                    it.supportFragmentManager.popBackStackImmediate()
                    it.pushFragmentToBackStack(titlePagerFragment)
                }
            }
        )
    }

    private fun loadTitles() {
        val realm = Utils.getRealmInstance()
        // Every stored title, sorted ascending by its position field.
        titleResults = realm.where(KCTitle::class.java).findAll().sort("position")

        titleResults?.let {
            // Unmanaged copies are given to the adapter, so the first list shown is detached from
            // later database changes.
            val list = realm.copyFromRealm(it)
            adapter.dataList = list
        }
    }

    private fun setupRecyclerView() {
        getBinding.recyclerView.layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        adapter = TitlesAdapter(mRootActivity?.appConfiguration?.navigationTintColor(rootActivity) ?: 0, liveDataClickListener)
        getBinding.recyclerView.adapter = adapter
    }

    private fun setupSearchFilter() {
        getBinding.editText.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // Case-insensitive substring match on each title's name. Titles with a null name
                // never match, and an empty query matches every other title; for example, "mag"
                // matches "Magazine".
                val titles = ArrayList<KCTitle>()
                titleResults?.forEach { title ->
                    if (title.name?.contains(s.toString(), true) == true)
                        titles.add(title)
                }
                // Replaces the adapter's list and redraws the whole list; no match gives an empty
                // list.
                adapter.dataList = if (titles.isEmpty()) arrayListOf() else titles
                adapter.notifyDataSetChanged()
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }
        })
    }

}

/**
 * Default animation for the SearchFragment when it is displayed
 */
fun View.startCircularReveal(fromLeft: Boolean) {
    // Runs once: the listener removes itself on the first layout change, when the view's bounds
    // are known.
    addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
        override fun onLayoutChange(v: View, left: Int, top: Int, right: Int, bottom: Int, oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
            v.removeOnLayoutChangeListener(this)
            // The radius reaches the far corner: right 1080 and bottom 1920 give hypot ≈ 2202 px.
            val radius = Math.hypot(right.toDouble(), bottom.toDouble()).toInt()
            val x = if (fromLeft) v.left else v.right
            // The circle is centered on the bottom-right corner, or bottom-left when fromLeft, and
            // grows from 0 over 500 ms with decelerating easing.
            val anim = ViewAnimationUtils.createCircularReveal(v, x, v.bottom, 0f, radius.toFloat())
            anim.interpolator = DecelerateInterpolator(2f)
            anim.duration = 500
            anim.start()
        }
    })
}
