/*
 * Builds the search screen and routes events between the shared text field, the result pages and
 * the rest of the app. onCreateView creates one page per enabled search kind and shows them in a
 * ViewPager. Text changes go to every page, but a search request goes only to the visible page.
 * The last searched text is held in the SearchManager singleton, so a recreated screen restores
 * it. Article clicks open the matching issue screen. onDestroyView tears the pages down and clears
 * the binding, and the other callbacks check for a null binding before doing anything.
 */
package com.evdarix.mlks.core.ui.search;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.evdarix.lib.mlkc.model.KCIssue;
import com.evdarix.lib.mlkc.model.api.search.response.SearchResult;
import com.evdarix.lib.mlkc.utilities.Utils;
import com.evdarix.mlks.R;
import com.evdarix.mlks.config.KSConfiguration;
import com.evdarix.mlks.core.ui.search.articles.SearchArticlesAdapter;
import com.evdarix.mlks.core.ui.search.articles.SearchArticlesView;
import com.evdarix.mlks.core.ui.search.manager.SearchManager;
import com.evdarix.mlks.core.ui.search.titles.SearchTitlesView;
import com.evdarix.mlks.core.ui.search.views.SearchEditText;
import com.evdarix.mlks.databinding.SearchFragmentBinding;
import com.evdarix.mlks.module.base.KSFragment;
import com.evdarix.mlks.module.kiosk.issue.KSKioskIssueFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Search screen opened from the toolbar: one field, and a page for titles and/or one for articles
 * as the configuration enables them.
 */
public class KSSearchFragment extends KSFragment implements SearchArticlesAdapter.OnClickListener, SearchEditText.Listener {

    @Nullable
    private SearchFragmentBinding binding;
    @NonNull
    private final List<ISearchView> pages = new ArrayList<>();

    @Nullable
    @Override
    public String getTitle(@NonNull Context context) {
        return context.getString(R.string.search_title);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Without a root activity there is no configuration or context to build on, so no view is
        // created.
        if (mRootActivity == null) {
            return null;
        }
        final KSConfiguration configuration = mRootActivity.getAppConfiguration();
        // The manager is given its contexts before any page can run a request, because
        // launchArticlesRequest fails without a KCContext.
        SearchManager.getInstance().init(mRootActivity.getKCContext(), mRootActivity);

        binding = SearchFragmentBinding.inflate(inflater, container, false);

        // The list is cleared first so that a recreated view does not keep pages from an earlier
        // one.
        pages.clear();
        if (configuration.searchTitleEnabled()) {
            pages.add(new SearchTitlesView(mRootActivity, this));
        }
        if (configuration.searchArticleEnabled()) {
            pages.add(new SearchArticlesView(mRootActivity, this));
        }

        // Each page is itself the View that gets added to the pager. isViewFromObject compares by
        // identity, and instantiateItem casts the page to View, so every ISearchView
        // implementation used here must be a View.
        binding.viewpager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return pages.size();
            }

            @Override
            public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
                return view == object;
            }

            @NonNull
            @Override
            public Object instantiateItem(@NonNull ViewGroup container, int position) {
                View page = (View) pages.get(position);
                container.addView(page);
                return page;
            }

            @Override
            public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
                container.removeView((View) object);
            }

            @Override
            public CharSequence getPageTitle(int position) {
                // Type 0 is labelled as titles, and any other type is labelled as articles.
                return getString(pages.get(position).getType() == 0 ? R.string.search_tab_titles : R.string.search_tab_articles);
            }
        });
        binding.viewpager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                if (binding != null) {
                    // The page that has just been swiped to is refreshed with the field's current
                    // text.
                    pages.get(position).onResume(binding.editText.getText());
                }
            }
        });

        // Tabs are only needed to switch between two pages.
        if (pages.size() > 1) {
            binding.tablayout.setupWithViewPager(binding.viewpager);
        } else {
            binding.tablayout.setVisibility(View.GONE);
        }

        // The text of the last request is kept by the singleton, so coming back to the screen puts
        // it back in the field.
        String searchText = SearchManager.getInstance().getSearchText();
        if (searchText != null) {
            binding.editText.setText(searchText);
        }
        binding.editText.setListener(this);

        return binding.getRoot();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Only the visible page is resumed; other pages catch up through onPageSelected.
        ISearchView page = getCurrentPage();
        if (page != null && binding != null) {
            page.onResume(binding.editText.getText());
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        onCloseKeyboard();
    }

    @Override
    public void onDestroyView() {
        // The pages are destroyed and the field's listener is removed before the binding is
        // dropped, so no text events reach pages that have been destroyed.
        for (ISearchView page : pages) {
            page.onDestroy();
        }
        pages.clear();
        if (binding != null) {
            binding.editText.setListener(null);
            binding.tablayout.destroy();
        }
        binding = null;
        super.onDestroyView();
    }

    @Nullable
    private ISearchView getCurrentPage() {
        if (binding == null || pages.isEmpty()) {
            return null;
        }
        // The pager's index is used directly as the index into pages, because the adapter serves
        // pages in list order.
        return pages.get(binding.viewpager.getCurrentItem());
    }

    // region SearchEditText.Listener

    @Override
    public void onTextChanged(@NonNull String text) {
        // Every page gets each text change, including pages that are not visible.
        for (ISearchView page : pages) {
            page.onTextChanged(text);
        }
    }

    @Override
    public void onClickSearch(@NonNull String text) {
        onCloseKeyboard();
        ISearchView page = getCurrentPage();
        if (page != null) {
            page.onClickSearch(text);
        }
    }

    // endregion

    // region SearchArticlesAdapter.OnClickListener

    @Override
    public void onSearchArticleNewSearch() {
        if (binding != null) {
            // Clears the field and gives it focus, then asks for the soft keyboard so the user can
            // start typing a new query right away.
            binding.editText.setText("");
            binding.editText.getEditText().requestFocus();
            InputMethodManager imm = (InputMethodManager) requireContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(binding.editText.getEditText(), InputMethodManager.SHOW_IMPLICIT);
        }
    }

    @Override
    public void onClickArticleSuggestion(String suggestion) {
        if (binding != null) {
            // The suggestion is put in the field so it shows what was searched, and is then run as
            // a normal search.
            binding.editText.setText(suggestion);
            onClickSearch(suggestion);
        }
    }

    @Override
    public void onCloseKeyboard() {
        if (mRootActivity != null && binding != null) {
            mRootActivity.closeKeyboard(binding.editText.getEditText());
        }
    }

    @Override
    public void onClickArticle(@NonNull SearchResult article) {
        // The search stored the result's issue, so its screen can be shown.
        KCIssue issue = Utils.getRealmInstance().where(KCIssue.class).equalTo("mid", article.getIssueMid()).findFirst();
        if (issue != null && mRootActivity != null) {
            onCloseKeyboard();
            mRootActivity.pushFragmentToBackStack(KSKioskIssueFragment.newInstance(issue));
        }
    }

    // endregion
}
