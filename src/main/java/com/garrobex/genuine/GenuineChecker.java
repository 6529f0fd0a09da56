/*
 * Decides whether a device serial number is genuine for a given model string. verify tries two
 * static four-word keys, secondary first, each through checkWithKey. checkWithKey turns the serial
 * and the hex characters of the model into byte values, chains three MD5 digests seeded with the
 * key, and compares the leading digest bytes with the model bytes. checkLicense instead sends the
 * model to an external verifier chosen by model family. Because the keys are static, setKey on any
 * instance changes the checks of every instance.
 */
package com.garrobex.genuine;

import com.garrobex.genuine.utils.MD5;
import com.garrobex.loggerlib.Logger;

import java.util.Arrays;

public class GenuineChecker{

	/**
	 * Static and replaced by every constructor call, so all checkers share the logger of the most
	 * recently constructed one.
	 */
	public static Logger logger = new Logger();
	
	public GenuineChecker(Logger _logger){
		logger = _logger;
	}
	
	/**
	 * State words handed to the MD5 helper; they are static, so every instance shares them and
	 * setKey changes them in place.
	 */
	private static int[] primaryKey   = { 0x00000000, 0x00000000, 0x00000000, 0x00000000};
	private static int[] secondaryKey = { 0x00000000, 0x00000000, 0x00000000, 0x00000000};
	
	/**
	 * keyIndex 1 sets the primary key and 2 the secondary; any other index is ignored without
	 * error.
	 */
	public void setKey(int keyIndex, int key1, int key2, int key3, int key4){
		if(keyIndex == 1){
			primaryKey[0] = key1;
			primaryKey[1] = key2;
			primaryKey[2] = key3;
			primaryKey[3] = key4;
		}else if(keyIndex == 2){
			secondaryKey[0] = key1;
			secondaryKey[1] = key2;
			secondaryKey[2] = key3;
			secondaryKey[3] = key4;
		}
	}
	
	/*
	 * Returns 2 if serial number is genuine by the secondary key, 1 - by the primary key, 0 - if it is not genuine
	 */
	public int verify(String serial, String model){
		// Check with secondary key first
		if(checkWithKey(2, serial, model)){
			// A serial that matches both keys reports 2, because the secondary check runs first.
			return 2;
		}else
		if(checkWithKey(1, serial, model)){
			return 1;
		}else{
			return 0;
		}
	}
	
	private boolean checkWithKey(int keyIndex, String serial, String model){
		// The model must be exactly 19 characters including separators, but only its hex
		// characters are used afterwards.
		if(serial == null || model == null || model.length() != 19){
			return false;
		}
		String[] serial_parts = toHexPairs(serial);
		String[] model_parts = extractHexPairs(model);
		// One value per full hex pair of the serial, so an odd trailing character is dropped; a
		// non-hex pair makes parseInt throw NumberFormatException to the caller.
		short[] serial_values = new short[serial.length()/2];
		for(int i = 0; i < serial_values.length; ++i){
			serial_values[i] = (short)Integer.parseInt(serial_parts[i], 16);
		}
		short[] model_values = new short[model_parts.length];
		for(int i = 0; i < model_values.length; ++i){
			model_values[i] = (short)Integer.parseInt(model_parts[i], 16);
		}
		
		int[] comparison_key = keyIndex==2?secondaryKey:primaryKey;
		
		
		MD5 context = new MD5(comparison_key); 
		
		// The first digest covers the serial bytes and the second rehashes that digest, passing
		// the serial length as the count; init re-seeds the state with the same key before each
		// pass.
		context.update(serial_values, serial_values.length);
		short[] dig = context.digest();
		context.init(comparison_key);
		context.update(dig, serial_values.length);
		short[] digest = context.digest();
		
		context.init(comparison_key);
		// The third pass feeds the second digest with a count of 8.
		context.update(digest, 8);
		short[] model_compare = context.digest();
		
		// The third digest entry is lowered by 5 and wrapped back into 0–255, so 3 becomes -2 and
		// then 254.
		model_compare[2] -= 5;
		if(model_compare[2] < 0){
			model_compare[2] += 256;
		}
		// Only the first model_values.length digest entries are compared, so a model with 8 hex
		// pairs is checked against entries 0–7.
		short[] t = new short[model_values.length];
		for(int i = 0; i < t.length; ++i){
			t[i] = model_compare[i];
		}
		
		return Arrays.equals(model_values, t);
	}
	
	private static String[] toHexPairs(String in){
		// Pairs characters 0–1, 2–3 and so on, so "ABC" yields just {"AB"}.
		String[] out = new String[in.length()/2];
		for(int i = 0; i < out.length; ++i){
			out[i] = String.format("%c%c", in.charAt(i*2), in.charAt(i*2 + 1));
		}
		return out;
	}
	
	private static String[] extractHexPairs(String in){
		String buf = "";
		for(int i = 0, li = in.length(); i < li; ++i){
			char c = in.charAt(i);
			// Keeps digits and A–F/a–f and drops everything else, so "12-AB" yields {"12","AB"}.
			if(Character.isDigit(c) || 'A' <= c && c <= 'F' || 'a' <= c && c <= 'f'){
				buf += c;
			}
		}
		return toHexPairs(buf);
	}
	
	// Returns true if the serial number is genuine for the given model
	public boolean checkLicense(String serialNumber, String model, int licenseType, String m_sLicenseAdditionalData ){
		
		boolean isGenuine = true;
		
		if(licenseType == 4){
			return isGenuine;
		}
		
		// This is the result for models that no branch below matches: true when either of these
		// two model tests passes.
		isGenuine = ModelDetector.isDisto(model);
		isGenuine = ModelDetector.isBlueSnap(model) ? true : isGenuine;
		
		// The first matching branch decides, so a model that passes several tests is judged by the
		// earliest; several families share a verifyWithTable index.
		if(ModelDetector.isSnf(model)){
			isGenuine = GenuineVerifier.verifyWithTable(0, serialNumber, model);
		}else if(ModelDetector.isSuh(model)){
			isGenuine = GenuineVerifier.verifyWithTable(0, serialNumber, model);
		}else if(ModelDetector.isRs3(model)){
			isGenuine = GenuineVerifier.verifyWithTable(1, serialNumber, model);
		}else if(ModelDetector.isDb9(model) || ModelDetector.isBlueSnapRts(model) || ModelDetector.isRsa(model)){ 
			isGenuine = GenuineVerifier.verifyWithTable(2, serialNumber, model);
		}else if(ModelDetector.isEua(model)){
			isGenuine = GenuineVerifier.verifyWithTable(3, serialNumber, model);
		}else if(ModelDetector.isRs4(model)){
			isGenuine = GenuineVerifier.verifyWithTable(3, serialNumber, model);
		}else if(ModelDetector.isIdChamp1862(model)){
			isGenuine = GenuineVerifier.verifyWithTable(4, serialNumber, model);
		}else if(ModelDetector.isGps(model)){
			isGenuine = GenuineVerifier.verifyWithTable(5, serialNumber, model);
		}else if(ModelDetector.isNf2(model)){
			isGenuine = GenuineVerifier.verifyWithTable(6, serialNumber, model);
		}else if(ModelDetector.isRts(model)){
			isGenuine = GenuineVerifier.verifyWithTable(7, serialNumber, model);
		}else if(ModelDetector.isIdChampRs3(model)){
			isGenuine = GenuineVerifier.verifyRs3IdChamp(serialNumber, model);
		}else if(ModelDetector.isIdChamp1128(model)){
			// This model is genuine in any case
			isGenuine = true;
		}else if(ModelDetector.isUhf(model)){
			isGenuine = GenuineVerifier.verifyUhf(serialNumber, model);
		}else if(ModelDetector.isHf(model)){
			isGenuine = GenuineVerifier.verifyHf(serialNumber, model);
		}else if(ModelDetector.isEuaOrScanfobQ(model)){
			isGenuine = GenuineVerifier.verifyScanfobQ(serialNumber, model);
		}else if (ModelDetector.isScanfobI(model)){
			isGenuine = GenuineVerifier.verifyScanfobI(serialNumber, model);
		}else if (ModelDetector.isCs3070(model)){
			isGenuine = GenuineVerifier.verifyCs3070(serialNumber, model);
		}
		else if(ModelDetector.isScanfobGeneric(model) || ModelDetector.isScanfobJ(model)){
			isGenuine = GenuineVerifier.verifyScanfob(serialNumber, model);
		}
		// Try to check Restock licensing numbers
		else if (ModelDetector.isRestock(model))
		{
			isGenuine = GenuineVerifier.verifyRestock(serialNumber, model);
		}
		else if (ModelDetector.isKdc(model))
		{
			// Only this branch uses the additional data, which it passes in place of the model.
			isGenuine = GenuineVerifier.verifySixteenByteDigest(serialNumber, m_sLicenseAdditionalData);
		}
		// last check - if @model is vwand
		else if(ModelDetector.isVWand(model)){
			isGenuine = true;
		}
		
		return isGenuine;
	}
}
