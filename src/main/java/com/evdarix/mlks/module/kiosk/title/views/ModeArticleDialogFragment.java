/*
 * Fills a KSDialogFragment's content area with the article-mode tutorial pages supplied by the app
 * configuration, stacks them vertically inside a scroll view and titles the dialog with the
 * tutorial menu label.
 */
package com.evdarix.mlks.module.kiosk.title.views;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.evdarix.mlks.R;
import com.evdarix.mlks.module.base.KSDialogFragment;

/**
 * Explains the article mode of the reader with the configured pages (tutorialModeArticle).
 */
public class ModeArticleDialogFragment extends KSDialogFragment {

    /**
     * Public no-argument constructor, which the fragment framework needs in order to recreate the
     * dialog.
     */
    public ModeArticleDialogFragment() {
    }

    @Nullable
    @Override
    public String getTitle(@NonNull Context context) {
        return context.getString(R.string.home_menu_tutorial);
    }

    @Override
    public boolean isBackIconDisplayed() {
        return true;
    }

    @Nullable
    @Override
    public View onCreateContentView(LayoutInflater inflater, ViewGroup contentView, Bundle savedInstanceState) {
        ScrollView scrollView = new ScrollView(contentView.getContext());
        LinearLayout pagesLayout = new LinearLayout(contentView.getContext());
        pagesLayout.setOrientation(LinearLayout.VERTICAL);
        // Without a root activity no pages are added, and the dialog shows an empty scroll view.
        if (mRootActivity != null) {
            for (View page : mRootActivity.getAppConfiguration().tutorialModeArticle(mRootActivity)) {
                pagesLayout.addView(page, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
        }
        // ScrollView takes a single child, so the pages go into one vertical LinearLayout first;
        // each page spans the full width and keeps its own height.
        scrollView.addView(pagesLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return scrollView;
    }
}
