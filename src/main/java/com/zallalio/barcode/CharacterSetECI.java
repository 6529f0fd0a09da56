package com.zallalio.barcode;

/**
 * The character sets that ECI values (AIM ECI assignments) name; each constant's name is a Java
 * charset name.
 */
public enum CharacterSetECI {
    Cp437(0, 2), ISO8859_1(1, 3), ISO8859_2(4), ISO8859_3(5), ISO8859_4(6), ISO8859_5(7), ISO8859_6(8),
    ISO8859_7(9), ISO8859_8(10), ISO8859_9(11), ISO8859_13(15), ISO8859_15(17), ISO8859_16(18),
    Shift_JIS(20), Cp1250(21), Cp1251(22), Cp1252(23), Cp1256(24), UnicodeBigUnmarked(25), UTF8(26),
    ASCII(27, 170), Big5(28), GB18030(29), EUC_KR(30);

    private final int[] values;

    CharacterSetECI(int... values) {
        this.values = values;
    }

    /** The character set that an ECI value names, or null for a value no set has. */
    public static CharacterSetECI getCharacterSetECIByValue(int value) {
        for (CharacterSetECI eci : values()) {
            for (int v : eci.values) {
                if (v == value) {
                    return eci;
                }
            }
        }
        return null;
    }
}
