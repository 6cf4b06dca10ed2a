/*
 * Holds typed references to the image, subtitle and title views of the item_marketing_offer
 * layout. inflate builds the layout and passes its root to bind. bind looks each view up by id
 * beneath the root in image, subtitle, title order and builds the binding only once all three are
 * found; otherwise it throws, naming the first absent id.
 */
package com.evdarix.mlks.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import com.evdarix.mlks.R;

public final class ItemMarketingOfferBinding implements ViewBinding {
  @NonNull
  public final ConstraintLayout rootView;

  @NonNull
  public final AppCompatImageView itemMarketingOfferImage;

  @NonNull
  public final TextView itemMarketingOfferSubtitle;

  @NonNull
  public final TextView itemMarketingOfferTitle;

  /**
   * Stores the given views as they are; the constructor does no checks, so views passed here
   * directly skip the lookups done by bind.
   */
  public ItemMarketingOfferBinding(@NonNull ConstraintLayout rootView,
      @NonNull AppCompatImageView itemMarketingOfferImage,
      @NonNull TextView itemMarketingOfferSubtitle, @NonNull TextView itemMarketingOfferTitle) {
    this.rootView = rootView;
    this.itemMarketingOfferImage = itemMarketingOfferImage;
    this.itemMarketingOfferSubtitle = itemMarketingOfferSubtitle;
    this.itemMarketingOfferTitle = itemMarketingOfferTitle;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemMarketingOfferBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemMarketingOfferBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The root is created with parent's layout params but is never attached by the inflater; the
    // explicit addView below is the only attach path.
    View root = inflater.inflate(R.layout.item_marketing_offer, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemMarketingOfferBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first view that is not found.
    int id;
    missingId: {
      id = R.id.item_marketing_offer_image;
      // findViewById searches the root and its descendants, and the result is typed by the
      // assignment, so a view of another class under this id fails with ClassCastException.
      AppCompatImageView itemMarketingOfferImage = rootView.findViewById(id);
      if (itemMarketingOfferImage == null) {
        break missingId;
      }

      id = R.id.item_marketing_offer_subtitle;
      TextView itemMarketingOfferSubtitle = rootView.findViewById(id);
      if (itemMarketingOfferSubtitle == null) {
        break missingId;
      }

      id = R.id.item_marketing_offer_title;
      TextView itemMarketingOfferTitle = rootView.findViewById(id);
      if (itemMarketingOfferTitle == null) {
        break missingId;
      }

      return new ItemMarketingOfferBinding((ConstraintLayout) rootView, itemMarketingOfferImage,
          itemMarketingOfferSubtitle, itemMarketingOfferTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
