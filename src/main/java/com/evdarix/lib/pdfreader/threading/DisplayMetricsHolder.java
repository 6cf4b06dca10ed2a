/*
 * Supplies display metrics for the active reader's activity and stores each fresh reading in a
 * static field. That field is returned whenever there is no reader or no activity. Before any
 * reading succeeds, the returned metrics are an empty DisplayMetrics.
 */
package com.evdarix.lib.pdfreader.threading;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.Display;

import androidx.annotation.NonNull;

import com.evdarix.lib.pdfreader.PdfReader;
import com.evdarix.lib.pdfreader.util.IntentUtils;

public final class DisplayMetricsHolder
{
    @NonNull
    public static DisplayMetrics metrics = new DisplayMetrics();

    @NonNull
    public static DisplayMetrics getMetrics()
    {
        final PdfReader reader = PdfReader.getCurrentReader();

        if ( reader == null )
        {
            return metrics;
        }

        final Activity activity = reader.getActivity();

        if ( activity == null )
        {
            return metrics;
        }

        final DisplayMetrics newMetrics = new DisplayMetrics();
        final Display display = activity.getWindowManager().getDefaultDisplay();
        display.getMetrics( newMetrics );
        metrics = newMetrics;
        return newMetrics;
    }

    /**
     * Any device that the tablet check rejects is treated as a phone.
     */
    public static boolean isPhone( final @NonNull Context context )
    {
        return !IntentUtils.isTablet( context );
    }
}
