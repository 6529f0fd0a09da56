/*
 * Holds the reader's settings as plain fields and moves them between three forms: a Parcel, the
 * backup XML file and another BCRConfig. The parcel carries no names, so writeToParcel and
 * readFromParcel must list the fields in the same order, and copyFrom and resetFactory rely on
 * that round trip. The fourteen int settings travel together as one array whose positions
 * INT_NAMES, ints and setInts share. Loading parses into a separate config and copies it over only
 * after the whole file was read.
 */
package com.zallalio.barcode;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Xml;

import com.android.internal.util.XmlUtils;
import com.android.modules.utils.TypedXmlPullParser;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The barcode reader's stored settings, as BCRManager reads and writes them through the "bcr"
 * service. backup writes them to an XML file (each option in its KEY_BCR_*OPTION element) and
 * loadBCRConfig reads such a file back.
 */
public class BCRConfig implements Parcelable {
    public int mReadMode;
    public int mReadTime;
    public int mFlag;
    public int mRedundancy;
    public int mMargin;
    public int mAngle;
    public int mAllReadable;
    public int mGS1Conversion;
    public int mEncodeType;
    public int mOutputMode;
    public int mIntentMode;
    public int mHandleWithUriContent;
    public int mTriggerKeyLeft;
    public int mTriggerKeyRight;
    /** Per code type (0..49): read it or not. */
    public int[] mReadableCode = new int[50];
    /** Per code type (0..24): fixed, minimum and maximum length. */
    public int[][] mLength = new int[25][3];
    /**
     * Four bytes each for a new config. readFromParcel and loadBCRConfig replace these arrays with
     * whatever length was stored.
     */
    public byte[] mPrefixByte = new byte[4];
    public byte[] mSuffixByte = new byte[4];
    public String mIntentAction = "";
    public String mIntentCategory = "";
    public String mNotificationUri = "";
    /**
     * readFromParcel replaces each option object rather than updating it, so a reference taken
     * earlier keeps pointing at the old object.
     */
    public UPC_Option mUPCOption = new UPC_Option();
    public EAN_Option mEANOption = new EAN_Option();
    public CODE39_Option mCODE39Option = new CODE39_Option();
    public CODABAR_Option mCODABAROption = new CODABAR_Option();
    public CODE25S_Option mCODE25SOption = new CODE25S_Option();
    public CODE128_Option mCODE128Option = new CODE128_Option();
    public IATA_Option mIATAOption = new IATA_Option();
    public MSI_Option mMSIOption = new MSI_Option();
    public UK_Option mUKOption = new UK_Option();
    public TELEPEN_Option mTELEPENOption = new TELEPEN_Option();
    public CODE11_Option mCODE11Option = new CODE11_Option();
    public KOREANPA_Option mKOREANPAOption = new KOREANPA_Option();

    public BCRConfig() {
    }

    /** Back to the factory settings: every value 0, every code type readable, options at their defaults. */
    public void resetFactory() {
        // A fresh config has every int at 0, zeroed arrays and empty strings. Only the readable
        // flags and mAllReadable are raised to 1 before the copy.
        BCRConfig factory = new BCRConfig();
        java.util.Arrays.fill(factory.mReadableCode, 1);
        factory.mAllReadable = 1;
        // Going through copyFrom replaces every field in one pass, the option objects included.
        copyFrom(factory);
    }

    /** Takes over another config's values, through the parcel as across the service's binder. */
    void copyFrom(BCRConfig other) {
        // The parcel comes from the pool and is recycled once read. It is rewound to 0 because
        // writing leaves the position at the end.
        Parcel parcel = Parcel.obtain();
        other.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        readFromParcel(parcel);
        parcel.recycle();
    }

    /**
     * Any exception makes this return false, possibly after part of the file was already written.
     */
    public boolean backup(String path) {
        try (OutputStream out = new FileOutputStream(path)) {
            XmlSerializer xml = Xml.newSerializer();
            xml.setOutput(out, "utf-8");
            xml.startDocument(null, true);
            xml.startTag(null, "BCRConfig");
            // Each int is written under the INT_NAMES name at its index. loadBCRConfig matches
            // values by name, so the order of elements in the file does not matter.
            int[] values = ints();
            for (int i = 0; i < INT_NAMES.length; i++) {
                XmlUtils.writeValueXml(values[i], INT_NAMES[i], xml);
            }
            XmlUtils.writeValueXml(mReadableCode, "mReadableCode", xml);
            // One element per row, mLength0 to mLength24, and loadBCRConfig parses the suffix back
            // to the row index.
            for (int i = 0; i < mLength.length; i++) {
                XmlUtils.writeValueXml(mLength[i], "mLength" + i, xml);
            }
            XmlUtils.writeValueXml(mPrefixByte, "mPrefixByte", xml);
            XmlUtils.writeValueXml(mSuffixByte, "mSuffixByte", xml);
            XmlUtils.writeValueXml(mIntentAction, "mIntentAction", xml);
            XmlUtils.writeValueXml(mIntentCategory, "mIntentCategory", xml);
            XmlUtils.writeValueXml(mNotificationUri, "mNotificationUri", xml);
            mUPCOption.writeXml(xml);
            mEANOption.writeXml(xml);
            mCODE39Option.writeXml(xml);
            mCODABAROption.writeXml(xml);
            mCODE25SOption.writeXml(xml);
            mCODE128Option.writeXml(xml);
            mIATAOption.writeXml(xml);
            mMSIOption.writeXml(xml);
            mUKOption.writeXml(xml);
            mTELEPENOption.writeXml(xml);
            mCODE11Option.writeXml(xml);
            mKOREANPAOption.writeXml(xml);
            xml.endTag(null, "BCRConfig");
            xml.endDocument();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** Reads a file that backup wrote; on any error the settings stay as they were. */
    public boolean loadBCRConfig(String path) {
        // A scratch config receives the values, so a failure part-way leaves this one untouched.
        // values starts from the scratch's ints, all 0, so an int missing from the file loads as 0
        // rather than keeping this config's current value.
        BCRConfig loaded = new BCRConfig();
        try (InputStream in = new FileInputStream(path)) {
            TypedXmlPullParser xml = Xml.resolvePullParser(in);
            int[] values = loaded.ints();
            // One-element holder into which readValueXml puts the name it reads for the value.
            String[] name = new String[1];
            for (int event = xml.getEventType(); event != XmlPullParser.END_DOCUMENT; event = xml.next()) {
                // Only start tags are handled, and the root element is skipped.
                if (event != XmlPullParser.START_TAG || xml.getName().equals("BCRConfig")) {
                    continue;
                }
                String tag = xml.getName();
                if (tag.startsWith("KEY_BCR_")) {
                    // Moves one event past the option's start tag, then calls readXml, found by
                    // reflection on the option's class. An unknown tag, or a class with no public
                    // readXml(XmlPullParser), throws and fails the whole load.
                    xml.next();
                    loaded.option(tag).getClass().getMethod("readXml", XmlPullParser.class).invoke(loaded.option(tag), xml);
                    continue;
                }
                // Names that match no field are read and ignored.
                Object value = XmlUtils.readValueXml(xml, name);
                int index = java.util.Arrays.asList(INT_NAMES).indexOf(name[0]);
                if (index >= 0) {
                    // A value that is not an Integer throws ClassCastException, and the whole load
                    // fails.
                    values[index] = (Integer) value;
                } else if (name[0].equals("mReadableCode")) {
                    loaded.mReadableCode = (int[]) value;
                } else if (name[0].startsWith("mLength")) {
                    // "mLength7" gives substring "7", so row 7. A row above 24 or an empty suffix
                    // throws, and the load fails.
                    loaded.mLength[Integer.parseInt(name[0].substring(7))] = (int[]) value;
                } else if (name[0].equals("mPrefixByte")) {
                    loaded.mPrefixByte = (byte[]) value;
                } else if (name[0].equals("mSuffixByte")) {
                    loaded.mSuffixByte = (byte[]) value;
                } else if (name[0].equals("mIntentAction")) {
                    loaded.mIntentAction = (String) value;
                } else if (name[0].equals("mIntentCategory")) {
                    loaded.mIntentCategory = (String) value;
                } else if (name[0].equals("mNotificationUri")) {
                    loaded.mNotificationUri = (String) value;
                }
            }
            // The ints are applied only after every element is read, since values was filled by
            // name in whatever order the file had.
            loaded.setInts(values);
        } catch (Exception e) {
            return false;
        }
        // Reached only when parsing succeeded; the parcel copy then replaces all of this config's
        // fields.
        copyFrom(loaded);
        return true;
    }

    /**
     * Matches a tag to an option by its class's simple name: CODE39_Option gives
     * "KEY_BCR_CODE39OPTION". An unknown tag throws IllegalArgumentException.
     */
    private Object option(String tag) {
        Object[] options = {mUPCOption, mEANOption, mCODE39Option, mCODABAROption, mCODE25SOption, mCODE128Option,
                mIATAOption, mMSIOption, mUKOption, mTELEPENOption, mCODE11Option, mKOREANPAOption};
        for (Object option : options) {
            if (tag.equals("KEY_BCR_" + option.getClass().getSimpleName().replace("_Option", "") + "OPTION")) {
                return option;
            }
        }
        throw new IllegalArgumentException(tag);
    }

    /**
     * Index i names the i-th value of ints and setInts, so all three must change together.
     */
    private static final String[] INT_NAMES = {"mReadMode", "mReadTime", "mFlag", "mRedundancy", "mMargin", "mAngle",
            "mAllReadable", "mGS1Conversion", "mEncodeType", "mOutputMode", "mIntentMode", "mHandleWithUriContent",
            "mTriggerKeyLeft", "mTriggerKeyRight"};

    private int[] ints() {
        return new int[] {mReadMode, mReadTime, mFlag, mRedundancy, mMargin, mAngle, mAllReadable, mGS1Conversion,
                mEncodeType, mOutputMode, mIntentMode, mHandleWithUriContent, mTriggerKeyLeft, mTriggerKeyRight};
    }

    /**
     * Expects at least 14 values; a shorter array throws ArrayIndexOutOfBoundsException.
     */
    private void setInts(int[] v) {
        mReadMode = v[0];
        mReadTime = v[1];
        mFlag = v[2];
        mRedundancy = v[3];
        mMargin = v[4];
        mAngle = v[5];
        mAllReadable = v[6];
        mGS1Conversion = v[7];
        mEncodeType = v[8];
        mOutputMode = v[9];
        mIntentMode = v[10];
        mHandleWithUriContent = v[11];
        mTriggerKeyLeft = v[12];
        mTriggerKeyRight = v[13];
    }

    /**
     * Reads in exactly the order writeToParcel writes, so a new field must be added to both at the
     * same position.
     */
    private void readFromParcel(Parcel in) {
        setInts(in.createIntArray());
        mReadableCode = in.createIntArray();
        // mLength keeps its outer length of 25 from the field's initializer and only its rows are
        // replaced. The parcel must therefore carry the same 25 rows that writeToParcel writes.
        for (int i = 0; i < mLength.length; i++) {
            mLength[i] = in.createIntArray();
        }
        mPrefixByte = in.createByteArray();
        mSuffixByte = in.createByteArray();
        mIntentAction = in.readString();
        mIntentCategory = in.readString();
        mNotificationUri = in.readString();
        mUPCOption = UPC_Option.CREATOR.createFromParcel(in);
        mEANOption = EAN_Option.CREATOR.createFromParcel(in);
        mCODE39Option = CODE39_Option.CREATOR.createFromParcel(in);
        mCODABAROption = CODABAR_Option.CREATOR.createFromParcel(in);
        mCODE25SOption = CODE25S_Option.CREATOR.createFromParcel(in);
        mCODE128Option = CODE128_Option.CREATOR.createFromParcel(in);
        mIATAOption = IATA_Option.CREATOR.createFromParcel(in);
        mMSIOption = MSI_Option.CREATOR.createFromParcel(in);
        mUKOption = UK_Option.CREATOR.createFromParcel(in);
        mTELEPENOption = TELEPEN_Option.CREATOR.createFromParcel(in);
        mCODE11Option = CODE11_Option.CREATOR.createFromParcel(in);
        mKOREANPAOption = KOREANPA_Option.CREATOR.createFromParcel(in);
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The ints come first as one array, then the arrays, strings and options, in the order
        // readFromParcel reads them back.
        out.writeIntArray(ints());
        out.writeIntArray(mReadableCode);
        for (int[] lengths : mLength) {
            out.writeIntArray(lengths);
        }
        out.writeByteArray(mPrefixByte);
        out.writeByteArray(mSuffixByte);
        out.writeString(mIntentAction);
        out.writeString(mIntentCategory);
        out.writeString(mNotificationUri);
        mUPCOption.writeToParcel(out, flags);
        mEANOption.writeToParcel(out, flags);
        mCODE39Option.writeToParcel(out, flags);
        mCODABAROption.writeToParcel(out, flags);
        mCODE25SOption.writeToParcel(out, flags);
        mCODE128Option.writeToParcel(out, flags);
        mIATAOption.writeToParcel(out, flags);
        mMSIOption.writeToParcel(out, flags);
        mUKOption.writeToParcel(out, flags);
        mTELEPENOption.writeToParcel(out, flags);
        mCODE11Option.writeToParcel(out, flags);
        mKOREANPAOption.writeToParcel(out, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Rebuilds a config from a parcel that writeToParcel filled, through a new instance and
     * readFromParcel.
     */
    public static final Parcelable.Creator<BCRConfig> CREATOR = new Parcelable.Creator<BCRConfig>() {
        @Override
        public BCRConfig createFromParcel(Parcel in) {
            BCRConfig config = new BCRConfig();
            config.readFromParcel(in);
            return config;
        }

        @Override
        public BCRConfig[] newArray(int size) {
            return new BCRConfig[size];
        }
    };
}
