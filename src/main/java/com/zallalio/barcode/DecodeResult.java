package com.zallalio.barcode;

/** The text decoded from a barcode and the charsets used, joined with ';'. */
public class DecodeResult {
    public final String decodedString;
    public final String encodings;

    public DecodeResult(String decodedString, String encodings) {
        this.decodedString = decodedString;
        this.encodings = encodings;
    }
}
