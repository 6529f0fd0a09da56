/*
 * Maps GATT service and characteristic UUID strings to readable labels through a static table that
 * is filled once when the class loads. lookup returns the stored label, or the caller's default
 * when that exact string is absent.
 */
package com.garrobex.blelib;

import java.util.HashMap;

public class BLEGattAttributes {
	
	/**
	 * Keys are matched by exact string equality, so case and form both matter: the short 180A and
	 * the full 0000180a form are separate keys, and an upper-case full UUID misses the lower-case
	 * entries.
	 */
	private static  HashMap<String,String> attributes = new HashMap<String,String>();


	static {
		
		attributes.put("999f9f99-a999-49bd-9627-815a6a27de2a", "VIRTUAL_PERIPHERAL_UUID");
		// Device Information
		attributes.put("180A", "SERVICE_DEVICE_INFORMATION_UUID");
		// These short forms match only callers that pass exactly these four upper-case characters.
		attributes.put("2A26",     "CHARACTERISTIC_FIRMWARE_REVISION_STRING_UUID");
		attributes.put("2A29", "CHARACTERISTIC_MANUFACTURER_NAME_UUID");
		
		attributes.put("0000180a-0000-1000-8000-00805f9b34fb", "DEVICE_INFORMATION_UUID");
		attributes.put("00001801-0000-1000-8000-00805f9b34fb", "SERVICE_GATT_UUID");
		attributes.put("00001800-0000-1000-8000-00805f9b34fb", "SERVICE_GAP_UUID");
		attributes.put("00002a29-0000-1000-8000-00805f9b34fb", "Manufacturer Name String");
		// Replaces the label stored for the same key a few lines up, so
		// lookup("0000180a-0000-1000-8000-00805f9b34fb", x) gives Device Information Service and
		// never DEVICE_INFORMATION_UUID.
		attributes.put("0000180a-0000-1000-8000-00805f9b34fb", "Device Information Service");
		// Battery Service
		attributes.put("0000180f-0000-1000-8000-00805f9b34fb", "Battery_Service_UUID");
		attributes.put("00002a19-0000-1000-8000-00805f9b34fb", "Battery_Level_UUID");
		// OTA
		attributes.put("b2e7d564-c077-404e-9d29-b547f4512dce", "SERVICE_OTA_UPGRADE_UUID");
		attributes.put("48cbe15e-642d-4555-ac66-576209c50c1e", "CHARACTERISTIC_OTA_UPGRADE_CONTROL_POINT_UUID");
		attributes.put("db96492d-cf53-4a43-b896-14cbbf3bf4f3", "CHARACTERISTIC_OTA_DATA_UUID");
		// TRUCONNECT
		attributes.put("175f8f23-a570-49bd-9627-815a6a27de2a", "SERVICE_TRUCONNECT_UUID");
		attributes.put("1cce1ea8-bd34-4813-a00a-c76e028fadcb", "CHARACTERISTIC_TRUCONNECT_PER_RX_UUID");
		attributes.put("cacc07ff-ffff-4c48-8fae-a9ef71b75e26", "CHARACTERISTIC_TRUCONNECT_PER_TX_UUID");
		attributes.put("20b9794f-da1a-4d14-8014-a0fb9cefb2f7", "CHARACTERISTIC_TRUCONNECT_MODE_UUID");
		// OPN2006 BLE Service
		attributes.put("46409be5-6967-4557-8e70-784e1e55263b", "SERVICE_OPTICON_OPN2006_UUID");
		attributes.put("720330f4-1db7-4fd7-ae5a-87e5bd942880", "CHARACTERISTIC_OPTICON_OPN2006_READ_UUID");
		attributes.put("708346f9-2a8f-4df6-aba8-b94625aede49", "CHARACTERISTIC_OPTICON_OPN2006_WRITE_UUID");
		// UHF
		attributes.put("3a1bc6e0-fb06-11e1-b9c2-0002a5d5c51b", "SERVICE_1862_UHF_UUID");
		attributes.put("cc330a40-fb09-11e1-a84d-0002a5d5c51b", "CHARACTERISTIC_1862_UHF_UUID");
		// DistO
		attributes.put("3ab10100-f831-4395-b29d-570977d5bf94", "DISTO_SERVICE");
		attributes.put("3ab10101-f831-4395-b29d-570977d5bf94", "DISTO_CHARACTERISTIC_DISTANCE");
		attributes.put("3ab10102-f831-4395-b29d-570977d5bf94", "DISTO_CHARACTERISTIC_DISTANCE_DISPLAY_UNIT");
		attributes.put("3ab10103-f831-4395-b29d-570977d5bf94", "DISTO_CHARACTERISTIC_INCLINATION");
		attributes.put("3ab10104-f831-4395-b29d-570977d5bf94", "DISTO_CHARACTERISTIC_INCLINATION_DISPLAY_UNIT");
		attributes.put("3ab10105-f831-4395-b29d-570977d5bf94", "DISTO_CHARACTERISTIC_GEOGRAPHIC_DIRECTION");
		attributes.put("3ab10106-f831-4395-b29d-570977d5bf94", "DISTO_CHARACTERISTIC_GEOGRAPHIC_DIRECTION_DISTPLAY_UNIT");
		attributes.put("3ab10107-f831-4395-b29d-570977d5bf94", "DISTO_CHARACTERISTIC_HORIZONTAL_INCLINE");
		attributes.put("3ab10108-f831-4395-b29d-570977d5bf94", "DISTO_CHARACTERISTIC_VERTICAL_INCLINE");
		attributes.put("3ab10109-f831-4395-b29d-570977d5bf94", "DISTO_CHARACTERISTIC_COMMAND");
		// Mixed-case key, kept for queries spelled with this same upper-case A.
		attributes.put("3ab1010A-f831-4395-b29d-570977d5bf94", "DISTO_CHARACTERISTIC_STATE_RESPONSE");

		
		
		// Same name under the lower-case spelling of the key above.
		attributes.put("3ab1010a-f831-4395-b29d-570977d5bf94", "DISTO_CHARACTERISTIC_STATE_RESPONSE");
	}
	/**
	 * A null uuid or a missing key returns defaultName. For example, lookup("2A19", "Unknown")
	 * returns Unknown because battery level is stored only in full form, while
	 * lookup("00002a19-0000-1000-8000-00805f9b34fb", "Unknown") returns Battery_Level_UUID.
	 */
	public static String lookup(String uuid, String defaultName) {
		String name = attributes.get(uuid);
		return name == null ? defaultName : name;
	}
}
