/*
 * Wraps the standard javax.crypto AES cipher in CBC mode without padding, with a static encrypt
 * and a matching decrypt that each build a fresh Cipher per call and share no state. Both methods
 * catch every checked crypto exception, log it through BasicChip.logger, print the stack trace and
 * return null, so callers must test for null instead of catching. The three public arrays are each
 * 16 bytes, the AES block size, which is also the length an IvParameterSpec for this cipher needs.
 */
package com.garrobex.chip;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AesCbcCipher {
	public static final byte[] ZERO_IV = {0x00, 0x00, 0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00};
	public static final byte[] PATTERN_12 = {0x01, 0x02, 0x01, 0x02, 0x01, 0x02,
		0x01, 0x02, 0x01, 0x02, 0x01, 0x02, 0x01, 0x02, 0x01, 0x02};
	public static final byte[] PATTERN_1122 = {0x11,0x22, 0x11,0x22, 0x11,0x22,
		0x11,0x22, 0x11,0x22, 0x11,0x22, 0x11,0x22, 0x11,0x22};
	/**
	 * With NoPadding the input length must be a multiple of 16 bytes: a 20-byte input raises
	 * IllegalBlockSizeException and the method returns null. The key must be 16, 24 or 32 bytes
	 * and iv must be 16 bytes, or init fails and null is returned. The output is the same length
	 * as the input.
	 */
	public static byte[] encrypt(byte[] key, byte[] iv, byte[] newHash) {
		SecretKeySpec secretKeySpec;
		Cipher c;
		try {
			secretKeySpec = new SecretKeySpec(key, "AES");
			c = Cipher.getInstance("AES/CBC/NoPadding");//algorithm/mode/padding
			c.init(Cipher.ENCRYPT_MODE, secretKeySpec, new IvParameterSpec(iv));
			return c.doFinal(newHash);
		} catch (NoSuchAlgorithmException e) {
			BasicChip.logger.putt("AESCrypt. encrypt. NoSuchAlgorithmException %s\n", e.getMessage());
			e.printStackTrace();
		} catch (NoSuchPaddingException e) {
			BasicChip.logger.putt("AESCrypt. encrypt. NoSuchPaddingException %s\n", e.getMessage());
			e.printStackTrace();
		} catch (InvalidKeyException e) {
			BasicChip.logger.putt("AESCrypt. encrypt. InvalidKeyException %s\n", e.getMessage());
			e.printStackTrace();
		}  catch (IllegalBlockSizeException e) {
			BasicChip.logger.putt("AESCrypt. encrypt. IllegalBlockSizeException %s\n", e.getMessage());
			e.printStackTrace();
		} catch (BadPaddingException e) {
			BasicChip.logger.putt("AESCrypt. encrypt. BadPaddingException %s\n", e.getMessage());
			e.printStackTrace();
		} catch (InvalidAlgorithmParameterException e) {
			BasicChip.logger.putt("AESCrypt. encrypt. InvalidAlgorithmParameterException %s\n", e.getMessage());
			e.printStackTrace();
		}
		return null;
	}
	/**
	 * Inverse of encrypt: with the same key and iv, decrypt(k, iv, encrypt(k, iv, x)) gives back
	 * x, because no padding is added or stripped. The same length rules apply, and any failure
	 * yields null.
	 */
	public static byte[] decrypt(byte[] key, byte[] iv, byte[] hash) {
		SecretKeySpec secretKeySpec;
		Cipher c;
		try {		
			secretKeySpec = new SecretKeySpec(key, "AES");
			c = Cipher.getInstance("AES/CBC/NoPadding");//algorithm/mode/padding
			c.init(Cipher.DECRYPT_MODE, secretKeySpec, new IvParameterSpec(iv));
			return c.doFinal(hash);
		} catch (NoSuchAlgorithmException e) {
			BasicChip.logger.putt("AESCrypt. decrypt. NoSuchAlgorithmException %s\n", e.getMessage());
			e.printStackTrace();
		} catch (NoSuchPaddingException e) {
			BasicChip.logger.putt("AESCrypt. decrypt. NoSuchPaddingException %s\n", e.getMessage());
			e.printStackTrace();
		} catch (InvalidKeyException e) {
			BasicChip.logger.putt("AESCrypt. decrypt. InvalidKeyException %s\n", e.getMessage());
			e.printStackTrace();
		}  catch (IllegalBlockSizeException e) {
			BasicChip.logger.putt("AESCrypt. decrypt. IllegalBlockSizeException %s\n", e.getMessage());
			e.printStackTrace();
		} catch (BadPaddingException e) {
			BasicChip.logger.putt("AESCrypt. decrypt. BadPaddingException %s\n", e.getMessage());
			e.printStackTrace();
		} catch (InvalidAlgorithmParameterException e) {
			BasicChip.logger.putt("AESCrypt. decrypt. InvalidAlgorithmParameterException %s\n", e.getMessage());
			e.printStackTrace();
		}
		return null;
	}
}
