/*
 * Holds one scanned barcode as a symbology number, raw bytes and a decoded string, and builds
 * these from reader output. fromRawData checks for a 9-byte header: one letter or digit, a colon,
 * six digits, then a colon. If the header is valid, it takes the symbology from the header's first
 * byte through getCodeOpticonID. It then rebuilds mData as prefix + content + suffix, using the
 * prefix and suffix bytes held by BCRManager. Next it decodes that buffer through
 * BarcodeCharsetDecoder, with a charset hint chosen by symbology or by BCRManager's encode type,
 * and stores the text and charset list through setEncodingsAndDecodedString. getIDString turns
 * mID, whether set by a constructor or by fromRawData, into a symbology name.
 */
package com.zallalio.barcode;

import android.os.SystemProperties;
import android.util.Log;

import java.nio.ByteBuffer;
import java.util.regex.Pattern;

/**
 * Barcode Data.
 */
public class Barcode {

    private static final String TAG = "Barcode";
    /**
     * Matches exactly nine characters: a letter or digit, ':', six digits, ':'. Because matches()
     * needs the whole 9-byte slice to fit, "u:000123:" passes but "u:00123:x" does not.
     */
    private static final Pattern HEADER_PATTERN = Pattern.compile("[a-zA-Z\\d](:)[\\d]{6}(:)");

    /**
     * Barcode's ID.
     */
    int mID = -1;

    /**
     * Data
     */
    byte[] mData = new byte[10 * 1024];

    /**
     * Semicolon-joined charset names from BarcodeCharsetDecoder, one per decoded part; null until
     * setEncodingsAndDecodedString runs.
     */
    String mEncodings;

    /**
     * Text decoded from the prefix, content and suffix bytes; null until
     * setEncodingsAndDecodedString runs.
     */
    String mDecodedString;

    public Barcode(){
    }

   /**
    * Constructor.
    */
    public Barcode(int id, byte[] data) {
        super();
        mID = id;
        // Copies data, so later changes to the caller's array don't reach mData; a null data
        // throws NullPointerException at data.length.
        mData = new byte[data.length];
        System.arraycopy(data, 0, mData, 0, data.length);
    }

    /**
     * Sets both fields together; fromRawData calls this with the result of
     * BarcodeCharsetDecoder.decode.
     */
    public void setEncodingsAndDecodedString(String encodings, String decodedString) {
        mEncodings = encodings;
        mDecodedString = decodedString;
    }
    /**
     * Return barcode id.
     */
    public int getID() {
        return mID;
    }

    /**
     * Maps mID to a symbology name. Every value getCodeOpticonID can return has a case here, and
     * -1 or any other value gives CODE_UNKNOWN.
     */
    public String getIDString() {
        String IDString = "CODE_UNKNOWN";

        switch (mID) {
            case 0:
                IDString = "CODE_UPC_A";
                break;
            case 1:
                IDString = "CODE_UPC_A_2";
                break;
            case 2:
                IDString = "CODE_UPC_A_5";
                break;
            case 6:
                IDString = "CODE_CODE39";
                break;
            case 8:
                IDString = "CODE_CODABAR";
                break;
            case 9:
                IDString = "CODE_INDUSTRIAL_2OF5";
                break;
            case 10:
                IDString = "CODE_INTERLEAVED_2OF5";
                break;
            case 11:
                IDString = "CODE_SCODE";
                break;
            case 12:
                IDString = "CODE_MATRIX_2OF5";
                break;
            case 13:
                IDString = "CODE_CHINESE_POST_MAT";
                break;
            case 14:
                IDString = "CODE_KOREAN_POSTAL_AU";
                break;
            case 15:
                IDString = "CODE_INTELLIGENT_MAIL";
                break;
            case 16:
                IDString = "CODE_POSTNET";
                break;
            case 17:
                IDString = "CODE_IATA";
                break;
            case 18:
                IDString = "CODE_MSI_PLESSEY";
                break;
            case 19:
                IDString = "CODE_TELEPEN";
                break;
            case 20:
                IDString = "CODE_UK_PLESSEY";
                break;
            case 21:
                IDString = "CODE_CODE128";
                break;
            case 22:
                IDString = "CODE_CODE93";
                break;
            case 23:
                IDString = "CODE_CODE11";
                break;
            case 24:
                IDString = "CODE_GS1_DATABAR";
                break;
            case 27:
                IDString = "CODE_EAN13";
                break;
            case 28:
                IDString = "CODE_EAN13_2";
                break;
            case 29:
                IDString = "CODE_EAN13_5";
                break;
            case 30:
                IDString = "CODE_EAN8";
                break;
            case 31:
                IDString = "CODE_EAN8_2";
                break;
            case 32:
                IDString = "CODE_EAN8_5";
                break;
            case 38:
                IDString = "CODE_CODABLOCK_F";
                break;
            case 39:
                IDString = "CODE_PDF417";
                break;
            case 40:
                IDString = "CODE_MICRO_PDF417";
                break;
            case 42:
                IDString = "CODE_DATAMATRIX_ECC200";
                break;
            case 43:
                IDString = "CODE_AZTEC";
                break;
            case 45:
                IDString = "CODE_HAN_XIN";
                break;
            case 46:
                IDString = "CODE_QR_CODE";
                break;
            case 47:
                IDString = "CODE_MICRO_QR_CODE";
                break;
            case 48:
                IDString = "CODE_MAXI_CODE";
                break;
            case -2:
                IDString = "CODE_UPC_E_5";
                break;
            case -3:
                IDString = "CODE_UPC_E_2";
                break;
            case -4:
                IDString = "CODE_UPC_E";
                break;
            default:
                IDString = "CODE_UNKNOWN"; // UNKNOWN
                break;
        }

        return IDString;
    }

    /**
     * get data.
     */
    public byte[] getData(){
        // Returns the internal array itself, so changes made by the caller alter this barcode's
        // data.
        return mData;
    }

    public String getEncoding() {
        return mEncodings;
    }

    public String getDecodedString() {
        return mDecodedString;
    }

    /**
     * Rebuilds mData and the decoded text from one reader message; null or empty data only logs
     * and leaves every field unchanged.
     */
    public void fromRawData(byte[] data) {
        if (data != null && data.length > 0) {
            boolean isPrefixSuffixError = false;
            // Fewer than 9 bytes cannot hold the header, so the whole message is treated as
            // content.
            if (data.length < 9) {
                Log.d(TAG, "data length less than 9 bytes,header lost.");
                isPrefixSuffixError = true;
            } else {
                byte[] temp = new byte[9];
                // Only the first 9 bytes are tested against the header pattern; the rest is
                // content.
                System.arraycopy(data, 0, temp, 0, temp.length);
                String s = new String(temp);
                if (!HEADER_PATTERN.matcher(new String(temp)).matches()) {
                    Log.d(TAG, "header lost with not pattered header.header is :" + s);
                    isPrefixSuffixError = true;
                }
            }
            // Header lost: send the reader commands in the background.
            if (isPrefixSuffixError) {
                // Both commands run in order on one new thread, so fromRawData does not wait for
                // them and "Z2" is sent after the first command.
                new Thread() {
                    public void run() {
                        BCRManager.getDefault().BCRSendCommand("WCRY$26A$66A");
                        BCRManager.getDefault().BCRSendCommand("Z2");
                        }
                }.start();
            }

            // Content runs from index 9 to the end when the header is valid, or covers all of data
            // otherwise; for example, 20 bytes with a good header give 11 content bytes.
            int barcodeDataStartIndex = 0;
            int barcodeDataEndIndex = data.length;

            if(isPrefixSuffixError == false) {
                barcodeDataStartIndex = barcodeDataStartIndex + 9;
            }

            if(isPrefixSuffixError == false) {
                // Only a valid header sets mID; otherwise it keeps its earlier value, which is -1
                // for a new Barcode.
                mID = getCodeOpticonID(data[0]);
            }

            int barcodeContentLength = barcodeDataEndIndex - barcodeDataStartIndex;

            byte[] suffix = BCRManager.getDefault().BCRGetSuffixChar();
            byte[] prefix = BCRManager.getDefault().BCRGetPrefixChar();

            // Prefix and suffix each take at most 4 bytes, ending at the first zero byte: {0x0D,
            // 0, 0, 0} gives length 1, and a null array gives 0. Indexes up to 3 are read, so a
            // non-null array needs 4 bytes or a zero before its end.
            int suffixLength = suffix != null ? 4 : 0;
            int prefixLength = prefix != null ? 4 : 0;
            if (suffix != null) {
                for (int i = 0; i < 4; i++) {
                    if (suffix[i] == 0) {
                        suffixLength = i;
                        break;
                    }
                }
            }
            if (prefix != null) {
                for (int i = 0; i < 4; i++) {
                    if (prefix[i] == 0) {
                        prefixLength = i;
                        break;
                    }
                }
            }
            // mData is rebuilt as prefix, content, suffix. With a 1-byte prefix, 11 content bytes
            // and a 1-byte suffix it is 13 bytes: the prefix at 0, content at 1..11, the suffix at
            // 12.
            int allDataLength = barcodeContentLength + suffixLength + prefixLength;
            mData = new byte[allDataLength];
            if(prefixLength > 0) {
                System.arraycopy(prefix, 0, mData, 0, prefixLength);
            }
            if(barcodeContentLength > 0) {
                // Without a header the copy starts at 0, so the header-like bytes stay in the
                // content.
                if(isPrefixSuffixError == true) {
                    System.arraycopy(data, 0, mData, prefixLength, barcodeContentLength);
                } else {
                    System.arraycopy(data, barcodeDataStartIndex, mData, prefixLength, barcodeContentLength);
                }
            }
            //set decode result after resetting mData.
            boolean containsCr = false;
            if(suffixLength > 0) {
                System.arraycopy(suffix, 0, mData, prefixLength + barcodeContentLength, suffixLength);

                // The last suffix byte, if it is 0x0D, 0x20 or 0x09, is left out of the decoded
                // text only when output mode is 1 and the anydata.bcr.simulatekeycode property is
                // false; mData keeps it.
                if ((BCRManager.getDefault().BCRGetOutputMode() == 1)
                        && !SystemProperties.getBoolean("anydata.bcr.simulatekeycode", false)
                        && ((suffix[suffixLength - 1] == 0x0D) || (suffix[suffixLength - 1] == 0x20) ||
                        (suffix[suffixLength - 1] == 0x09))) {
                    containsCr = true;
                }
            }
            // Decoding runs only when there is content; with none, mEncodings and mDecodedString
            // keep their earlier values even though mData was rebuilt.
            if(barcodeContentLength > 0) {
                int realContentLength = mData.length;
                if (containsCr) {
                    realContentLength--;
                }
                byte[] realContent = new byte[realContentLength];
                // The decoded bytes include the prefix and the suffix, less the suffix's last byte
                // when containsCr is set; the 13-byte example becomes 12.
                System.arraycopy(mData, 0, realContent, 0, realContentLength);
                // NOTE: QR codes can incorporate the "Extended Channel Interpretation" used in the ISO/IEC 18004 specification.
                DecodeResult decodedResult;
                // Symbology 45 always decodes with the GB18030 hint, whatever the encode type.
                // Otherwise, encode type 0 passes no hint, type 1 passes GB18030, and any other
                // value passes AUTO.
                if (mID == 45) { // CODE_HAN_XIN
                    String[] dummyArray = new String[1];
                    dummyArray[0] = "GB18030";
                    decodedResult = BarcodeCharsetDecoder.decode(ByteBuffer.wrap(realContent), dummyArray);
                }else if (BCRManager.getDefault().BCRGetEncodeType() == 0) {
                    decodedResult = BarcodeCharsetDecoder.decode(ByteBuffer.wrap(realContent));
                } else if (BCRManager.getDefault().BCRGetEncodeType() == 1) {
                    String[] dummyArray = new String[1];
                    dummyArray[0] = "GB18030";
                    decodedResult = BarcodeCharsetDecoder.decode(ByteBuffer.wrap(realContent), dummyArray);
                } else {
                    String[] dummyArray = new String[1];
                    dummyArray[0] = "AUTO";
                    decodedResult = BarcodeCharsetDecoder.decode(ByteBuffer.wrap(realContent), dummyArray);
                }
                setEncodingsAndDecodedString(decodedResult.encodings, decodedResult.decodedString);
                Log.d(TAG, mEncodings + ":" + mDecodedString);
            }
        } else {
            Log.d(TAG, "data is null or invalid length");
        }
    }

    /**
     * Maps the first header byte to the symbology number that getIDString names: 'u' gives 46,
     * named CODE_QR_CODE, and an unlisted byte gives -1. Some bytes share a number: 'R', 'S' and
     * 'f' give 8, and 'V' and 'W' give 6.
     */
    public static int getCodeOpticonID(byte header) {
        int barcodeId = -1; // UNKNOWN
        switch (header) {
            case 0x30://'0'
                barcodeId = 15;
                break;
            case 0x33://'3'
                barcodeId = 16;
                break;
            case 0x41://'A'
                barcodeId = 30;
                break;
            case 0x42://'B'
                barcodeId = 27;
                break;
            case 0x43://'C'
                barcodeId = 0;
                break;
            case 0x44://'D'
                barcodeId = -4;
                break;
            case 0x45://'E'
                barcodeId = 38;
                break;
            case 0x46://'F'
                barcodeId = 1;
                break;
            case 0x47://'G'
                barcodeId = 2;
                break;
            case 0x48://'H'
                barcodeId = -3;
                break;
            case 0x49://'I'
                barcodeId = -2;
                break;
            case 0x4A://'J'
                barcodeId = 31;
                break;
            case 0x4B://'K'
                barcodeId = 32;
                break;
            case 0x4C://'L'
                barcodeId = 28;
                break;
            case 0x4D://'M'
                barcodeId = 29;
                break;
            case 0x4E://'N'
                barcodeId = 10;
                break;
            case 0x4F://'O'
                barcodeId = 9;
                break;
            case 0X50://'P'
                barcodeId = 17;
                break;
            case 0x51://'Q'
                barcodeId = 12;
                break;
            case 0x53://'S'
            case 0x52://'R'
            case 0x66://'f'
                barcodeId = 8;
                break;
            case 0x54://'T'
                barcodeId = 21;
                break;
            case 0x55://'U'
                barcodeId = 22;
                break;
            case 0x57://'W'
            case 0x56://'V'
                barcodeId = 6;
                break;
            case 0X5A://'Z'
                barcodeId = 18;
                break;
            case 0x61://'a'
                barcodeId = 20;
                break;
            case 0x62://'b'
                barcodeId = 23;
                break;
            case 0x63://'c'
                barcodeId = 14;
                break;
            case 0x64://'d'
                barcodeId = 19;
                break;
            case 0x79://'y'
                barcodeId = 24;
                break;
            case 0x65://'e'
                barcodeId = 45;
                break;
            case 0x67://'g'
                barcodeId = 11;
                break;
            case 0x6A://'j'
                barcodeId = 47;
                break;
            case 0x6F://'o'
                barcodeId = 43;
                break;
            case 0x72://'r'
                barcodeId = 39;
                break;
            case 0x73://'s'
                barcodeId = 40;
                break;
            case 0x74://'t'
                barcodeId = 42;
                break;
            case 0x75://'u'
                barcodeId = 46;
                break;
            case 0x76://'v'
                barcodeId = 48;
                break;
            case 0x77://'w'
                barcodeId = 13;
                break;
            default:
                break;
        }
        return barcodeId;
    }
}
