/*
 * Builds the library tutorial page from the shared badged page base with the library screenshot.
 * The rows and the badges over the screenshot are numbered to match. Both lists check
 * libraryEnableMyPurchase, so the row list and the badge set always agree on whether entry 2
 * exists.
 */
package com.evdarix.mlks.module.tutorial.pages;

import android.annotation.SuppressLint;

import androidx.annotation.NonNull;

import com.evdarix.mlks.R;
import com.evdarix.mlks.core.KSRootActivity;
import com.evdarix.mlks.module.tutorial.base.elements.KSTutorialItem;

import java.util.ArrayList;

@SuppressLint("ViewConstructor")
public class KSTutorialLibraryView extends KSTutorialBaseBadgedView {
    /**
     * Default constructor
     *
     * @param activity The activity containing the view
     */
    public KSTutorialLibraryView(@NonNull KSRootActivity activity) {
        // The row list is built as an anonymous ArrayList inside the super call. It can use only
        // the activity parameter, because the view itself does not exist yet.
        super(activity,
                activity.getString(R.string.tutorial_library_title),
                activity.getString(R.string.tutorial_library_subtitle),
                R.drawable.tutorial_library,
                new ArrayList<KSTutorialItem>(){{
                    this.add(new KSTutorialItem(1, activity.getString(R.string.tutorial_library_item1), false));
                    // The purchases line only applies when the library shows a purchases page.
                    if (activity.getAppConfiguration().libraryEnableMyPurchase()) {
                        this.add(new KSTutorialItem(2, activity.getString(R.string.tutorial_library_item2), false));
                    }
                }});
        // Badge 1 has its top-left corner at 10% of the width and 15% of the height.
        this.addBadge(1, 0.1f, 0.15f);
        if (activity.getAppConfiguration().libraryEnableMyPurchase()) {
            // Badge 2 goes on the same line, at 55% of the width. It is added only when the row
            // list above has entry 2.
            this.addBadge(2, 0.55f, 0.15f);
        }
    }
}
