/*
 * Shows a slideshow full screen on a black background. loadDocument reads and parses a file from a
 * cache directory, then gives the slideshow's pictures to a ViewPager through an adapter that
 * builds one PageView per page and frees it when the pager drops it. A white-tinted close icon
 * sits over the pager and passes taps to the CloseListener set last.
 */
package com.evdarix.lib.pdfreader.ui.pages;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.evdarix.lib.pdfreader.R;
import com.evdarix.lib.pdfreader.slideshow.SlidePicture;
import com.evdarix.lib.pdfreader.slideshow.Slideshow;
import com.evdarix.lib.pdfreader.xml.FileUtils2;
import com.evdarix.lib.pdfreader.xml.XmlException;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public final class DocumentView extends FrameLayout {

    public static final @NonNull String TAG = DocumentView.class.getSimpleName();

    public final @NonNull ViewPager pager;
    public @Nullable Slideshow document;
    public CloseListener closeListener;

    public DocumentView(final @NonNull Context context) {
        super(context);

        // The pager is added first, so the close icon added after it draws on top in the
        // FrameLayout.
        pager = new ViewPager(context);
        pager.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(pager);

        ImageView close = new ImageView(context);
        close.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        close.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.icon_pdf_reader_close));
        close.setColorFilter(Color.parseColor("#FFFFFF"), PorterDuff.Mode.SRC_IN);
        close.setOnClickListener(this::onCloseClicked);
        addView(close);

        setBackgroundColor(0xFF000000);
    }

    private void onCloseClicked(final View v) {
        // With no listener set, taps on the close icon do nothing.
        if (closeListener != null) {
            closeListener.onClose();
        }
    }

    public void setCloseButtonClickListener(final CloseListener listener) {
        closeListener = listener;
    }

    public interface CloseListener {
        void onClose();
    }

    public void loadDocument(final @NonNull String cacheDir, final @NonNull String filePath) {
        try {
            // Paths are joined with a slash, e.g. cacheDir "/c" and filePath "deck.xml" give
            // "/c/deck.xml"; a null Locale applies no localization. A read or parse failure is
            // only logged, and document keeps the value it already had.
            document = new Slideshow(FileUtils2.readFile(String.format((Locale) null, "%s/%s", cacheDir, filePath)));
        } catch (IOException | XmlException e) {
            Log.e(TAG, e.getLocalizedMessage());
        }

        if (document != null) {
            // The picture list is captured once here; the adapter's count and its pages all come
            // from this list.
            final List<SlidePicture> pictures = document.getPictures();
            pager.setAdapter(new PagerAdapter() {
                @Override
                public void destroyItem(@NonNull final ViewGroup container, final int position, @NonNull final Object object) {
                    // The object is the PageView that instantiateItem returned, so its bitmap is
                    // recycled before the view leaves the container.
                    final PageView view = (PageView) object;
                    view.recycle();
                    container.removeView(view);
                }

                @Override
                public int getCount() {
                    return pictures.size();
                }

                @NonNull
                @Override
                public Object instantiateItem(@NonNull final ViewGroup container, final int position) {
                    final SlidePicture s = pictures.get(position);
                    final PageView view = new PageView(getContext());
                    // Image files sit under a resources folder of the same cache directory, e.g.
                    // "/c/resources/p1.jpg"; each page shows the document title and that picture's
                    // caption.
                    view.showPage(String.format((Locale) null, "%s/resources/%s", cacheDir, s.getUrl()), document.getTitle(), s.getCaption());
                    container.addView(view);
                    return view;
                }

                @Override
                public boolean isViewFromObject(@NonNull final View view, @NonNull final Object object) {
                    // Pages are their own keys, so an identity comparison is enough.
                    return view == object;
                }
            });
        }
    }
}
