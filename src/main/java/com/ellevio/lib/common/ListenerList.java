/*
 * Keeps listeners in an ArrayList that add, remove and clear change under the instance lock;
 * subclasses reach the list directly.
 */
package com.ellevio.lib.common;

import java.util.ArrayList;
import java.util.List;

/**
 * Listeners in the order they were added.
 */
public class ListenerList<T> {
    protected final List<T> listeners = new ArrayList<>();

    public synchronized void add(T listener) {
        // Duplicates are kept.
        listeners.add(listener);
    }

    public synchronized void remove(T listener) {
        listeners.remove(listener);
    }

    public synchronized void clear() {
        listeners.clear();
    }
}
