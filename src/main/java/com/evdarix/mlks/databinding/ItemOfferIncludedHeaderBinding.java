/*
 * Binds the item_offer_included_header layout, whose one looked-up child is the subscription title
 * text. inflate feeds the root into bind, which finds the text view by id and builds the binding,
 * or throws with the resource name of that id when the view is absent.
 */
package com.evdarix.mlks.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import com.evdarix.mlks.R;

public final class ItemOfferIncludedHeaderBinding implements ViewBinding {
  @NonNull
  public final ConstraintLayout rootView;

  @NonNull
  public final TextView subscriptionTitle;

  public ItemOfferIncludedHeaderBinding(@NonNull ConstraintLayout rootView,
      @NonNull TextView subscriptionTitle) {
    this.rootView = rootView;
    this.subscriptionTitle = subscriptionTitle;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemOfferIncludedHeaderBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root is neither attached nor given layout params from a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemOfferIncludedHeaderBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_offer_included_header, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemOfferIncludedHeaderBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first view that is not found.
    int id;
    missingId: {
      id = R.id.subscription_title;
      TextView subscriptionTitle = rootView.findViewById(id);
      if (subscriptionTitle == null) {
        break missingId;
      }

      // Reached only when the title view was found; the root itself must be a ConstraintLayout for
      // the cast to succeed.
      return new ItemOfferIncludedHeaderBinding((ConstraintLayout) rootView, subscriptionTitle);
    }
    // With a single lookup, id here is always R.id.subscription_title.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
