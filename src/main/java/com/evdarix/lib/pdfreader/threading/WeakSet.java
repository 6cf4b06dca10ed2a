/*
 * A set whose members are the weak keys of a WeakHashMap, so an element can drop out of size and
 * iteration once nothing else references it.
 */
package com.evdarix.lib.pdfreader.threading;

import androidx.annotation.NonNull;

import java.util.AbstractSet;
import java.util.Iterator;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * <code>Set</code> implementation that wraps <code>WeakHashMap</code>.
 * Duplicates are not added.
 */
public final class WeakSet< E > extends AbstractSet< E > implements Set< E >
{
    @NonNull
    public final WeakHashMap< E, Void > weakMap = new WeakHashMap<>();

    @Override
    public boolean add( final E item )
    {
        // A duplicate leaves the map untouched and returns false, as the Set contract requires.
        if ( weakMap.containsKey( item ) )
        {
            return false;
        }

        weakMap.put( item, null );
        return true;
    }

    @NonNull
    @Override
    public Iterator< E > iterator()
    {
        return weakMap.keySet().iterator();
    }

    @Override
    public int size()
    {
        return weakMap.size();
    }
}
