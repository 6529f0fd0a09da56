/*
 * Decodes barcode bytes into text, splitting them at markers made of a backslash and six ASCII
 * digits. decode walks the buffer with findNextEciPart and hands each stretch between markers to
 * appendPartToStringBuilder. That method picks a charset through getCharsetName, either from the
 * marker's number via CharacterSetECI or by StringUtils.guessEncoding with the caller's hints for
 * unmarked bytes. It then appends the text and records the charset name. The result pairs the
 * joined text with a semicolon-separated list of the charsets used.
 */
package com.zallalio.barcode;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;

public class BarcodeCharsetDecoder {
    public static final DecodeResult decode(ByteBuffer barcodeData) {
        return decode(barcodeData,null);
    }

    /**
     * Rewinds first, so decoding starts at byte 0 whatever the caller's position was.
     */
    public static DecodeResult decode(ByteBuffer barcodeData, String[] charsets) {
        StringBuilder decodedDataSb = new StringBuilder();
        String encodings = "";
        ((Buffer) barcodeData).rewind();
        EciSearchResult next = findNextEciPart(barcodeData);
        if (next.eciValue != -1) {
            // A marker is 7 bytes and next.position points just after it, so position > 7 means at
            // least one byte comes before it. For the 11 bytes "AB\000026CD", the marker ends at
            // 9, the unmarked part is 9 - 7 = 2 bytes and the last part is 11 - 9 = 2.
            if (next.eciValue != -1 && next.position > 7) {
                // we should decode the default value
                EciSearchResult defaultResult = new EciSearchResult(0, -1);
                encodings = appendPartToStringBuilder(defaultResult, barcodeData, next.position - 7,
                        decodedDataSb, encodings, charsets);
            }

            ((Buffer) barcodeData).position(next.position);

            EciSearchResult last = next;
            next = findNextEciPart(barcodeData);
            while (next.eciValue != -1) {
                // Each part runs from the end of the previous marker to the start of the next one.
                encodings = appendPartToStringBuilder(last, barcodeData, next.position - 7 - last.position,
                        decodedDataSb, encodings, charsets);
                last = next;
                ((Buffer) barcodeData).position(next.position);
                next = findNextEciPart(barcodeData);
            }

            //decode the last one
            encodings = appendPartToStringBuilder(last, barcodeData, barcodeData.limit() - last.position,
                    decodedDataSb, encodings, charsets);
        } else {
            // decode all.
            ((Buffer) barcodeData).position(next.position);
            EciSearchResult defaultResult = new EciSearchResult(0, -1);
            // With no marker, the whole buffer is one part, decoded from 0 with the caller's
            // hints.
            encodings = appendPartToStringBuilder(defaultResult, barcodeData, barcodeData.limit(),
                    decodedDataSb, encodings, charsets);
        }

        return new DecodeResult(decodedDataSb.toString(), encodings);
    }

    /**
     * Returns encodings unchanged when partLength is 0 or less, when no charset name is found, or
     * when Charset.forName rejects the name. In that last case the part is skipped and the
     * position is moved past it.
     */
    private static String appendPartToStringBuilder(EciSearchResult markerInfo, ByteBuffer barcodeData,
                                                    int partLength, StringBuilder decodedDataSb, String encodings, String[] charsets) {
        if (partLength > 0) {
            ((Buffer) barcodeData).position(markerInfo.position);
            try {
                String charsetName = getCharsetName(markerInfo, barcodeData, partLength, charsets);
                if (charsetName != null) {
                    Charset charset = Charset.forName(charsetName);
                    ((Buffer) barcodeData).position(markerInfo.position);
                    byte[] decoded = new byte[partLength];
                    barcodeData.get(decoded, 0, partLength);
                    decodedDataSb.append(charset.decode(ByteBuffer.wrap(decoded)).toString());
                    encodings = addDetectedEncoding(encodings, charsetName);
                }
            } catch (java.lang.IllegalArgumentException e) {
                ((Buffer) barcodeData).position(markerInfo.position + partLength);
            }
        }
        return encodings;
    }

    /**
     * Joins names with ';': starting from "", adding "A" gives "A", then adding "B" gives "A;B".
     */
    private static String addDetectedEncoding(String encodings, String detectedEncoding) {
        if (!encodings.isEmpty()) {
            encodings += ";" + detectedEncoding;
        } else {
            encodings = detectedEncoding;
        }
        return encodings;
    }


    private static String getCharsetName(EciSearchResult markerInfo,
                                         ByteBuffer barcodeData, int partLength, String[] charsets) {
        String charsetName;
        // eciValue -1 marks a part with no marker; its bytes and the hint array go to
        // StringUtils.guessEncoding, and the hint array is null when the one-argument decode was
        // used.
        if (markerInfo.eciValue == -1) {
            byte[] tmp = new byte[partLength];
            barcodeData.get(tmp, 0, partLength);
            charsetName = StringUtils.guessEncoding(tmp, charsets);
        } else {
            CharacterSetECI eciCharset = CharacterSetECI.getCharacterSetECIByValue(markerInfo.eciValue);
            if (eciCharset != null) {
                charsetName = eciCharset.name();
            } else {
                charsetName = null;
            }
        }
        return charsetName;
    }

    /**
     * Reads forward from the current position. A backslash followed by six digits is a marker: the
     * digits are consumed and parsed, so "\000026" gives value 26 and the position just past the
     * last digit. With no marker, it returns the limit and -1.
     */
    private static final EciSearchResult findNextEciPart(ByteBuffer barcodeData) {
        EciSearchResult searchResult;
        while (barcodeData.remaining() > 0) {
            byte current = barcodeData.get();
            if (current != '\\') {
                continue;
            }
            int markerPosition = barcodeData.position();
            if (barcodeData.remaining() >= 6 &&
                    Character.isDigit(barcodeData.get(markerPosition)) &&
                    Character.isDigit(barcodeData.get(markerPosition + 1)) &&
                    Character.isDigit(barcodeData.get(markerPosition + 2)) &&
                    Character.isDigit(barcodeData.get(markerPosition + 3)) &&
                    Character.isDigit(barcodeData.get(markerPosition + 4)) &&
                    Character.isDigit(barcodeData.get(markerPosition + 5))
                    ) {
                byte[] eciMarker = new byte[6];
                barcodeData.get(eciMarker, 0, 6);
                int eciValue = Integer.parseInt(new String(eciMarker));
                searchResult = new EciSearchResult(markerPosition+6, eciValue);
                return searchResult;
            }
        }
        searchResult = new EciSearchResult(barcodeData.limit(), -1);
        return searchResult;
    }

    String mDetectedCharsetName = "";

    int mNumberOfCharsets = 0;
}
