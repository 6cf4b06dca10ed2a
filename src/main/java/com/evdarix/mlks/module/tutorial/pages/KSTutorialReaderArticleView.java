/*
 * Builds the article-reader tutorial page on the shared badged base. The first row shows the swipe
 * picture and the second row shows badge 1. The same picture and the same number are then laid
 * over the screenshot, so each row points to a spot on the image.
 */
package com.evdarix.mlks.module.tutorial.pages;

import android.annotation.SuppressLint;

import androidx.annotation.NonNull;

import com.evdarix.mlks.R;
import com.evdarix.mlks.core.KSRootActivity;
import com.evdarix.mlks.module.tutorial.base.elements.KSTutorialItem;

import java.util.ArrayList;

@SuppressLint("ViewConstructor")
public class KSTutorialReaderArticleView extends KSTutorialBaseBadgedView {
    /**
     * Default constructor
     *
     * @param activity The activity containing the view
     */
    public KSTutorialReaderArticleView(@NonNull KSRootActivity activity) {
        super(activity,
                activity.getString(R.string.tutorial_readerArticle_title),
                activity.getString(R.string.tutorial_readerArticle_subtitle),
                R.drawable.tutorial_reader_article,
                new ArrayList<KSTutorialItem>(){{
                    // Here isImage is true, so the first argument is a drawable id, not a badge
                    // number.
                    this.add(new KSTutorialItem(R.drawable.swipe_horizontal, activity.getString(R.string.tutorial_readerArticle_item1), true));
                    this.add(new KSTutorialItem(1, activity.getString(R.string.tutorial_readerArticle_item2), false));
                }});
        // Places the swipe picture at 35% of the width and halfway down the screenshot.
        this.addBadgeWithImage(R.drawable.swipe_horizontal, 0.35f, 0.5f);
        // Badge 1 matches the second row and sits near the top-left, at 5% of the width and 15% of
        // the height.
        this.addBadge(1, 0.05f, 0.15f);
    }
}
