/*
 * Fragment that shows one issue's front view inside a ScrollView. Only the issue's objectId
 * travels through arguments and saved state, and onCreate reloads the KCIssue from Realm by that
 * id. onCreateView builds the content view, onDestroyView recycles it, and onStart sets the
 * activity title from the issue's parent title.
 */
package com.evdarix.mlks.module.kiosk.issue;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.evdarix.lib.mlkc.model.KCIssue;
import com.evdarix.lib.mlkc.utilities.Utils;
import com.evdarix.lib.mlkc.utilities.logger.Log;
import com.evdarix.mlks.core.KSRootActivity;
import com.evdarix.mlks.module.base.KSModuleInterface;

/**
 * Implement this fragment into a parent {@link android.app.Activity}
 * in order to display a front view for an issue object.
 */
public final class KSKioskIssueFragment extends Fragment implements KSModuleInterface {

    @NonNull
    public final static String logTag = KSKioskIssueFragment.class.getSimpleName();

    @NonNull
    private final static String ISSUE_OBJECT_ID = "ISSUE_OBJECT_ID";

    @Nullable
    public ScrollView scrollView;

    @Nullable
    public KCIssue issue;

    @Nullable
    public KSKioskIssueContentView contentView;

    /**
     * Stores only the objectId, so the fragment can be recreated from its arguments without
     * holding a Realm object.
     */
    @NonNull
    public static KSKioskIssueFragment newInstance(@NonNull KCIssue issue) {
        KSKioskIssueFragment fragment = new KSKioskIssueFragment();
        // Supply parameters as an argument.
        Bundle args = new Bundle();
        args.putString(ISSUE_OBJECT_ID, issue.getObjectId());
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public String getTitle(@NonNull Context context) {
        // Falls back to "Issue" when the issue, its parent version or its parent title is missing.
        return issue != null && issue.getParentVersion() != null && issue.getParentVersion().getParentTitle() != null
                ? issue.getParentVersion().getParentTitle().getName() : "Issue";
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // In the case onCreate is called after a config change.
        String objectId = null;
        // Saved state takes priority over arguments. If the saved bundle lacks the key because the
        // issue was invalid when saved, objectId stays null and the arguments are not consulted.
        if (savedInstanceState != null) {
            objectId = savedInstanceState.getString(ISSUE_OBJECT_ID);
        }
        // In the case onCreate is called for the first time.
        else if (getArguments() != null) {
            objectId = getArguments().getString(ISSUE_OBJECT_ID);
        }
        // Retrieve the issue object linked to the objectId.
        if (objectId != null) {
            // findFirst returns null when nothing matches, so issue may remain null here.
            issue = Utils.getRealmInstance().where(KCIssue.class).equalTo("objectId", objectId).findFirst();
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Create our scrollable view holding all the required views.
        scrollView = new ScrollView(getContext());
        scrollView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Create kiosk content view.
        FragmentActivity activity = getActivity();
        // Otherwise an empty ScrollView is returned and contentView stays null.
        if (issue != null && issue.isValid() && activity instanceof KSRootActivity) {
            contentView = new KSKioskIssueContentView((KSRootActivity) activity, issue);
            contentView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            scrollView.addView(contentView);
        } else {
            Log.w(logTag, "mIssue is null");
        }
        // Return this view.
        return scrollView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (contentView != null) {
            contentView.recycle();
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Nothing is written when the issue is null or no longer valid.
        if (issue != null && issue.isValid()) {
            outState.putString(ISSUE_OBJECT_ID, issue.getObjectId());
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        Activity activity = getActivity();
        Context context = getContext();
        // getTitle is only called while the fragment is attached to both an activity and a
        // context.
        if (activity != null && context != null) {
            activity.setTitle(getTitle(context));
        }
    }

}
