/*
 * Builds, in code, a horizontal row holding an empty stretching text view followed by a primary
 * purchase button whose label comes from a string resource. Clicking the button pushes a new
 * offers fragment through the root activity given to the constructor.
 */
package com.evdarix.mlks.module.kiosk.issue.details.views;

import android.annotation.SuppressLint;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.evdarix.mlks.R;
import com.evdarix.mlks.core.KSRootActivity;
import com.evdarix.mlks.core.ui.form.KSButtonPrimary;
import com.evdarix.mlks.module.offers.KsOffersFragment;

/**
 * The only constructor takes a KSRootActivity rather than the standard Context and AttributeSet
 * pair, so this view can be created only in code, not inflated from XML.
 */
@SuppressLint("ViewConstructor")
public final class KSTermView extends LinearLayout
{

    public KSTermView(@NonNull KSRootActivity activity)
    {
        super(activity);

        setOrientation(HORIZONTAL);

        TextView empty = new TextView(activity);
        // A zero width with weight 1 makes this blank view take whatever horizontal space is left
        // after the button is measured.
        LayoutParams emptyParams = new LayoutParams(0, LayoutParams.WRAP_CONTENT);
        emptyParams.weight = 1;
        emptyParams.gravity = Gravity.CENTER_VERTICAL;
        empty.setLayoutParams(emptyParams);
        addView(empty);

        LayoutParams buttonParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        KSButtonPrimary purchaseButton = new KSButtonPrimary(activity);
        purchaseButton.setText(getContext().getString(R.string.offers_purchase_cell_button_title));
        purchaseButton.setLayoutParams(buttonParams);
        addView(purchaseButton);

        // Each click creates a fresh KsOffersFragment instance, which is why the constructor needs
        // the root activity and not a plain Context.
        purchaseButton.setOnClickListener(view -> activity.pushFragmentToBackStack(new KsOffersFragment()));
    }

}
