/*
 * Builds an auto-advancing, endless carousel from a KCCarousel: a ViewPager whose adapter maps
 * each position onto the slide list by modulo, plus a page indicator when there are several
 * slides. The adapter creates and destroys pages, keeps the live ones in elementViews and tags
 * each with its adapter position. The page-change listener uses those tags to find the two visible
 * pages and shift their backgrounds for a parallax effect. pageEvents ties scrolling to
 * auto-advance: a page coming to rest starts a five-second timer, and any scroll emits ON_SCROLL,
 * which ends the pending timers. The pager opens at findStartPosition so the user can swipe both
 * ways.
 */
package com.evdarix.mlks.core.ui.marketing;

import android.annotation.SuppressLint;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.evdarix.lib.mlkc.model.carousel.KCCarousel;
import com.evdarix.lib.mlkc.model.carousel.KCCarouselSlide;
import com.evdarix.lib.mlkc.utilities.logger.Log;
import com.evdarix.mlks.core.KSRootActivity;
import com.trello.rxlifecycle2.RxLifecycle;

import io.reactivex.Flowable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.subjects.BehaviorSubject;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@SuppressLint("ViewConstructor")
public final class KSMarketingCarouselView extends FrameLayout {

    @NonNull
    public final ViewPager viewPager;
    /**
     * Emits ON_SCROLL while a page is dragged or animating; as a BehaviorSubject it replays its
     * last event to each new subscriber.
     */
    public final BehaviorSubject<CarouselEvent> pageEvents = BehaviorSubject.create();
    @NonNull
    public final ArrayList<KSMarketingCarouselElementView> elementViews = new ArrayList<>();
    @Nullable
    public KSMarketingCarouselPagerIndicatorView pagerIndicator;
    @NonNull
    public final KCCarousel carousel;

    public enum CarouselEvent {
        ON_SCROLL
    }

    @NonNull
    public static final String logTag = KSMarketingCarouselView.class.getSimpleName();

    public KSMarketingCarouselView(@NonNull final KSRootActivity context,
                                   @NonNull KCCarousel carousel) {
        super(context);

        // A missing or empty slide list only logs here; the adapter then reports 0 pages and no
        // indicator is added.
        if (carousel.getSlides() == null || carousel.getSlides().size() < 1) {
            Log.w(logTag, "Warning. Seems there's no slide in carousel data.");
        }

        this.carousel = carousel;
        final List<KCCarouselSlide> modelSlides = carousel.getSlides();

        // Base instance
        this.viewPager = new ViewPager(context);
        addView(this.viewPager);
        this.viewPager.setAdapter(new PagerAdapter() {

            @Override
            public void destroyItem(@NonNull ViewGroup container,
                                    int position,
                                    @NonNull Object object) {
                KSMarketingCarouselElementView view;
                try {
                    // Objects that are not element views are left alone.
                    view = (KSMarketingCarouselElementView) object;
                } catch (ClassCastException e) {
                    return;
                }
                container.removeView(view);
                // Keeps elementViews limited to pages the pager still holds, so position lookups
                // only see live pages.
                elementViews.remove(view);
                view.recycle();
            }

            @Override
            public int getItemPosition(@NonNull Object object) {
                for (KSMarketingCarouselElementView view : elementViews) {
                    if (view == object) {
                        // Returns the adapter position stored as the tag in instantiateItem;
                        // objects not in elementViews fall back to the default result.
                        return (Integer) view.getTag();
                    }
                }
                return super.getItemPosition(object);
            }

            @NonNull
            @Override
            public Object instantiateItem(@NonNull ViewGroup container, int position) {
                KSMarketingCarouselElementView view = new KSMarketingCarouselElementView(context);
                KCCarouselSlide data = null;
                if (modelSlides != null && modelSlides.size() > 0) {
                    // Modulo maps the huge adapter position to a slide: with 3 slides, position
                    // 1073741825 gives slide index 2.
                    data = modelSlides.get(position % modelSlides.size());
                }

                if (data != null) {
                    view.setSmallScreenBackgroundURL(data.getSmallScreenBackgroundUrl());
                    view.setLargeScreenBackgroundURL(data.getLargeScreenBackgroundUrl());
                    view.setSmallScreenForegroundURL(data.getSmallScreenForegroundUrl());
                    view.setLargeScreenForegroundURL(data.getLargeScreenForegroundUrl());
                    view.setAction(data.getAction());
                }
                // getItemPosition and findPageView use this tag to find the page again.
                view.setTag(position);

                elementViews.add(view);
                container.addView(view);
                return view;
            }

            @Override
            public int getCount() {
                if (modelSlides == null) {
                    return 0;
                } else if (modelSlides.size() > 1) {
                    // With several slides the count is effectively endless; a single slide gives
                    // one page that cannot scroll.
                    return Integer.MAX_VALUE;
                }
                return modelSlides.size();
            }

            @Override
            public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
                return view == object;
            }
        });
        this.viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Nullable
            public final KSMarketingCarouselElementView findPageView(int position) {
                PagerAdapter adapter = viewPager.getAdapter();
                for (KSMarketingCarouselElementView view : elementViews) {
                    // Matches through the tag via getItemPosition, so position here is an adapter
                    // position, not a slide index.
                    if (adapter.getItemPosition(view) == position) {
                        return view;
                    }
                }
                return null;
            }

            @Override
            public void onPageScrolled(int position,
                                       float positionOffset,
                                       int positionOffsetPixels) {
                super.onPageScrolled(position, positionOffset, positionOffsetPixels);

                // An offset of 0 means the pager rests exactly on a page, so a timer starts that
                // runs until the next ON_SCROLL. If pageEvents already holds a value, skip(1)
                // drops the replayed event so the timer is not ended at once.
                if (positionOffset == 0) {
                    // Auto-advance after 5 seconds unless the user scrolls again
                    Flowable.just(new Object())
                            .delay(5, TimeUnit.SECONDS)
                            .compose(RxLifecycle.bindUntilEvent(
                                    pageEvents.hasValue() ? pageEvents.skip(1) : pageEvents,
                                    CarouselEvent.ON_SCROLL))
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(new Consumer<Object>() {
                                @Override
                                public void accept(@NonNull Object o) throws Exception {
                                    // Moves one page forward; with the endless count and the
                                    // modulo mapping, this wraps from the last slide back to the
                                    // first.
                                    viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);
                                }
                            });
                } else {
                    // Ends every timer scheduled so far, so the carousel does not auto-advance
                    // while the user is swiping.
                    pageEvents.onNext(CarouselEvent.ON_SCROLL);
                }

                KSMarketingCarouselElementView leftItem = findPageView(position);
                if (leftItem != null) {
                    // The left page's background moves right by half the scrolled distance: at
                    // offset 0.5 on a 1000px page, X becomes 250.
                    leftItem.postBackgroundTranslateX((positionOffset) * leftItem.getWidth() * 0.5f);
                }
                KSMarketingCarouselElementView rightItem = findPageView(position + 1);
                if (rightItem != null) {
                    // The right page's background starts at -0.75 of its width and reaches 0 as it
                    // lands: at offset 0.5 on a 1000px page, X is -375.
                    rightItem.postBackgroundTranslateX((1.0f - positionOffset) * -0.75f * rightItem.getWidth());
                }
            }
        });
        // false jumps straight to the start page without animating.
        this.viewPager.setCurrentItem(findStartPosition(), false);

        if (modelSlides != null && modelSlides.size() > 1) {
            // Pager Indicator
            this.pagerIndicator = new KSMarketingCarouselPagerIndicatorView(context);
            // The indicator is given the real slide count together with the pager.
            this.pagerIndicator.setInfiniteViewPager(this.viewPager, modelSlides.size());
            addView(this.pagerIndicator);
        }
    }

    /**
     * Start near the middle of the infinite pager, on a position that maps to the first slide.
     */
    public final int findStartPosition() {
        // Starts at 1073741823, half of Integer.MAX_VALUE, and counts up to the next multiple of
        // the slide count so that position modulo size is 0, the first slide. With 2 slides it
        // returns 1073741824, and with 3 it returns 1073741823 unchanged; with no slides it
        // returns 0.
        int carouselSize;
        if (this.carousel.getSlides() == null || this.carousel.getSlides().size() == 0) {
            carouselSize = 0;
        } else {
            final int iniCarouselSize = 1073741823;
            carouselSize = iniCarouselSize;
            while (carouselSize % this.carousel.getSlides().size() > 0) {
                carouselSize++;
            }
        }
        return carouselSize;
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The pager gets the full measure specs and is pinned at the top-left corner.
        this.viewPager.measure(widthMeasureSpec, heightMeasureSpec);
        this.viewPager.getLayoutParams().width = this.viewPager.getMeasuredWidth();
        this.viewPager.getLayoutParams().height = this.viewPager.getMeasuredHeight();
        this.viewPager.setX(0);
        this.viewPager.setY(0);

        if (this.pagerIndicator != null) {
            // Spec value 0 is UNSPECIFIED, so the indicator takes its own natural size.
            this.pagerIndicator.measure(0, 0);
            this.pagerIndicator.getLayoutParams().width = this.pagerIndicator.getMeasuredWidth();
            this.pagerIndicator.getLayoutParams().height = this.pagerIndicator.getMeasuredHeight();
            // Centered horizontally: a 1080px pager with a 200px indicator gives X = 440.
            this.pagerIndicator.setX((this.viewPager.getMeasuredWidth() - this.pagerIndicator.getMeasuredWidth()) / 2);
            // Sits 4dp above the pager's bottom edge, converted to pixels with the display
            // density.
            this.pagerIndicator.setY(this.viewPager.getMeasuredHeight() - this.pagerIndicator.getMeasuredHeight() - (4 * getResources().getDisplayMetrics().density));
        }
        // Called last, so this layout's own measure uses the layout params set above.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
