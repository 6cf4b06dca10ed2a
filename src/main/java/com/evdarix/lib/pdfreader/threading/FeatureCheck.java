package com.evdarix.lib.pdfreader.threading;

import android.content.Context;

/**
 * Hook for checking device features before use; callers must still handle FeatureException.
 */
public final class FeatureCheck
{
    /**
     * Feature availability check. Currently performs no checks.
     *
     * @throws FeatureException if a required feature is unavailable.
     */
    public static void ensureAvailable( final Context context ) throws FeatureException
    {
    }

    public static class FeatureException extends Exception
    {
    }
}
