/*
 * Holds two integer settings for Code 11 and carries them through a Parcel and through XML under a
 * KEY_BCR_CODE11OPTION element. Parcel reads and writes use one fixed order. readXml parses the
 * int elements writeXml produces and assigns each by its name attribute, stopping at the wrapper's
 * end tag.
 */
package com.zallalio.barcode;

import android.os.Parcel;
import android.os.Parcelable;

import com.android.internal.util.XmlUtils;

import java.io.IOException;

import lombok.SneakyThrows;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * CODE11 Option's options.
 */
public class CODE11_Option implements Parcelable{
    /**
     * Defaults are 3 for the check setting and 0 for transmission; readXml leaves a field at its
     * default when no int element names it.
     */
    public int CODE11_CD_Check = 3;

    public int CODE11_CD_Transmission = 0;

    /**
     * Default: Constructor.
     */
    public CODE11_Option() {
    }

    /**
     * Update information from source.
     */
    public CODE11_Option(Parcel in) {
        // Reads fields in writeToParcel's order; if one order changes without the other, the two
        // values are swapped on arrival.
        readFromParcel(in);
    }

    /**
     * Read params from parcel.
     */
    private void readFromParcel(Parcel in) {
        CODE11_CD_Check = in.readInt();
        CODE11_CD_Transmission = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }
    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(CODE11_CD_Check);
        out.writeInt(CODE11_CD_Transmission);
    }

    /**
     * Required by Parcelable to rebuild instances; newArray returns an array whose elements are
     * all null.
     */
    public static final Parcelable.Creator<CODE11_Option> CREATOR = new Parcelable.Creator<CODE11_Option>() {
        @Override
        public CODE11_Option createFromParcel(Parcel in) {
            return new CODE11_Option(in);
        }

        @Override
        public CODE11_Option[] newArray(int size) {
            return new CODE11_Option[size];
        }
    };

    /**
     * Print to string
     */
    @Override
    public String toString() {
        // Produces one line such as " CODE11_CD_Check: 3 CODE11_CD_Transmission: 0" followed by a
        // newline.
        StringBuilder sb = new StringBuilder();
        // Important: If add or modify attribute, must modify this function.
        sb.append(" CODE11_CD_Check: ").append(CODE11_CD_Check)
                .append(" CODE11_CD_Transmission: ").append(CODE11_CD_Transmission)
                .append('\n');

        return sb.toString();
    }

    /**
     * Client should use this method to write CODE11_Option options to the xmlSerializer.
     */
    @SneakyThrows
    public void writeXml(XmlSerializer xmlSerializer) {
        // @SneakyThrows lets serializer IOExceptions pass undeclared. Each field becomes an int
        // element with name and value attributes inside the wrapper, matching what readInt
        // expects.
        xmlSerializer.startTag(null, "KEY_BCR_CODE11OPTION");

        XmlUtils.writeValueXml(CODE11_CD_Check, "CODE11_CD_Check", xmlSerializer);
        XmlUtils.writeValueXml(CODE11_CD_Transmission, "CODE11_CD_Transmission", xmlSerializer);

        xmlSerializer.endTag(null, "KEY_BCR_CODE11OPTION");
    }

    /**
     * Client should use this method to read CODE11_Option settings(options) from the xmlPullParser.
     */
    public void readXml(XmlPullParser xmlPullParser) throws IOException, XmlPullParserException {
        // Call with the parser past the opening KEY_BCR_CODE11OPTION tag, since that tag itself
        // would send readInt into its first child and throw. Whitespace between elements is
        // skipped, and any other end tag, or the document ending, throws.
        while (true) {
            int eventType = xmlPullParser.getEventType();
            if (eventType == XmlPullParser.START_TAG) {
                readInt(xmlPullParser);
            } else if (eventType == XmlPullParser.END_TAG) {
                String tagName = xmlPullParser.getName();
                if (tagName.equals("KEY_BCR_CODE11OPTION")) {
                    break;
                } else {
                    throw new XmlPullParserException("Expected KEY_BCR_CODE11OPTION end tag at: " + xmlPullParser.getName());
                }
            }

            eventType = xmlPullParser.next();
            if (eventType == XmlPullParser.END_DOCUMENT) {
                throw new XmlPullParserException("Document ended before KEY_BCR_CODE11OPTION end tag");
            }
        }
    }

    /**
     * Assigns the field whose name matches the int element's name attribute, then moves to that
     * element's end tag so readXml can continue from there.
     */
    private void readInt(XmlPullParser xmlPullParser) throws IOException, XmlPullParserException {
        String name = xmlPullParser.getName();
        if (name.equals("int")) {
            String valueName = xmlPullParser.getAttributeValue(null, "name");
            if (valueName.equals("CODE11_CD_Check")) {
                CODE11_CD_Check = Integer.parseInt(xmlPullParser.getAttributeValue(null, "value"));
            } else if (valueName.equals("CODE11_CD_Transmission")) {
                CODE11_CD_Transmission = Integer.parseInt(xmlPullParser.getAttributeValue(null, "value"));
            } else {
                // Unknown names throw. A missing name attribute makes valueName null and equals
                // throws NullPointerException, and a non-numeric value throws
                // NumberFormatException.
                throw new XmlPullParserException("Map value without name attribute: " + xmlPullParser.getName());
            }
        }

        // The element must be empty: any text, nested tag, mismatched end tag or end of document
        // throws.
        while (true) {
            int eventType = xmlPullParser.next();
            if (eventType == XmlPullParser.END_DOCUMENT) {
                throw new XmlPullParserException("Unexpected end of document in <" + name + ">");
            }

            if (eventType == XmlPullParser.END_TAG) {
                if (xmlPullParser.getName().equals(name)) {
                    return;
                }
                throw new XmlPullParserException("Unexpected end tag in <" + name + ">: " + xmlPullParser.getName());
            }

            if (eventType == XmlPullParser.TEXT) {
                throw new XmlPullParserException("Unexpected text in <" + name + ">: " + xmlPullParser.getName());
            }

            if (eventType == XmlPullParser.START_TAG) {
                throw new XmlPullParserException("Unexpected start tag in <" + name + ">: " + xmlPullParser.getName());
            }
        }
    }
}
