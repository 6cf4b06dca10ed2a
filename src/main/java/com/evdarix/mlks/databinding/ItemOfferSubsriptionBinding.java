/*
 * Binds the item_offer_subsription layout, whose root is a FrameLayout, to six children looked up
 * in this order: the included titles text, a LinearLayout, then the price, renewable, subscribe
 * button and title texts. bind builds the binding only when all six exist, and inflate creates the
 * layout and delegates to bind. The subscribe button is typed as a TextView, so callers get only
 * TextView methods on it.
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
import androidx.viewbinding.ViewBinding;

import com.evdarix.mlks.R;

public final class ItemOfferSubsriptionBinding implements ViewBinding {
  /**
   * Root returned by getRoot; bind casts the passed view to FrameLayout, so a root of any other
   * type fails with ClassCastException.
   */
  @NonNull
  public final FrameLayout rootView;

  @NonNull
  public final TextView subscriptionIncludedTitles;

  /**
   * The only child held as a container, typed LinearLayout rather than TextView.
   */
  @NonNull
  public final LinearLayout subscriptionLinear;

  @NonNull
  public final TextView subscriptionPrice;

  @NonNull
  public final TextView subscriptionRenewableText;

  @NonNull
  public final TextView subscriptionSubscribeButton;

  @NonNull
  public final TextView subscriptionTitle;

  public ItemOfferSubsriptionBinding(@NonNull FrameLayout rootView,
      @NonNull TextView subscriptionIncludedTitles, @NonNull LinearLayout subscriptionLinear,
      @NonNull TextView subscriptionPrice, @NonNull TextView subscriptionRenewableText,
      @NonNull TextView subscriptionSubscribeButton, @NonNull TextView subscriptionTitle) {
    this.rootView = rootView;
    this.subscriptionIncludedTitles = subscriptionIncludedTitles;
    this.subscriptionLinear = subscriptionLinear;
    this.subscriptionPrice = subscriptionPrice;
    this.subscriptionRenewableText = subscriptionRenewableText;
    this.subscriptionSubscribeButton = subscriptionSubscribeButton;
    this.subscriptionTitle = subscriptionTitle;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemOfferSubsriptionBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemOfferSubsriptionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is told not to attach, because attachToParent is applied by hand below.
    View root = inflater.inflate(R.layout.item_offer_subsription, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemOfferSubsriptionBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first view that is not found.
    int id;
    missingId: {
      // Lookups run in a fixed order, so with several views absent the message names the earliest
      // in this sequence; missing both price and title gives subscription_price.
      id = R.id.subscription_included_titles;
      TextView subscriptionIncludedTitles = rootView.findViewById(id);
      if (subscriptionIncludedTitles == null) {
        break missingId;
      }

      id = R.id.subscription_linear;
      LinearLayout subscriptionLinear = rootView.findViewById(id);
      if (subscriptionLinear == null) {
        break missingId;
      }

      id = R.id.subscription_price;
      TextView subscriptionPrice = rootView.findViewById(id);
      if (subscriptionPrice == null) {
        break missingId;
      }

      id = R.id.subscription_renewable_text;
      TextView subscriptionRenewableText = rootView.findViewById(id);
      if (subscriptionRenewableText == null) {
        break missingId;
      }

      id = R.id.subscription_subscribe_button;
      TextView subscriptionSubscribeButton = rootView.findViewById(id);
      if (subscriptionSubscribeButton == null) {
        break missingId;
      }

      id = R.id.subscription_title;
      TextView subscriptionTitle = rootView.findViewById(id);
      if (subscriptionTitle == null) {
        break missingId;
      }

      return new ItemOfferSubsriptionBinding((FrameLayout) rootView, subscriptionIncludedTitles,
          subscriptionLinear, subscriptionPrice, subscriptionRenewableText,
          subscriptionSubscribeButton, subscriptionTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // The failure is a NullPointerException carrying the resource name, so callers who catch
    // layout mismatches must catch that type.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
