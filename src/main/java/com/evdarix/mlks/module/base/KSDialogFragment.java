/*
 * Base fragment that can be shown either as a dialog or embedded like a normal fragment.
 * dialogMode becomes true only in onCreateDialog. When it is true, onCreateView puts a toolbar
 * colored and titled from the root activity's configuration above the subclass content, and
 * dismiss calls go through. When it is false, the content stands alone and dismiss calls are
 * ignored. Subclasses supply onCreateContentView and may override getTitle and
 * isBackIconDisplayed.
 */
package com.evdarix.mlks.module.base;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.evdarix.mlks.R;
import com.evdarix.mlks.config.KSConfiguration;
import com.evdarix.mlks.core.KSRootActivity;

/**
 * <p>Base implementation of a dialog Fragment.</p>
 *
 */
public abstract class KSDialogFragment extends DialogFragment implements KSModuleInterface {

    /**
     * Host activity, set in onCreate only when it is a KSRootActivity; onCreateView returns no
     * view while it is null.
     */
    @Nullable
    public KSRootActivity mRootActivity;
    /**
     * False means the fragment is embedded; only onCreateDialog sets it, and DialogFragment calls
     * that only when showing as a dialog.
     */
    public boolean dialogMode = false;

    @Override
    public void dismiss() {
        // When embedded, the call does nothing at all.
        if (dialogMode) {
            super.dismiss();
        }
    }

    @Override
    public void dismissAllowingStateLoss() {
        if (dialogMode) {
            super.dismissAllowingStateLoss();
        }
    }

    public boolean isDialog() {
        return dialogMode;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FragmentActivity activity = getActivity();
        if (activity instanceof KSRootActivity) {
            mRootActivity = (KSRootActivity) activity;
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // DialogFragment creates the dialog while obtaining the layout inflater, before
        // onCreateView, so the flag is already set when the toolbar check runs. setStyle must come
        // before super.onCreateDialog, which builds the Dialog with the chosen style and theme.
        dialogMode = true;
        setStyle(STYLE_NO_TITLE, android.R.style.Theme_Holo_Light_Dialog_NoActionBar_MinWidth);

        return super.onCreateDialog(savedInstanceState);
    }

    @Override
    @Nullable
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Context context = getContext();
        if (context == null || mRootActivity == null) {
            return null;
        }

        LinearLayout contentView = new LinearLayout(context);
        contentView.setOrientation(LinearLayout.VERTICAL);
        contentView.setLayoutParams(new ViewGroup.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT));

        // Only the dialog gets its own toolbar; the back icon's click goes through dismiss, which
        // closes it because dialogMode is true here.
        if (dialogMode) {
            KSConfiguration configuration = mRootActivity.getAppConfiguration();

            // Toolbar
            Toolbar toolbar = new Toolbar(context);
            toolbar.setBackgroundColor(configuration.navigationTintColor(mRootActivity.getApplicationContext()));
            toolbar.setTitleTextColor(configuration.navigationTintColorComplement());
            toolbar.setTitle(getTitle(mRootActivity));
            if (isBackIconDisplayed()) {
                toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
                toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismiss();
                    }
                });
            }
            contentView.addView(toolbar);
        }

        // The vertical LinearLayout is passed as the parent so the subclass can inflate against
        // it; the returned view is appended below the toolbar when there is one.
        View viewContent = onCreateContentView(inflater, contentView, savedInstanceState);
        contentView.addView(viewContent);

        return contentView;
    }

    @Override
    @Nullable
    public String getTitle(@NonNull Context context) {
        return null;
    }

    /**
     * Display the back icon.
     * If the icon is displayed, it will close the dialog when clicking on it.
     *
     * @return true if the back icon must be displayed, false otherwise
     */
    public boolean isBackIconDisplayed() {
        return false;
    }

    @Nullable
    public abstract View onCreateContentView(LayoutInflater inflater,
                                             ViewGroup contentView, Bundle savedInstanceState);

}
