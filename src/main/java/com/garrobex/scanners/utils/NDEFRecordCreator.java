/*
 * Builds an Android NdefRecord from raw bytes according to the chosen NDEFMRecordType. On API
 * level 16 and above, the external, application, URI and MIME cases use NdefRecord's factory
 * methods. Below that level they assemble records with the four-argument constructor, except the
 * application case, which yields null. Text records are always built by hand, and the empty case
 * carries no type, id or payload.
 */
package com.garrobex.scanners.utils;

import android.content.Context;
import android.nfc.NdefRecord;
import android.os.Build;

import com.garrobex.scanners.ScannerHandler;

import java.nio.charset.Charset;
import java.util.Locale;

public class NDEFRecordCreator {

    public static enum NDEFMRecordType {
        External, ApplicationRecord, MimeRecord, TextRecord, UriRecord, EmptyRecord;
    }

    public static NdefRecord createNDEFRecord(Context context, NDEFMRecordType type, byte[] data, String mimeType)
            throws Exception {
        ScannerHandler.gLogger.putt("NDEFRecordCreator createNDEFRecord record type = %s\n", type);
        Object record = null;
        // The type selects one helper; exceptions thrown by the factory methods pass through to
        // the caller uncaught.
        switch (type) {
            case External:
                ScannerHandler.gLogger.putt("NDEFRecordCreator createNDEFRecord External\n");
                record = createExternalRecord(context, data);
                break;
            case ApplicationRecord:
                ScannerHandler.gLogger.putt("NDEFRecordCreator createNDEFRecord ApplicationRecord\n");
                record = createApplicationRecord(data);
                break;
            case MimeRecord:
                ScannerHandler.gLogger.putt("NDEFRecordCreator createNDEFRecord MimeRecord\n");
                record = createMimeRecord(data, mimeType);
                break;
            case TextRecord:
                ScannerHandler.gLogger.putt("NDEFRecordCreator createNDEFRecord TextRecord\n");
                // Bytes are decoded with the platform default charset, then re-encoded as UTF-8
                // with the language "en" from Locale.US.
                String str = new String(data);
                record = createTextRecord(str, Locale.US, true);
                break;
            case UriRecord:
                ScannerHandler.gLogger.putt("NDEFRecordCreator createNDEFRecord UriRecord\n");
                record = createURIRecord(data);
                break;
            case EmptyRecord:
                ScannerHandler.gLogger.putt("NDEFRecordCreator createNDEFRecord EmptyRecord\n");
                record = new NdefRecord(NdefRecord.TNF_EMPTY, null, null, null);
                break;
            default:
                ScannerHandler.gLogger.putt("NDEFRecordCreator createNDEFRecord default\n");
                throw new Exception("Creating NDEF Records fails : Not supported NDEF type");
        }
        return (NdefRecord)record;
    }

    private static NdefRecord createTextRecord(String text, Locale locale, boolean utf8) {
        byte[] langBytes = locale.getLanguage().getBytes(Charset.forName("US-ASCII"));
        byte[] textBytes = text.getBytes(utf8 ? Charset.forName("UTF-8") : Charset.forName("UTF-16"));
        // status byte: bit 7 set for UTF-16, low bits hold the language code length
        int i = utf8 ? 0 : 128;
        char c = (char)(i + langBytes.length);
        // The payload is the status byte, the language code, then the text; for "hi" in UTF-8 with
        // "en" the status byte is 2 and the payload is 5 bytes.
        byte[] payload = new byte[1 + langBytes.length + textBytes.length];
        payload[0] = (byte)c;
        System.arraycopy(langBytes, 0, payload, 1, langBytes.length);
        System.arraycopy(textBytes, 0, payload, 1 + langBytes.length, textBytes.length);
        return new NdefRecord(NdefRecord.TNF_WELL_KNOWN, NdefRecord.RTD_TEXT, new byte[0], payload);
    }

    private static NdefRecord createExternalRecord(Context context, byte[] data) {
        Object record;
        // The factory method takes the package name as domain and "externalType" as type. The
        // older branch writes the type directly as package name, colon, "externalType" in the
        // default charset, with an empty id.
        if (Build.VERSION.SDK_INT >= 16) {
            record = NdefRecord.createExternal(context.getPackageName(), "externalType", data);
        } else {
            String str = context.getPackageName() + ":" + "externalType";
            byte[] typeBytes = str.getBytes();
            byte[] idBytes = new byte[0];
            record = new NdefRecord(NdefRecord.TNF_EXTERNAL_TYPE, typeBytes, idBytes, data);
        }
        return (NdefRecord)record;
    }

    private static NdefRecord createApplicationRecord(byte[] data) {
        if (android.os.Build.VERSION.SDK_INT >= 16) {
            // data is decoded as the package name in the default charset; below API 16 the caller
            // receives null from createNDEFRecord.
            return NdefRecord.createApplicationRecord(new String(data));
        }
        return null;
    }

    private static NdefRecord createURIRecord(byte[] data) {
        if (android.os.Build.VERSION.SDK_INT >= 16) {
            // data is decoded with the default charset and passed as the full URI string.
            return NdefRecord.createUri(new String(data));
        }
        // The first payload byte is the URI identifier code, fixed at 0 (no prefix) here, with data copied
        // unchanged after it. createUri instead picks the code from the URI's prefix.
        byte[] payload = new byte[1 + data.length];
        payload[0] = 0;
        System.arraycopy(data, 0, payload, 1, data.length);
        return new NdefRecord(NdefRecord.TNF_WELL_KNOWN, NdefRecord.RTD_URI, new byte[0], payload);
    }

    private static NdefRecord createMimeRecord(byte[] data, String mimeType) {
        // The older branch stores mimeType's default-charset bytes as the type, with an empty id
        // and data as the payload.
        if (Build.VERSION.SDK_INT >= 16) {
            return NdefRecord.createMime(mimeType, data);
        }
        return new NdefRecord(NdefRecord.TNF_MIME_MEDIA, mimeType.getBytes(), new byte[0], data);
    }
}
