package com.garrobex.serialdevicemanager.utilssio;

import java.util.ArrayList;

/**
 * Keeps the last maxSize elements added; adding more drops the oldest.
 */
public class LimitedSizeQueue<E> extends ArrayList<E> {
    private final int maxSize;

    public LimitedSizeQueue(int maxSize) {
        this.maxSize = maxSize;
    }

    @Override
    public boolean add(E element) {
        boolean added = super.add(element);
        while (size() > maxSize) {
            remove(0);
        }
        return added;
    }
}
