package com.zallalio.barcode;

import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;

public class StringUtils {
    /**
     * The charset for bytes that carry no ECI marker: the candidate given (other than "AUTO"),
     * else UTF-8 when the bytes are valid UTF-8, else ISO-8859-1.
     */
    public static String guessEncoding(byte[] bytes, String[] charsets) {
        if (charsets != null && charsets.length > 0 && !"AUTO".equals(charsets[0])) {
            return charsets[0];
        }
        try {
            StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
                    .onUnmappableCharacter(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(bytes));
            return "UTF-8";
        } catch (CharacterCodingException e) {
            return "ISO-8859-1";
        }
    }
}
