package com.garrobex.serialdevicemanager.utilssio;

/**
 * The Serial Device Manager's lists of devices, found by address: blelib's SearchableList.
 */
public class SearchableList<E> extends com.garrobex.blelib.SearchableList<E> {
}
