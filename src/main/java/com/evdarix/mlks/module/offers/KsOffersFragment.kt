/*
 * Shows the subscription offers for an issue. onViewCreated builds a KSOffersPresenter with this
 * fragment as its KsOffersViewListener and asks it to load data. fillViews then reads the
 * presenter's issue, terms and versions to fill the cover images, the main subscription, a grid of
 * other subscriptions and the marketing offers. Terms sorted by price are kept in `terms`: the
 * first becomes the main subscription and the rest fill the grid. Grid clicks arrive through a
 * SingleLiveEvent and either start a purchase or push the included-titles screen. The binding
 * exists only between onCreateView and onDestroyView.
 */
package com.evdarix.mlks.module.offers

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.evdarix.lib.mlkc.model.KCIssue
import com.evdarix.lib.mlkc.model.KCTerm
import com.evdarix.lib.mlkc.model.KCVersion
import com.evdarix.lib.mlkc.model.legal.ILegalConfiguration
import com.evdarix.mlks.R
import com.evdarix.mlks.config.menu.KSMenuItem
import com.evdarix.mlks.config.menu.KSMenuTypeItem
import com.evdarix.mlks.databinding.FragmentOffersBinding
import com.evdarix.mlks.module.base.KSFragment
import com.evdarix.mlks.module.offers.includedtitles.OffersIncludedTitlesFragment
import com.evdarix.mlks.module.offers.recycler.MarketingOffersAdapter
import com.evdarix.mlks.module.offers.recycler.SubscriptionsAdapter
import com.evdarix.mlks.utils.GDPRUtils
import com.evdarix.mlks.utils.SingleLiveEvent
import jp.wasabeef.glide.transformations.BlurTransformation
import jp.wasabeef.glide.transformations.ColorFilterTransformation

/**
 * Fragment class that manages the offers view
 */
internal class KsOffersFragment : KSFragment(), KsOffersViewListener {

    // region FIELDS

    lateinit var presenter: KSOffersPresenter

    /**
     * Carries (clicked view, term) pairs from SubscriptionsAdapter, observed in setupSubscriptions
     * with viewLifecycleOwner so delivery stops with the view.
     */
    private val termClickEvent = SingleLiveEvent<Pair<View, KCTerm>>()

    /**
     * Stays null until setupSubscriptions sees non-null presenter.kcTerms; while null,
     * setupMainSubscription returns without touching the main subscription views.
     */
    private var terms: List<KCTerm>? = null

    /**
     * Set in onCreateView and cleared in onDestroyView; getBinding throws outside that window.
     */
    private var binding: FragmentOffersBinding? = null

    // endregion FIELDS

    // region METHODS

    override fun getTitle(context: Context): String = context.getString(R.string.offers_title)

    /**
     * Order matters: setupSubscriptions fills `terms`, which setupMainSubscription reads right
     * after.
     */
    override fun fillViews() {
        getBinding().progressLayout.visibility = View.GONE
        loadCoverImages()
        setupSubscriptions()
        setupMainSubscription()
        setupMarketingOffers()
    }

    private fun loadCoverImages() {
        // Without an issue no cover is loaded, and both the main subscription group and its
        // included-titles button are hidden.
        if (presenter.kcIssue == null) {
            getBinding().mainSubscriptionGroupIds.visibility = View.GONE
            getBinding().mainSubscriptionIncludedTitles.visibility = View.GONE
        } else {
            // Background variant: the cover is blurred, then darkened by an ARGB filter whose
            // alpha 0x44 lays roughly 27% black over it.
            val options: RequestOptions =
                RequestOptions()
                    .dontAnimate()
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .transform(BlurTransformation(35, 7), ColorFilterTransformation(0x44000000))
            val optionsClear: RequestOptions =
                RequestOptions()
                    .dontAnimate()
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
            // The same cover is loaded twice: blurred and tinted into the background view,
            // unchanged into imageCover.
            Glide.with(rootActivity)
                .load(KCIssue.cover(presenter.kcIssue!!))
                .apply(options)
                .into(getBinding().blurredBackImageView)
            Glide.with(rootActivity)
                .load(KCIssue.cover(presenter.kcIssue!!))
                .apply(optionsClear)
                .into(getBinding().imageCover)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // The super result is discarded; the returned view is the inflated binding root.
        super.onCreateView(inflater, container, savedInstanceState)

        // Get binding view
        binding = FragmentOffersBinding.inflate(inflater, container, false)

        return getBinding().root
    }

    override fun onDestroyView() {
        (requireView().parent as? ViewGroup)?.apply {
            GDPRUtils.removeView(this)
        }
        super.onDestroyView()
        binding = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        (view.parent as? ViewGroup)?.apply {
            GDPRUtils.addGDPRUtils(rootActivity, this)
        }

        // The presenter is created only here, so reading the lateinit field before onViewCreated
        // would throw.
        presenter = KSOffersPresenter(rootActivity.kcContext, this)
        presenter.loadData()

        setupLegalButtons()
    }

    private fun setupLegalButtons() {
        // When no link exists the whole group is hidden; otherwise each button decides its own
        // visibility.
        val legal = mConfiguration.legalConfiguration
        // If no legal link is set, hide the group
        if (!legal.hasAtLeastOneLink()) {
            getBinding().offersLegalButtonGroup.visibility = View.GONE
        } else {
            setupPrivacyButton(legal)
            setupTermsButton(legal)
        }
    }

    private fun setupPrivacyButton(legal: ILegalConfiguration) {
        val privacyPolicyUrl = legal.privacyPolicyUrl()
        // A null or empty URL hides the button.
        if (privacyPolicyUrl.isNullOrEmpty()) {
            getBinding().privacyButton.visibility = View.GONE
        } else {
            getBinding().privacyButton.visibility = View.VISIBLE
            getBinding().privacyButton.setOnClickListener {
                onPrivacyPolicyClicked(it)
            }
        }
    }

    private fun setupTermsButton(legal: ILegalConfiguration) {

        // Try to put Term of sales / Legal notices in the terms button
        val menus = listOf(
            KSMenuItem(
                KSMenuTypeItem.TERMS_OF_SALE,
                0,
                legal.termsOfSaleUrl(),
                R.string.home_menu_terms_of_sale
            ),
            KSMenuItem(
                KSMenuTypeItem.LEGAL_NOTICE,
                0,
                legal.legalNoticeUrl(),
                R.string.home_menu_legal_notice
            )
        ).filterNot { it.extra.isNullOrEmpty() }

        // If neither terms of sale nor legal notice has a url
        if (menus.isEmpty()) {
            getBinding().termsButton.visibility = View.GONE

            // If at least one of them have some information
        } else {
            getBinding().termsButton.visibility = View.VISIBLE

            val firstMenuItem = menus.first()

            // Put the title matching the data
            getBinding().termsButton.setText(firstMenuItem.titleResId!!)
            getBinding().termsButton.setOnClickListener {
                onLegalMenuItemClicked(firstMenuItem, it)
            }
        }
    }

    private fun setupSubscriptions() {

        // Null terms leave `terms` null and the grid visibility unchanged.
        val kcTerms = presenter.kcTerms ?: return

        // Sort terms by price, ascending or descending depending on the configuration
        terms = if (rootActivity.appConfiguration.sortOffersAsc()) {
            kcTerms.sortedBy { KCTerm.getProduct(it)?.priceValue }
        } else {
            kcTerms.sortedBy { KCTerm.getProduct(it)?.priceValue }.reversed()
        }

        // The first term is shown as the main subscription, so the grid holds terms 2..n, and a
        // single term leaves it hidden. With three terms the grid gets two, in two columns.
        if (terms!!.size > 1) {
            getBinding().subscriptionRecycler.visibility = View.VISIBLE

            val subscriptionAdapter = SubscriptionsAdapter(
                termClickEvent,
                presenter.versionsByKCTerm
            )

            val layoutManager = GridLayoutManager(context, 2)
            getBinding().subscriptionRecycler.layoutManager = layoutManager
            subscriptionAdapter.terms = terms!!.subList(1, terms!!.size)
            getBinding().subscriptionRecycler.adapter = subscriptionAdapter
            termClickEvent.observeSingle(viewLifecycleOwner) { onSubscriptionEvent(it) }
        } else {
            getBinding().subscriptionRecycler.visibility = View.GONE
        }
    }

    private fun onSubscriptionEvent(pair: Pair<View, KCTerm>) {
        // Dispatches on the id of the clicked child view; other ids are ignored.
        when (pair.first.id) {
            R.id.subscription_subscribe_button -> {
                // User clicked on subscribe
                KCTerm.purchase(rootActivity.kcContext, pair.second)
            }
            R.id.subscription_included_titles -> {
                // User clicked on included titles
                rootActivity.pushFragmentToBackStack(
                    OffersIncludedTitlesFragment.newInstance(
                        pair.second,
                        presenter.versionsByKCTerm[pair.second.mid] ?: arrayListOf()
                    )
                )
            }
        }
    }

    private fun setupMainSubscription() {
        val mainTerm = terms?.firstOrNull() ?: return

        val includedTitles = presenter.versionsByKCTerm[mainTerm.mid]

        getBinding().mainSubscriptionTitle.text = mainTerm.name
        getBinding().mainSubscriptionPrice.text = KCTerm.getProduct(mainTerm)?.localizedPrice
        getBinding().mainSubscribeButton.setOnClickListener {
            onMainSubscribeClicked(mainTerm, it)
        }
        // The button is only made visible, with more than one version; otherwise its visibility is
        // left as the layout or loadCoverImages set it.
        if (includedTitles != null && includedTitles.size > 1) {
            getBinding().mainSubscriptionIncludedTitles.visibility = View.VISIBLE
            getBinding().mainSubscriptionIncludedTitles.setOnClickListener {
                onMainIncludedTitlesClicked(mainTerm, includedTitles, it)
            }
        }
    }

    private fun setupMarketingOffers() {
        getBinding().marketingOfferRecycler.layoutManager = LinearLayoutManager(context)
        // The items come from the app configuration rather than the presenter.
        getBinding().marketingOfferRecycler.adapter = MarketingOffersAdapter(
            rootActivity.appConfiguration.marketingOffersItems(
                context
            )
        )
    }

    private fun onMainSubscribeClicked(mainTerm: KCTerm, view: View?) {
        KCTerm.purchase(rootActivity.kcContext, mainTerm)
    }

    private fun onMainIncludedTitlesClicked(
        mainTerm: KCTerm,
        includedTitles: ArrayList<KCVersion>,
        view: View?
    ) {
        rootActivity.pushFragmentToBackStack(
            OffersIncludedTitlesFragment.newInstance(
                mainTerm, includedTitles
            )
        )
    }

    private fun onLegalMenuItemClicked(
        it: KSMenuItem,
        view: View?
    ) {
        // Does nothing when the root activity reference is null.
        mRootActivity?.onDisplayMenuAsked(it.type)
    }

    private fun onPrivacyPolicyClicked(
        view: View?
    ) {
        mRootActivity?.onDisplayMenuAsked(KSMenuTypeItem.PRIVACY_POLICY)
    }

    /**
     * Throws NullPointerException when called outside the view lifecycle.
     */
    private fun getBinding(): FragmentOffersBinding = binding!!

    // endregion METHODS

}
