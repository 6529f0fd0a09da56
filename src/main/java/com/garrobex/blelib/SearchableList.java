package com.garrobex.blelib;

import java.util.ArrayList;

/**
 * A list whose elements are also found by key: the key of an element is its toString()
 * (a device's address). The Serial Device Manager's utilssio.SearchableList is this list.
 */
public class SearchableList<E> extends ArrayList<E> {

	/**
	 * @return the first element whose toString() equals key, or null
	 */
	public E get(String key) {
		int index = indexOfKey(key);
		return index < 0 ? null : get(index);
	}

	/**
	 * Removes the first element whose toString() equals key.
	 * @return the removed element, or null
	 */
	public E remove(String key) {
		int index = indexOfKey(key);
		return index < 0 ? null : remove(index);
	}

	/**
	 * Replaces the first element whose toString() equals key.
	 * @return its index, or -1 when none has that key (nothing is added then)
	 */
	public int set(String key, E element) {
		int index = indexOfKey(key);
		if (index >= 0) {
			set(index, element);
		}
		return index;
	}

	private int indexOfKey(String key) {
		for (int i = 0; i < size(); i++) {
			E item = get(i);
			if (item != null && item.toString().equals(key)) {
				return i;
			}
		}
		return -1;
	}
}
