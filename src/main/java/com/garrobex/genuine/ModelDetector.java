/*
 * Sorts a device name into model families with case-sensitive substring tests, and every test
 * returns false for null. indexOf(...) == 0 requires the text as a prefix, while >= 0 accepts it
 * anywhere in the name. The tests overlap, so one name can satisfy several; isScanfobGeneric lists
 * the variant markers it rejects.
 */
package com.garrobex.genuine;

public class ModelDetector {

    /**
     * Tests below refer to entries by index, so reordering or inserting changes what they match;
     * e.g. isRts uses index 14, "RTS".
     */
    public static final String[] MODEL_NAMES =
        {"SNF", "SUH", "RS3", "DB9", "AMS", "Scanfob", "EUA", "RS4", "idChamp-1862", "DISTO",
         "GPS", "NF2", "DX1", "RSA", "RTS"};


    /**
     * Matches "SUH" anywhere, not only as a prefix as isSuh requires.
     */
    public static final boolean isUhf(String devName) {
		return devName != null
				&& (devName.indexOf(MODEL_NAMES[1]) >= 0
						|| devName.indexOf("Scanfob-UHF") >= 0
						|| devName.indexOf("Scanfob-Ui") >= 0 || devName
						.indexOf("TERTIUM_BB") >= 0);
	}

	public static final boolean isHf(String devName) {
		return devName != null
				&& (devName.indexOf(MODEL_NAMES[0]) >= 0
						|| devName.indexOf("Scanfob-HF") >= 0 || devName
						.indexOf("Scanfob-Ni") >= 0);
	}

	public static final boolean isScanfobI(String devName) {
		return devName != null
				&& (devName.indexOf("Scanfob-i") >= 0
						|| devName.indexOf("Scanfob-3002i") >= 0 || devName
						.indexOf("OPN-3002i") >= 0);
	}

	/**
	 * Any name containing "Scanfob-" also contains "Scanfob", so this needs "Scanfob" or "OPN2006"
	 * within 25 characters and none of the variant markers. "Scanfob-2006" passes, while
	 * "Scanfob-Ui12" fails.
	 */
	public static final boolean isScanfobGeneric(String devName) {
		return devName != null
				&& (devName.indexOf(MODEL_NAMES[5]) >= 0
						|| devName.indexOf("Scanfob-") >= 0 || devName
						.indexOf("OPN2006") >= 0) && devName.length() <= 25
				&& devName.indexOf("Scanfob-!") == -1
				&& devName.indexOf("Scanfob-q") == -1
				&& devName.indexOf("Scanfob-UHF") == -1
				&& devName.indexOf("Scanfob-HF") == -1
				&& devName.indexOf("Scanfob-i") == -1
				&& devName.indexOf("Scanfob-j") == -1
				&& devName.indexOf("Scanfob-Ni") == -1
				&& devName.indexOf("Scanfob-Ui")  == -1
				&& devName.indexOf("Scanfob-CS3070")  == -1;
	}

	/**
	 * verifyCs3070 builds 15 prefix characters plus 16 hex digits, 31 in all. That is above the
	 * 25-character limit, which also keeps such names out of isScanfobGeneric.
	 */
	public static boolean isCs3070(String deviceName) {
		return deviceName != null
				&& deviceName.indexOf("Scanfob-CS3070-") >= 0
				&& deviceName.length() > 25;
	}

	/**
	 * A prefix test, while isScanfobGeneric rejects "Scanfob-j" anywhere in the name.
	 */
	public static boolean isScanfobJ(String deviceName) {
		return deviceName != null && deviceName.indexOf("Scanfob-j") == 0;
	}

	public static final boolean isRestock(String devName) {
        return devName != null && devName.indexOf("Restock-") >= 0;
    }

    public static final boolean isKdc(String sDeviceName) {
        return sDeviceName != null &&
               (sDeviceName.indexOf("KDC20") >= 0 || sDeviceName.indexOf("KDC300") >= 0);
    }

	/**
	 * "BlueSnap" alone already covers the "BlueSnapSP-" test.
	 */
	public static final boolean isBlueSnap(String sDeviceName) {
		return sDeviceName != null
				&& (sDeviceName.indexOf("BlueSnapSP-") >= 0 || sDeviceName
						.indexOf("BlueSnap") >= 0);
	}

	public static final boolean isIdChamp1128(String deviceName) {
		return deviceName != null
				&& (deviceName.indexOf("idChamp-1128") >= 0 || deviceName
						.endsWith("-1128"));
	}

	public static final boolean isVWand(String deviceName) {
		return deviceName != null && deviceName.contains("vWand") ? true
				: false;
	}

	public static final boolean isSnf(String sDeviceName) {
		return sDeviceName != null && sDeviceName.indexOf(MODEL_NAMES[0]) == 0;
	}

	public static final boolean isRts(String sDeviceName) {
		return sDeviceName != null && sDeviceName.indexOf(MODEL_NAMES[14]) == 0;
	}

	public static final boolean isNf2(String sDeviceName) {
		return sDeviceName != null && sDeviceName.indexOf(MODEL_NAMES[11]) == 0;
	}

	public static final boolean isSuh(String sDeviceName) {
		return sDeviceName != null ? sDeviceName.indexOf(MODEL_NAMES[1]) == 0
				: false;
	}

	public static final boolean isRs3(String sDeviceName) {
		return sDeviceName != null && sDeviceName.indexOf(MODEL_NAMES[2]) == 0;
	}

	public static final boolean isIdChampRs3(String sDeviceName) {
		return sDeviceName != null && sDeviceName.indexOf("idChampRS3") >= 0;
	}

	/**
	 * Starts with "RS4" but not "RS420": "RS4-01" passes, "RS4201" fails.
	 */
	public static final boolean isRs4(String sDeviceName) {
		return sDeviceName != null
				&& sDeviceName.indexOf("RS420") != 0
				&& sDeviceName.indexOf(MODEL_NAMES[7]) == 0;
	}

	public static final boolean isDb9(String sDeviceName) {
		return sDeviceName != null && sDeviceName.indexOf(MODEL_NAMES[3]) == 0;
	}

	public static final boolean isEua(String sDeviceName) {
		return sDeviceName != null && sDeviceName.indexOf(MODEL_NAMES[6]) == 0;
	}

	/**
	 * "EUA" and "qIDmini" may appear anywhere, but "Scanfob-q" only as a prefix.
	 */
	public static final boolean isEuaOrScanfobQ(String devName) {
		return devName != null
				&& (devName.indexOf(MODEL_NAMES[6]) >= 0
						|| devName.indexOf("qIDmini") >= 0 || devName
						.indexOf("Scanfob-q") == 0);
	}

	/**
	 * "1862U" must be a prefix; the other two may appear anywhere.
	 */
	public static final boolean isIdChamp1862(String sDeviceName) {
		return sDeviceName != null
				&& (sDeviceName.indexOf("1862U") == 0
						|| sDeviceName.indexOf(MODEL_NAMES[8]) >= 0 || sDeviceName
						.indexOf("idC-1862") >= 0);
	}

	/**
	 * "RSA" must be a prefix, while the longer form may appear anywhere.
	 */
	public static final boolean isRsa(String sDeviceName) {
		return sDeviceName != null
				&& (sDeviceName.indexOf("idChamp Ultra-RSA") >= 0 || sDeviceName
						.indexOf("RSA") == 0);
	}

	/**
	 * Only the all-upper and all-lower spellings match; "Disto" does not.
	 */
	public static final boolean isDisto(String sDeviceName) {
		return sDeviceName != null
				&& (sDeviceName.indexOf("DISTO") >= 0 || sDeviceName.indexOf("disto") >= 0);
	}

	public static final boolean isGps(String sDeviceName) {
		return sDeviceName != null && sDeviceName.indexOf(MODEL_NAMES[10]) >= 0;
	}

	/**
	 * && binds tighter than ||, so this needs "BlueSnap" and "RTS" both anywhere, or a name
	 * starting with "RTS", which isRts also matches. "BlueSnap-RTS" and "RTS-1" both pass.
	 */
	public static final boolean isBlueSnapRts(String sDeviceName) {
		return sDeviceName != null
				&& (sDeviceName.indexOf("BlueSnap") >= 0 && sDeviceName
						.indexOf("RTS") >= 0 || sDeviceName.indexOf("RTS") == 0);
	}

}
