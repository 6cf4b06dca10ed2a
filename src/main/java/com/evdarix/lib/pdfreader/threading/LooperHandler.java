/*
 * Keeps a static registry of handlers keyed by name, each bound either to the main looper or to
 * its own started HandlerThread. getInstance creates the map on first use. For a name already in
 * the map it returns the stored entry and ignores the mainThread flag, so the first call for a
 * name decides its thread. isCurrentThread compares the caller's looper with the one this instance
 * posts to.
 */
package com.evdarix.lib.pdfreader.threading;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.HashMap;
import java.util.Map;

public final class LooperHandler
{
    @Nullable
    public static Map< String, LooperHandler > instances = null;

    @NonNull
    public final String name;

    @Nullable
    public final HandlerThread thread;

    @NonNull
    public final Handler handler;

    public final boolean mainThread;

    public LooperHandler( @NonNull final String name, final boolean mainThread )
    {
        this.name = name;
        this.mainThread = mainThread;

        if ( mainThread )
        {
            thread = null;
            handler = new Handler( Looper.getMainLooper() );
        }
        else
        {
            thread = new HandlerThread( name );
            // The thread must be started first, because HandlerThread.getLooper returns null for a
            // thread that was never started.
            thread.start();
            handler = new Handler( thread.getLooper() );
        }
    }

    public static LooperHandler getInstance( @NonNull final String name, final boolean mainThread )
    {
        if ( instances == null )
        {
            instances = new HashMap<>();
        }

        final LooperHandler existing = instances.get( name );

        if ( existing != null )
        {
            return existing;
        }

        final LooperHandler looperHandler = new LooperHandler( name, mainThread );
        instances.put( name, looperHandler );
        return looperHandler;
    }

    @Nullable
    public Looper getLooper()
    {
        if ( mainThread )
        {
            return Looper.getMainLooper();
        }

        return thread != null ? thread.getLooper() : null;
    }

    public boolean isCurrentThread()
    {
        return Looper.myLooper() == getLooper();
    }

    @NonNull
    public Handler getHandler()
    {
        return handler;
    }
}
