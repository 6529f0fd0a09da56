package com.rscja.hex;

public class HexUtil {

	/**
	 * byte to hex string
	 * 
	 * @param b
	 *            A byte numbers
	 * @return  Corresponding to the string of the byte
	 */
	public static String byteToHex(byte b)
	{
		String hexString = "";
		// Masking keeps negative bytes to two digits: -1 gives "ff", not "ffffffff".
		int v = b & 0xFF;
		try {
			String bb = Integer.toHexString(v);
			if (bb.length() == 1) {
				bb = '0' + bb;
			}
			hexString += bb.toUpperCase();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return hexString;
	}

	/**
	 * bytes to hex string
	 * 
	 * @param buffer
	 *            A byte array
	 * @param length
	 *            Convert the length
	 * @return  Corresponding to the string of the byte array
	 */
	public static String bytesToHex(byte[] buffer, int length)
	{
		String hexString = "";
		for (int i = 0; i < length; i++) {
			try {
				String bb = Integer.toHexString(buffer[i] & 0xFF);
				// Pads single digits, so 0x0A becomes "0A".
				if (bb.length() == 1) {
					bb = '0' + bb;
				}
				hexString += bb.toUpperCase();
			} catch (Exception e) {
				e.printStackTrace();
				// If length runs past the buffer's end, returns the bytes converted so far.
				break;
			}
		}
		return hexString;
	}

}
