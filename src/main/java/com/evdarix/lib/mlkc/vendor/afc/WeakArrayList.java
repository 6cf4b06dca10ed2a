/*
 * Stores weak references and purges cleared ones whenever add or size runs. Each purged reference
 * bumps modCount, so AbstractList's index-based iterators and sublists notice that the list
 * shrank.
 */
package com.evdarix.lib.mlkc.vendor.afc;

import androidx.annotation.NonNull;

import java.lang.ref.WeakReference;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * A list that holds its elements weakly: elements that were garbage collected disappear from it.
 * Iteration goes over a snapshot of the elements still alive.
 */
public class WeakArrayList<T> extends AbstractList<T> {

    @NonNull
    private final ArrayList<WeakReference<T>> references = new ArrayList<>();

    @Override
    public void add(int index, T element) {
        purge();
        references.add(index, new WeakReference<>(element));
        modCount++;
    }

    /**
     * May be null if the element was collected since the last call to size().
     */
    @Override
    public T get(int index) {
        // The slot is read without purging, so indexes match the list as of the last purge, not
        // the elements alive now.
        return references.get(index).get();
    }

    @Override
    public int size() {
        purge();
        return references.size();
    }

    @NonNull
    @Override
    public Iterator<T> iterator() {
        List<T> alive = new ArrayList<>(references.size());
        for (WeakReference<T> reference : references) {
            T element = reference.get();
            if (element != null) {
                alive.add(element);
            }
        }
        // Removal through this iterator throws UnsupportedOperationException, and elements in the
        // snapshot stay strongly reachable until the iterator is dropped.
        return Collections.unmodifiableList(alive).iterator();
    }

    private void purge() {
        Iterator<WeakReference<T>> iterator = references.iterator();
        while (iterator.hasNext()) {
            if (iterator.next().get() == null) {
                iterator.remove();
                modCount++;
            }
        }
    }
}
