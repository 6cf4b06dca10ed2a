/*
 * Binds the fragment_offers layout: a ConstraintLayout root with sixteen required descendants,
 * which are ordinary views, two RecyclerViews and ConstraintLayout helpers. The inflate methods
 * create the tree and call bind. bind resolves every descendant by ID in a fixed sequence, each
 * lookup paired with a cast. If any ID is absent, it throws with that ID's resource name, so a
 * constructed binding never holds a null field. Callers keep the binding and reach views through
 * its fields instead of calling findViewById again.
 */
package com.evdarix.mlks.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.Barrier;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Group;
import androidx.constraintlayout.widget.Guideline;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;

import com.evdarix.mlks.R;
import com.evdarix.mlks.core.ui.form.KSButtonPrimary;

public final class FragmentOffersBinding implements ViewBinding {
  @NonNull
  public final ConstraintLayout rootView;

  /**
   * A Barrier is a ConstraintLayout helper that positions itself from the edges of the views it
   * references; it is a View in the hierarchy, which is why findViewById can return it.
   */
  @NonNull
  public final Barrier barrier;

  @NonNull
  public final AppCompatImageView blurredBackImageView;

  /**
   * A Guideline is a ConstraintLayout helper line that other views can be constrained to; it is
   * not drawn, but changing its position moves every view constrained to it.
   */
  @NonNull
  public final Guideline guideline;

  @NonNull
  public final AppCompatImageView imageCover;

  @NonNull
  public final KSButtonPrimary mainSubscribeButton;

  @NonNull
  public final TextView mainSubscriptionAutoRenewable;

  /**
   * A ConstraintLayout Group applies its visibility to every view it references, so changing this
   * one field shows or hides all of its member views together.
   */
  @NonNull
  public final Group mainSubscriptionGroupIds;

  @NonNull
  public final TextView mainSubscriptionIncludedTitles;

  @NonNull
  public final TextView mainSubscriptionPrice;

  @NonNull
  public final TextView mainSubscriptionTitle;

  /**
   * This RecyclerView and subscriptionRecycler are separate lists, each needing its own adapter
   * and layout manager before it displays anything.
   */
  @NonNull
  public final RecyclerView marketingOfferRecycler;

  @NonNull
  public final LinearLayout offersLegalButtonGroup;

  @NonNull
  public final TextView privacyButton;

  @NonNull
  public final FrameLayout progressLayout;

  @NonNull
  public final RecyclerView subscriptionRecycler;

  @NonNull
  public final TextView termsButton;

  /**
   * The parameters follow the same order as the lookups in bind. Adding a view therefore means
   * adding a field, a parameter, an assignment and a lookup in matching positions.
   */
  public FragmentOffersBinding(@NonNull ConstraintLayout rootView, @NonNull Barrier barrier,
      @NonNull AppCompatImageView blurredBackImageView, @NonNull Guideline guideline,
      @NonNull AppCompatImageView imageCover, @NonNull KSButtonPrimary mainSubscribeButton,
      @NonNull TextView mainSubscriptionAutoRenewable, @NonNull Group mainSubscriptionGroupIds,
      @NonNull TextView mainSubscriptionIncludedTitles, @NonNull TextView mainSubscriptionPrice,
      @NonNull TextView mainSubscriptionTitle, @NonNull RecyclerView marketingOfferRecycler,
      @NonNull LinearLayout offersLegalButtonGroup, @NonNull TextView privacyButton,
      @NonNull FrameLayout progressLayout, @NonNull RecyclerView subscriptionRecycler,
      @NonNull TextView termsButton) {
    this.rootView = rootView;
    this.barrier = barrier;
    this.blurredBackImageView = blurredBackImageView;
    this.guideline = guideline;
    this.imageCover = imageCover;
    this.mainSubscribeButton = mainSubscribeButton;
    this.mainSubscriptionAutoRenewable = mainSubscriptionAutoRenewable;
    this.mainSubscriptionGroupIds = mainSubscriptionGroupIds;
    this.mainSubscriptionIncludedTitles = mainSubscriptionIncludedTitles;
    this.mainSubscriptionPrice = mainSubscriptionPrice;
    this.mainSubscriptionTitle = mainSubscriptionTitle;
    this.marketingOfferRecycler = marketingOfferRecycler;
    this.offersLegalButtonGroup = offersLegalButtonGroup;
    this.privacyButton = privacyButton;
    this.progressLayout = progressLayout;
    this.subscriptionRecycler = subscriptionRecycler;
    this.termsButton = termsButton;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentOffersBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentOffersBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating against parent supplies layout params suited to it without attaching; if
    // attachToParent is true, parent must be non-null because addView is called on it next.
    View root = inflater.inflate(R.layout.fragment_offers, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentOffersBinding bind(@NonNull View rootView) {
    int id = R.id.barrier;
    // id is overwritten before each of the sixteen lookups, so a break leaves the failing view's
    // ID in it. For example, if barrier, blurred_back_image_view, guideline and imageCover are
    // found but main_subscribe_button is not, the message names main_subscribe_button and the
    // remaining eleven lookups are skipped.
    missingId: {
      Barrier barrier = (Barrier) rootView.findViewById(id);
      if (barrier == null) {
        break missingId;
      }

      id = R.id.blurred_back_image_view;
      AppCompatImageView blurredBackImageView = (AppCompatImageView) rootView.findViewById(id);
      if (blurredBackImageView == null) {
        break missingId;
      }

      id = R.id.guideline;
      Guideline guideline = (Guideline) rootView.findViewById(id);
      if (guideline == null) {
        break missingId;
      }

      id = R.id.imageCover;
      AppCompatImageView imageCover = (AppCompatImageView) rootView.findViewById(id);
      if (imageCover == null) {
        break missingId;
      }

      id = R.id.main_subscribe_button;
      // The cast throws ClassCastException, not the NullPointerException below, if the layout
      // places a view of another class under this ID.
      KSButtonPrimary mainSubscribeButton = (KSButtonPrimary) rootView.findViewById(id);
      if (mainSubscribeButton == null) {
        break missingId;
      }

      id = R.id.main_subscription_auto_renewable;
      TextView mainSubscriptionAutoRenewable = (TextView) rootView.findViewById(id);
      if (mainSubscriptionAutoRenewable == null) {
        break missingId;
      }

      id = R.id.main_subscription_group_ids;
      Group mainSubscriptionGroupIds = (Group) rootView.findViewById(id);
      if (mainSubscriptionGroupIds == null) {
        break missingId;
      }

      id = R.id.main_subscription_included_titles;
      TextView mainSubscriptionIncludedTitles = (TextView) rootView.findViewById(id);
      if (mainSubscriptionIncludedTitles == null) {
        break missingId;
      }

      id = R.id.main_subscription_price;
      TextView mainSubscriptionPrice = (TextView) rootView.findViewById(id);
      if (mainSubscriptionPrice == null) {
        break missingId;
      }

      id = R.id.main_subscription_title;
      TextView mainSubscriptionTitle = (TextView) rootView.findViewById(id);
      if (mainSubscriptionTitle == null) {
        break missingId;
      }

      id = R.id.marketing_offer_recycler;
      RecyclerView marketingOfferRecycler = (RecyclerView) rootView.findViewById(id);
      if (marketingOfferRecycler == null) {
        break missingId;
      }

      id = R.id.offers_legal_button_group;
      LinearLayout offersLegalButtonGroup = (LinearLayout) rootView.findViewById(id);
      if (offersLegalButtonGroup == null) {
        break missingId;
      }

      id = R.id.privacy_button;
      TextView privacyButton = (TextView) rootView.findViewById(id);
      if (privacyButton == null) {
        break missingId;
      }

      id = R.id.progress_layout;
      FrameLayout progressLayout = (FrameLayout) rootView.findViewById(id);
      if (progressLayout == null) {
        break missingId;
      }

      id = R.id.subscription_recycler;
      RecyclerView subscriptionRecycler = (RecyclerView) rootView.findViewById(id);
      if (subscriptionRecycler == null) {
        break missingId;
      }

      id = R.id.terms_button;
      TextView termsButton = (TextView) rootView.findViewById(id);
      if (termsButton == null) {
        break missingId;
      }

      // Reached only when all sixteen lookups succeed; the root cast additionally requires the
      // layout's top view to be a ConstraintLayout.
      return new FragmentOffersBinding((ConstraintLayout) rootView, barrier, blurredBackImageView,
          guideline, imageCover, mainSubscribeButton, mainSubscriptionAutoRenewable,
          mainSubscriptionGroupIds, mainSubscriptionIncludedTitles, mainSubscriptionPrice,
          mainSubscriptionTitle, marketingOfferRecycler, offersLegalButtonGroup, privacyButton,
          progressLayout, subscriptionRecycler, termsButton);
    }
    // getResourceName returns the full package:type/entry form, so the message carries the layout
    // resource name, such as the entry terms_button, rather than the numeric ID.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
