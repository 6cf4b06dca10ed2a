/*
 * Supplies the date labels shown for issues, using a full month name, a two-digit day and the year
 * in the device locale.
 */
package com.evdarix.app;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.evdarix.app.generated.BaseConfiguration;
import com.evdarix.lib.mlkc.model.KCIssue;
import com.evdarix.mlks.core.KSRootActivity;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class AppConfiguration extends BaseConfiguration {
    @Override
    public @NonNull String frontIssueTextForIssue(@NonNull KCIssue issue) {
        if (issue.getDate() != null) {
            return new SimpleDateFormat("MMMM dd, yyyy", Locale.getDefault()).format(issue.getDate());
        }
        // An issue with no date gets an empty front label.
        return "";
    }

    @Nullable
    @Override
    public String issueViewTextForIssue(@NonNull KSRootActivity activity, @NonNull KCIssue issue) {

        if (issue.getDate() != null) {
            return new SimpleDateFormat("MMMM dd, yyyy", Locale.getDefault()).format(issue.getDate());
        }

        // With no date, the text comes from the base configuration instead, and that may be null.
        return super.issueViewTextForIssue(activity, issue);
    }
}
