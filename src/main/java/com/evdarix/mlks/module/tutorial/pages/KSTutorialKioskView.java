/*
 * Builds the kiosk tutorial page from string and drawable resources, choosing the subtitle by
 * whether the kiosk contains purchases and filling in the kiosk title. The horizontal swipe item
 * and its badge appear only when the Realm store holds more than one title marked inCatalog. The
 * other items and badges are always added after the base constructor has built the layout.
 */
package com.evdarix.mlks.module.tutorial.pages;

import android.annotation.SuppressLint;

import androidx.annotation.NonNull;

import com.evdarix.lib.mlkc.model.KCTitle;
import com.evdarix.lib.mlkc.utilities.Utils;
import com.evdarix.mlks.R;
import com.evdarix.mlks.core.KSRootActivity;
import com.evdarix.mlks.module.tutorial.base.elements.KSTutorialItem;

import java.util.ArrayList;
import java.util.Locale;

@SuppressLint("ViewConstructor")
public class KSTutorialKioskView extends KSTutorialBaseBadgedView {
    /**
     * Default constructor
     *
     * @param activity The activity containing the view
     */
    public KSTutorialKioskView(@NonNull KSRootActivity activity) {
        // A null locale means String.format applies no localisation when inserting the kiosk
        // title.
        super(activity,
                activity.getString(R.string.tutorial_kiosk_title),
                String.format((Locale) null, activity.getString(activity.getAppConfiguration().kioskContainsPurchases() ? R.string.tutorial_kiosk_subtitle : R.string.tutorial_kiosk_subtitle_no_purchases), activity.getAppConfiguration().kioskTitle(activity)),
                R.drawable.tutorial_kiosk,
                new ArrayList<KSTutorialItem>(){{
                    // The same catalog count is queried again after super for the badge, so the
                    // swipe item and its badge are shown together.
                    if(Utils.getRealmInstance().where(KCTitle.class).equalTo("inCatalog", true).findAll().size() > 1){
                        this.add(new KSTutorialItem(R.drawable.swipe_horizontal, activity.getString(R.string.tutorial_kiosk_item1), true));
                    }
                    this.add(new KSTutorialItem(R.drawable.swipe_vertical, activity.getString(R.string.tutorial_kiosk_item2), true));
                    // These numbered items share the numbers 1 and 2 with the badges added by id
                    // further down.
                    this.add(new KSTutorialItem(1, activity.getString(R.string.tutorial_kiosk_item3), false));
                    this.add(new KSTutorialItem(2, activity.getString(R.string.tutorial_kiosk_item4), false));
                }});
        if(Utils.getRealmInstance().where(KCTitle.class).equalTo("inCatalog", true).findAll().size() > 1){
            this.addBadgeWithImage(R.drawable.swipe_horizontal, 0.35f, 0.25f);
        }
        this.addBadgeWithImage(R.drawable.swipe_vertical, 0.45f, 0.45f);
        this.addBadge(1, 0.f, 0.1f);
        // Fully qualified because Utils in this file names the library class; badge 2 sits at x
        // 0.2 on large screens and 0.45 otherwise.
        this.addBadge(2, com.evdarix.mlks.utils.Utils.isLargeScreen(activity.getApplicationContext()) ? 0.2f: 0.45f, 0.33f);
    }
}
