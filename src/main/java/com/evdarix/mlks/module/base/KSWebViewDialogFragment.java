/*
 * WebView dialog fragment driven by a url and a title. Both come from the newInstance arguments on
 * first creation, or from saved state afterwards. onSaveInstanceState writes the same "URL" and
 * "TITLE" keys, so onCreate reads either bundle the same way. The url is loaded through the
 * inherited setURL once the view exists.
 */
package com.evdarix.mlks.module.base;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Fragment Content of WebView
 *
 */
public final class KSWebViewDialogFragment extends KSBaseWebViewDialogFragment {

    @NonNull
    public String url = "";
    @NonNull
    public String title = "";

    @NonNull
    public static KSWebViewDialogFragment newInstance(String url, String title) {
        Bundle args = new Bundle();
        args.putString("URL", url);
        args.putString("TITLE", title);

        KSWebViewDialogFragment fragment = new KSWebViewDialogFragment();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public String getTitle(@NonNull Context context) {
        return title;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Get the arguments according to [savedInstanceState] or newInstance.
        Bundle arguments = savedInstanceState != null ? savedInstanceState : getArguments();

        // Missing keys fall back to an empty String, keeping both fields non-null.
        url = arguments.getString("URL", "");
        title = arguments.getString("TITLE", "");

        if (title != null && getActivity() != null) {
            getActivity().setTitle(title);
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putString("URL", url);
        outState.putString("TITLE", title);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The page loads only after the view exists; reload repeats the same call with the current
        // url.
        setURL(url);
    }

    public void reload() {
        setURL(url);
    }

    /**
     * Only replaces the value getTitle returns; the activity title set in onCreate is left as it
     * was.
     */
    public void setTitle(@NonNull String title) {
        this.title = title;
    }

}
