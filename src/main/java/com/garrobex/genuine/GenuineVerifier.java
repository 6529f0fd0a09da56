/*
 * Checks a Bluetooth device name against one computed from the device's address or code. Each
 * verifier turns its input into an array of shorts and runs it through an MD5 instance built from
 * one of the static seed arrays. It then calls init with the same seed and hashes the first digest
 * again. Finally it formats chosen digest values as hex behind a model prefix and compares the
 * result with the name, ignoring case. splitHexPairs prepares the address-based inputs, and each
 * call builds its own MD5 instance.
 */
package com.garrobex.genuine;

import com.garrobex.genuine.utils.MD5;

/**
 * Verifies genuine bluetooth device name.
 * 
 * */
public class GenuineVerifier {
    /**
     * The seed fixes the family: seedA serves verifyScanfob, verifyScanfobI and verifyScanfobQ;
     * seedB serves verifyUhf and verifyHf; seedC serves verifyRestock; seedD serves
     * verifySixteenByteDigest; seedF serves verifyCs3070. Verifiers that share a seed compute the
     * same digest values and differ only in prefix.
     */
    private static int[] seedA = {0, 0, 0, 0};
    private static int[] seedB = {0, 0, 0, 0};
    private static int[] seedC = {0, 0, 0, 0};
    private static int[] seedD = {0, 0, 0, 0};
    private static int[] seedE = {0, 0, 0, 0};
    private static int[] seedF = {0, 0, 0, 0};
    /**
     * Rows are chosen by verifyWithTable's ai, which accepts 0 to 9 for these ten rows.
     */
    private static int[][] seedTable = {
         {0, 0, 0, 0},
         {0, 0, 0, 0},
         {0, 0, 0, 0},
         {0, 0, 0, 0},
         {0, 0, 0, 0},
         {0, 0, 0, 0},
         {0, 0, 0, 0},
         {0, 0, 0, 0},
         {0, 0, 0, 0},
         {0, 0, 0, 0},};

    /**
     * Verifies a genuine device name using a seed from the table.
     * @param ai index of the seed in the table
     * @param craw 17-byte device code; bytes 1..16 are hashed
     * @param mac genuine device crypted name; the part after the second dot is compared
     * @return true for valid result.
     */
    public static boolean verifyWithTable(int ai, String craw, String mac) {
        if (ai < 0 || ai >= seedTable.length) {
            return false;
        }
        // Drops up to two leading dot fields and keeps the rest, further dots included. "U.00.ABC"
        // becomes "ABC", while a name with no dot or a leading dot stays whole.
        int from = mac.indexOf(".");
        if (from > 0) {
            mac = mac.substring(from + 1);
            from = mac.indexOf(".");
            if (from > 0) {
                mac = mac.substring(from + 1);
            }
        }

        MD5 md = new MD5(seedTable[ai]);
        // getBytes uses the platform default charset and must give exactly 17 bytes, or the result
        // is false. Byte 0 is skipped, and bytes stay signed when widened to short.
        byte[] input = craw.getBytes();
        if (input.length == 17) {
            short[] dd = new short[16];
            for (int i = 1; i < 17; i++) {
                dd[i - 1] = input[i];
            }
            md.update(dd, 16);
            dd = md.digest();
            md.init(seedTable[ai]);
            md.update(dd, 16);
            dd = md.digest();
            String result = "";
            // Sixteen values become 32 hex characters, compared with the stripped name ignoring
            // case.
            for (int i = 0; i < 16; i++) {
                result = result + String.format("%02X", dd[i]);
            }
            String n = result;
            if (n.equalsIgnoreCase(mac)) {
                return true;
            }
        }
        return false;
    }


    /**
     * Verifies an idChampRS3 device name.
     * @param craw device address as hex pairs
     * @param mac genuine device name: "idChampRS3-" followed by bytes 4 and 5 of the address
     * @return true for valid genuine
     */
    public static boolean verifyRs3IdChamp(String craw, String mac) {
        // For "00:11:22:33:44:55" the pairs at 4 and 5 give "idChampRS3-4455"; parts always has
        // eight entries.
        String parts[] = splitHexPairs(craw);
        if (parts != null && parts.length > 5) {
            craw = "idChampRS3-" + parts[4] + parts[5];
        }
        return craw.equalsIgnoreCase(mac);
    }

    public static boolean verifyScanfob(String craw, String mac) {
        MD5 md = new MD5(seedA);
        String parts[] = splitHexPairs(craw);
        short dd[] = new short[8];
        // Entries 6 and 7 are always "10" from splitHexPairs, so only the first six address pairs
        // vary the digest. Each pair parses to a value from 0 to 255.
        for (int i = 0; i < 8; i++) {
            dd[i] = (short) Integer.parseInt(parts[i], 16);
        }
        md.update(dd, 8);
        dd = md.digest();
        md.init(seedA);
        md.update(dd, 8);
        dd = md.digest();
        // Only digest values 3 to 7 are printed, as 10 hex digits. A second form with "j" before
        // them is also accepted.
        String result = "Scanfob" + "-" + String.format("%02X%02X%02X%02X%02X", dd[3], dd[4], dd[5],
                                                        dd[6], dd[7]);
        boolean res = result.equalsIgnoreCase(mac);
        if (!res) {
            result = "Scanfob" + "-" + String.format("j%02X%02X%02X%02X%02X", dd[3], dd[4], dd[5],
                                                     dd[6], dd[7]);
            res = result.equalsIgnoreCase(mac);
            return res;
        }
        return res;
    }


    public static boolean verifyCs3070(String craw, String mac) {
        MD5 md = new MD5(seedF);
        String parts[] = splitHexPairs(craw);
        short dd[] = new short[8];
        for (int i = 0; i < 8; i++) {
            dd[i] = (short) Integer.parseInt(parts[i], 16);
        }
        md.update(dd, 8);
        dd = md.digest();
        md.init(seedF);
        md.update(dd, 8);
        dd = md.digest();
        // Byte 2 is lowered by 5 before printing, so 0x10 becomes 0x0B. All eight values are
        // printed, making the name 15 prefix characters plus 16 hex digits.
        dd[2] = (short) (dd[2] - 5);
        String result = "Scanfob-CS3070" + "-" + String
            .format("%02X%02X%02X%02X%02X%02X%02X%02X", dd[0], dd[1], dd[2], dd[3], dd[4], dd[5],
                    dd[6], dd[7]);
        boolean res = result.equalsIgnoreCase(mac);
        return res;
    }

    /**
     * Scanfob-i
     */
    public static boolean verifyScanfobI(String craw, String mac) {
        MD5 md = new MD5(seedA);
        String parts[] = splitHexPairs(craw);
        short dd[] = new short[8];
        for (int i = 0; i < 8; i++) {
            dd[i] = (short) Integer.parseInt(parts[i], 16);
        }
        md.update(dd, 8);
        dd = md.digest();
        md.init(seedA);
        md.update(dd, 8);
        dd = md.digest();
        // Same digest values as verifyScanfob; only the "i" before the hex differs, as does the
        // "q" in verifyScanfobQ.
        String result = "Scanfob" + "-" + "i" + String
            .format("%02X%02X%02X%02X%02X", dd[3], dd[4], dd[5], dd[6], dd[7]);
        return result.equalsIgnoreCase(mac);
    }

    /**
     * Scanfob-q
     */
    public static boolean verifyScanfobQ(String craw, String mac) {
        MD5 md = new MD5(seedA);
        String parts[] = splitHexPairs(craw);
        short dd[] = new short[8];
        for (int i = 0; i < 8; i++) {
            dd[i] = (short) Integer.parseInt(parts[i], 16);
        }
        md.update(dd, 8);
        dd = md.digest();
        md.init(seedA);
        md.update(dd, 8);
        dd = md.digest();
        String result = "Scanfob" + "-" + "q" + String
            .format("%02X%02X%02X%02X%02X", dd[3], dd[4], dd[5], dd[6], dd[7]);
        return result.equalsIgnoreCase(mac);
    }


    /**
     * Verifies UHF device names: "Scanfob-UHF..." and "Scanfob-Ui...".
     *
     * @param craw device address as hex pairs
     * @param mac  device name to check
     */
    public static boolean verifyUhf(String craw, String mac) {
        MD5 md = new MD5(seedB);
        String parts[] = splitHexPairs(craw);
        short dd[] = new short[8];
        for (int i = 0; i < 8; i++) {
            dd[i] = (short) Integer.parseInt(parts[i], 16);
        }
        md.update(dd, 8);
        dd = md.digest();
        md.init(seedB);
        md.update(dd, 8);
        dd = md.digest();
        String result =
            "Scanfob" + "-" + "UHF" + String.format("%02X%02X%02X%02X%02X", dd[3], dd[4], dd[5],
                                                    dd[6], dd[7]);
        String craw1 = result;
        // "Scanfob-UHF" plus 10 hex digits is 21 characters, so a 20-character name is compared
        // with the first 20 and may lack the last digit. The "Scanfob-Ui" form is 20 characters
        // and is compared in full.
        if (mac.length() == 20) {
            craw1 = result.substring(0, 20);
        }
        result =
            "Scanfob" + "-" + "Ui" + String.format("%02X%02X%02X%02X%02X", dd[3], dd[4], dd[5],
                                                   dd[6], dd[7]);
        return craw1.equalsIgnoreCase(mac) || result.equalsIgnoreCase(mac);
    }


    /**
     * Verifies HF device names: "Scanfob-HF..." and "Scanfob-Ni...".
     *
     * @param craw device address as hex pairs
     * @param mac  device name to check
     */
    public static boolean verifyHf(String craw, String mac) {
        MD5 md = new MD5(seedB);
        String parts[] = splitHexPairs(craw);
        short dd[] = new short[8];
        for (int i = 0; i < 8; i++) {
            dd[i] = (short) Integer.parseInt(parts[i], 16);
        }
        md.update(dd, 8);
        dd = md.digest();
        md.init(seedB);
        md.update(dd, 8);
        dd = md.digest();
        String result =
            "Scanfob" + "-" + "HF" + String.format("%02X%02X%02X%02X%02X", dd[3], dd[4], dd[5],
                                                   dd[6], dd[7]);
        if (result.equalsIgnoreCase(mac)) {
            return true;
        }
        // Falls back to the "Scanfob-Ni" form, built from the same digest values.
        result =
            "Scanfob" + "-" + "Ni" + String.format("%02X%02X%02X%02X%02X", dd[3], dd[4], dd[5],
                                                   dd[6], dd[7]);
        if (result.equalsIgnoreCase(mac)) {
            return true;
        }
        return false;
    }

    /**
     * Verifies "Restock-..." device names.
     *
     * @param craw device address as hex pairs
     */
    public static boolean verifyRestock(String craw, String mac) {
        MD5 md = new MD5(seedC);
        String parts[] = splitHexPairs(craw);
        short dd[] = new short[8];
        for (int i = 0; i < 8; i++) {
            // The extra byte cast turns pairs above 7F negative, so "FF" becomes -1 rather than
            // 255 as in the other verifiers.
            dd[i] = (short) (byte) Integer.parseInt(parts[i], 16);
        }
        md.update(dd, 8);
        dd = md.digest();
        md.init(seedC);
        md.update(dd, 8);
        dd = md.digest();
        // Only values 4 to 7 are printed, as 8 hex digits.
        String result =
            "Restock" + "-" + String.format("%02X%02X%02X%02X", dd[4], dd[5], dd[6], dd[7]);
        return result.equalsIgnoreCase(mac);
    }


    /**
     * Verifies a name that is the full 16-byte digest as hex.
     *
     * @param craw device address as hex pairs
     */
    public static boolean verifySixteenByteDigest(String craw, String mac) {
        MD5 md = new MD5(seedD);
        String parts[] = splitHexPairs(craw);
        short dd[] = new short[16];
        // Only the eight entries from splitHexPairs are filled, and entries 8 to 15 keep Java's
        // default 0. The byte cast folds values above 7F to negative, as in verifyRestock.
        for (int i = 0; i < parts.length; i++) {
            dd[i] = (byte) Integer.parseInt(parts[i], 16);
        }
        md.update(dd, 16);
        dd = md.digest();
        md.init(seedD);
        md.update(dd, 16);
        dd = md.digest();
        String result = "";
        for (int i = 0; i < 16; i++) {
            result = result + String.format("%02X", dd[i]);
        }
        return result.equalsIgnoreCase(mac);
    }

    private static String[] splitHexPairs(String craw) {
        String parts[] = new String[8];
        // Colons are removed only from strings longer than 6 characters, and integer division
        // drops an odd trailing character.
        if (craw.length() > 6) {
            craw = craw.replaceAll(":", "");
        }
        int cnt = craw.length() / 2;
        for (int i = 0; i < cnt; i++) {
            parts[i] = String.format("%c%c", craw.charAt(i * 2), craw.charAt(i * 2 + 1));
        }
        // Entries 6 and 7 become "10" for every input, and entries past the parsed pairs stay
        // null. Callers that parse all eight entries therefore need at least six pairs, or
        // Integer.parseInt throws NumberFormatException.
        parts[6] = "10";
        parts[7] = "10";
        return parts;
    }

}
