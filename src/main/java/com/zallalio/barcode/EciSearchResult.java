package com.zallalio.barcode;

/** Where a segment starts (just past its ECI marker) and its ECI value, -1 for none. */
public class EciSearchResult {
    public final int position;
    public final int eciValue;

    public EciSearchResult(int position, int eciValue) {
        this.position = position;
        this.eciValue = eciValue;
    }
}
