/*
 * Hosts one child fragment in a FrameLayout container. It chooses between the catalog and the
 * title pager from the configured display mode and the Realm category list sorted by position.
 * onCreate queries the categories, and onCreateView builds the container with a centered, tinted
 * spinner and shows the first child. While the fragment is started, a Realm change listener reruns
 * updateFragment so the child follows category changes. The view's parent is also passed to
 * GDPRUtils when the view is created and again when it is destroyed.
 */
package com.evdarix.mlks.module.kiosk;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.evdarix.lib.mlkc.model.KCCategory;
import com.evdarix.lib.mlkc.model.KCTitle;
import com.evdarix.lib.mlkc.utilities.Utils;
import com.evdarix.mlks.R;
import com.evdarix.mlks.config.KSConfiguration;
import com.evdarix.mlks.core.KSRootActivity;
import com.evdarix.mlks.module.base.KSFragment;
import com.evdarix.mlks.module.base.KSModuleContainerInterface;
import com.evdarix.mlks.module.kiosk.catalog.KSKioskCatalogFragment;
import com.evdarix.mlks.utils.GDPRUtils;

import io.realm.RealmChangeListener;
import io.realm.RealmResults;

import javax.annotation.ParametersAreNonnullByDefault;

import org.jetbrains.annotations.NotNull;

/**
 * <p>Kiosk fragment showing either the catalog or the title pager, depending on the display mode.</p>
 *
 */
public final class KSKioskFragment extends KSFragment
        implements KSModuleContainerInterface, RealmChangeListener<RealmResults<KCCategory>> {

    /**
     * Generated once per process, so every kiosk instance gives its container the same id, which
     * child transactions use as their target.
     */
    public static final int CONTAINER_ID = View.generateViewId();

    /**
     * Compared with kioskDisplayMode() in updateFragment.
     */
    public static final int SINGLE_CATEGORY = 0;
    public static final int MULTI_CATEGORIES = 1;
    public static final int AUTO = 2;

    /**
     * Result of the last updateFragment call; onCreateView shows a child only while it is false.
     */
    public boolean fragmentShown = false;

    @Nullable
    public FrameLayout container;

    @Nullable
    public RealmResults<KCCategory> categories;

    @Nullable
    public Fragment currentFragment;

    @Override
    @Nullable
    public Fragment getCurrentFragment() {
        return this.currentFragment;
    }

    @Override
    public String getTitle(@NonNull Context context) {
        // Uses the visible child's title when it is a KSFragment, else the kiosk string resource.
        if (currentFragment != null && currentFragment instanceof KSFragment) {
            return ((KSFragment) currentFragment).getTitle(context);
        } else {
            return context.getString(R.string.ks_kiosk_title);
        }
    }

    /**
     * Returns true only when it commits a new child. It returns false when the fitting child is
     * already shown, when no child fits (for example AUTO with zero categories, or a mode outside
     * 0 to 2), or when the container or root activity is missing.
     */
    public final boolean updateFragment() {

        if (mRootActivity == null) {
            return false;
        }

        KSConfiguration kioskConfiguration = mRootActivity.getAppConfiguration();

        KSFragment fragment = null;
        switch (kioskConfiguration.kioskDisplayMode()) {
            case SINGLE_CATEGORY:
                // Picks the first category by position and its title at position 0; with no valid
                // categories both are null. Example: categories at positions 0 and 1 with a
                // catalog showing give a pager on the position 0 category.
                if (!(currentFragment instanceof KSTitlePagerFragment)) {
                    KCCategory category = this.categories != null && this.categories.isValid()
                            && !this.categories.isEmpty() ? this.categories.first() : null;

                    KCTitle title = category != null ? category.getTitles().where().equalTo("position", 0).findFirst() : null;

                    fragment = KSTitlePagerFragment.newInstance(category, title);
                }
                break;
            case MULTI_CATEGORIES:
                if (!(currentFragment instanceof KSKioskCatalogFragment)) {
                    fragment = new KSKioskCatalogFragment();
                }
                break;
            case AUTO:
                // AUTO counts categories: 3 with a pager showing switches to the catalog, 1 with a
                // catalog showing switches to a pager, and 0 changes nothing.
                if (this.categories != null && this.categories.isValid()) {
                    if (this.categories.size() > 1 && !(currentFragment instanceof KSKioskCatalogFragment)) {
                        fragment = new KSKioskCatalogFragment();
                    } else if (this.categories.size() == 1 && !(currentFragment instanceof KSTitlePagerFragment)) {
                        fragment = new KSTitlePagerFragment();
                    }
                }
                break;
        }

        if (fragment != null && container != null) {
            // replace swaps out whichever child was previously added to this container.
            currentFragment = fragment;

            getChildFragmentManager()
                    .beginTransaction()
                    .setReorderingAllowed(false)
                    .replace(container.getId(), currentFragment)
                    .commit();
            return true;
        }

        return false;
    }

    // region LIFE CYCLE

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Queried on every creation, including recreation with saved state, so the AUTO mode can
        // pick a child and the change listener is added.
        if (categories == null) {
            categories = Utils.getRealmInstance()
                    .where(KCCategory.class)
                    .findAll()
                    .sort("position");
        }
    }

    @Override
    @Nullable
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        if (mRootActivity == null) {
            return null;
        }

        KSConfiguration configuration = mRootActivity.getAppConfiguration();

        Context context = getContext();
        if (context == null) {
            return null;
        }

        // ProgressBar
        final ProgressBar progressBar = new ProgressBar(getContext());
        progressBar.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        progressBar.setIndeterminate(true);

        Drawable indeterminateDrawable = progressBar.getIndeterminateDrawable();
        Drawable.ConstantState drawableConstantState = indeterminateDrawable.getConstantState();
        // The drawable is copied and mutated before tinting, so the color filter does not reach
        // other progress bars that share its state.
        if (drawableConstantState != null) {
            indeterminateDrawable = drawableConstantState.newDrawable().mutate();
            indeterminateDrawable.setColorFilter(configuration.themeMainTintColor(context), PorterDuff.Mode.SRC_IN);
            progressBar.setIndeterminateDrawable(indeterminateDrawable);
        }

        // Each measure pass recenters the spinner. measure(0, 0) asks for its natural size, so a
        // 1080 by 1920 container with a 96 pixel spinner places it at x 492, y 912.
        container = new FrameLayout(context) {
            @Override
            public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

                int width = MeasureSpec.getSize(widthMeasureSpec);
                int height = MeasureSpec.getSize(heightMeasureSpec);

                progressBar.measure(0, 0);
                progressBar.setX((width - progressBar.getMeasuredWidth()) / 2f);
                progressBar.setY((height - progressBar.getMeasuredHeight()) / 2f);

                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        };
        container.setId(CONTAINER_ID);
        container.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        container.setBackgroundColor(configuration.themeMainBackgroundColor());
        container.addView(progressBar);

        // Runs only until a child is committed; later changes arrive through onChange.
        if (!fragmentShown) {
            fragmentShown = updateFragment();
        }

        return container;
    }

    @Override
    public void onDestroyView() {
        // Passes the same parent that onViewCreated used to GDPRUtils.removeView before the view
        // is torn down.
        if (this.requireView().getParent() instanceof ViewGroup) {
            GDPRUtils.Companion.removeView((ViewGroup) this.requireView().getParent());
        }
        super.onDestroyView();
    }

    @Override
    public void onStart() {
        super.onStart();

        // The listener is active only between onStart and onStop, so no child transaction is
        // committed while the fragment is stopped, when a commit after the state is saved would
        // throw.
        if (this.categories != null) {
            this.categories.addChangeListener(this);
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        if (this.categories != null) {
            this.categories.removeChangeListener(this);
        }
    }

    @Override
    public void onViewCreated(View parent, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(parent, savedInstanceState);

        if (parent.getParent() instanceof ViewGroup) {
            GDPRUtils.Companion.addGDPRUtils(getRootActivity(), (ViewGroup)parent.getParent());
        }
    }

    @Override
    public void onChange(@ParametersAreNonnullByDefault @NotNull RealmResults<KCCategory> categories) {
        // Any change to the category results reruns the choice; when the fitting child is already
        // shown, this sets fragmentShown to false without replacing the child.
        this.fragmentShown = this.updateFragment();
    }

    // endregion

}
