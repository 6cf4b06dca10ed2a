/*
 * Builds the PDF reader tutorial page from string and drawable resources. It lists a horizontal
 * swipe item, a tap-and-hold item only when its string is not empty, and a numbered item, then
 * adds a tap-and-hold image badge and badge 1 to the screenshot.
 */
package com.evdarix.mlks.module.tutorial.pages;

import android.annotation.SuppressLint;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.evdarix.mlks.R;
import com.evdarix.mlks.core.KSRootActivity;
import com.evdarix.mlks.module.tutorial.base.elements.KSTutorialItem;

import java.util.ArrayList;

@SuppressLint("ViewConstructor")
public class KSTutorialReaderPDFView extends KSTutorialBaseBadgedView {
    /**
     * Default constructor
     *
     * @param context The activity containing the view
     */
    public KSTutorialReaderPDFView(@NonNull KSRootActivity context) {
            super(context,
                    context.getString(R.string.tutorial_readerPDF_title),
                    context.getString(R.string.tutorial_readerPDF_subtitle),
                    R.drawable.tutorial_reader_pdf,
                    new ArrayList<KSTutorialItem>(){{
                        this.add(new KSTutorialItem(R.drawable.swipe_horizontal, context.getString(R.string.tutorial_readerPDF_item1), true));
                        // An empty item2 string in a resource configuration drops this entry from
                        // the list.
                        if(!TextUtils.isEmpty(context.getString(R.string.tutorial_readerPDF_item2))) {
                            this.add(new KSTutorialItem(R.drawable.tap_hold, context.getString(R.string.tutorial_readerPDF_item2), true));
                        }
                        // Shares the number 1 with the badge added below.
                        this.add(new KSTutorialItem(1, context.getString(R.string.tutorial_readerPDF_item3), false));
                    }});
        // Badges are added after super, once the base constructor has created the screen view.
        this.addBadgeWithImage(R.drawable.tap_hold, 0.45f, 0.45f);
        this.addBadge(1, 0.18f, 0.15f);
    }
}
