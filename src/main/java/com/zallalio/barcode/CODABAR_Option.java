/*
 * Holds five integer settings for Codabar and moves them between processes and XML. writeToParcel
 * and readFromParcel use the same field order, and CREATOR rebuilds an instance through the Parcel
 * constructor. writeXml wraps the fields in a KEY_BCR_CODABAROPTION element. readXml reads them
 * back, matching each int element's name attribute to a field and stopping at that wrapper's end
 * tag.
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
 * CODABAR Option's options.
 */
public class CODABAR_Option implements Parcelable{
    /**
     * Every field defaults to 0 except CODABAR_CD_Transmission, which starts at 1; readXml keeps
     * the default of any field the XML does not name.
     */
    public int CODABAR_ABCCX_Conversion = 0;

    public int CODABAR_CD_Check = 0;

    public int CODABAR_CD_Transmission = 1;

    public int CODABAR_Space_Insertion = 0;

    public int CODABAR_STSP_Transmission = 0;

    /**
     * Default: Constructor.
     */
    public CODABAR_Option() {
    }

    /**
     * Update information from source.
     */
    public CODABAR_Option(Parcel in) {
        // Values must arrive in writeToParcel's order, since fields are read by position, not by
        // name.
        readFromParcel(in);
    }

    /**
     * Read params from parcel.
     */
    private void readFromParcel(Parcel in) {
        CODABAR_ABCCX_Conversion = in.readInt();
        CODABAR_CD_Check = in.readInt();
        CODABAR_CD_Transmission = in.readInt();
        CODABAR_Space_Insertion = in.readInt();
        CODABAR_STSP_Transmission = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }
    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(CODABAR_ABCCX_Conversion);
        out.writeInt(CODABAR_CD_Check);
        out.writeInt(CODABAR_CD_Transmission);
        out.writeInt(CODABAR_Space_Insertion);
        out.writeInt(CODABAR_STSP_Transmission);
    }

    /**
     * Required by Parcelable to rebuild instances; newArray returns an array whose elements are
     * all null.
     */
    public static final Parcelable.Creator<CODABAR_Option> CREATOR = new Parcelable.Creator<CODABAR_Option>() {
        @Override
        public CODABAR_Option createFromParcel(Parcel in) {
            return new CODABAR_Option(in);
        }

        @Override
        public CODABAR_Option[] newArray(int size) {
            return new CODABAR_Option[size];
        }
    };

    /**
     * Print to string
     */
    @Override
    public String toString() {
        // Output is one line of name: value pairs ending in a newline, for example "
        // CODABAR_ABCCX_Conversion: 0 CODABAR_CD_Check: 0 ...".
        StringBuilder sb = new StringBuilder();
        // Important: If add or modify attribute, must modify this function.
        sb.append(" CODABAR_ABCCX_Conversion: ").append(CODABAR_ABCCX_Conversion)
                .append(" CODABAR_CD_Check: ").append(CODABAR_CD_Check)
                .append(" CODABAR_CD_Transmission: ").append(CODABAR_CD_Transmission)
                .append(" CODABAR_Space_Insertion: ").append(CODABAR_Space_Insertion)
                .append(" CODABAR_STSP_Transmission: ").append(CODABAR_STSP_Transmission)
                .append('\n');

        return sb.toString();
    }

    /**
     * Client should use this method to write CODABAR_Option options to the xmlSerializer.
     */
    @SneakyThrows
    public void writeXml(XmlSerializer xmlSerializer) {
        // @SneakyThrows lets serializer IOExceptions pass without a throws clause. XmlUtils writes
        // each value as an int element with name and value attributes, which is the form readInt
        // parses.
        xmlSerializer.startTag(null, "KEY_BCR_CODABAROPTION");

        XmlUtils.writeValueXml(CODABAR_ABCCX_Conversion, "CODABAR_ABCCX_Conversion", xmlSerializer);
        XmlUtils.writeValueXml(CODABAR_CD_Check, "CODABAR_CD_Check", xmlSerializer);
        XmlUtils.writeValueXml(CODABAR_CD_Transmission, "CODABAR_CD_Transmission", xmlSerializer);
        XmlUtils.writeValueXml(CODABAR_Space_Insertion, "CODABAR_Space_Insertion", xmlSerializer);
        XmlUtils.writeValueXml(CODABAR_STSP_Transmission, "CODABAR_STSP_Transmission", xmlSerializer);

        xmlSerializer.endTag(null, "KEY_BCR_CODABAROPTION");
    }

    /**
     * Client should use this method to read CODABAR_Option settings(options) from the xmlPullParser.
     */
    public void readXml(XmlPullParser xmlPullParser) throws IOException, XmlPullParserException {
        // Expects the parser to be past the opening KEY_BCR_CODABAROPTION tag; on that tag,
        // readInt would meet the first int child and throw. Text between elements is skipped. An
        // end tag other than the wrapper's, or the document ending first, throws.
        while (true) {
            int eventType = xmlPullParser.getEventType();
            if (eventType == XmlPullParser.START_TAG) {
                readInt(xmlPullParser);
            } else if (eventType == XmlPullParser.END_TAG) {
                String tagName = xmlPullParser.getName();
                if (tagName.equals("KEY_BCR_CODABAROPTION")) {
                    break;
                } else {
                    throw new XmlPullParserException("Expected KEY_BCR_CODABAROPTION end tag at: " + xmlPullParser.getName());
                }
            }

            eventType = xmlPullParser.next();
            if (eventType == XmlPullParser.END_DOCUMENT) {
                throw new XmlPullParserException("Document ended before KEY_BCR_CODABAROPTION end tag");
            }
        }
    }

    /**
     * Sets the field named by an int element's name attribute, then advances to that element's own
     * end tag. A non-int element is passed over only if it is empty.
     */
    private void readInt(XmlPullParser xmlPullParser) throws IOException, XmlPullParserException {
        String name = xmlPullParser.getName();
        if (name.equals("int")) {
            String valueName = xmlPullParser.getAttributeValue(null, "name");
            if (valueName.equals("CODABAR_ABCCX_Conversion")) {
                CODABAR_ABCCX_Conversion = Integer.parseInt(xmlPullParser.getAttributeValue(null, "value"));
            } else if (valueName.equals("CODABAR_CD_Check")) {
                CODABAR_CD_Check = Integer.parseInt(xmlPullParser.getAttributeValue(null, "value"));
            } else if (valueName.equals("CODABAR_CD_Transmission")) {
                CODABAR_CD_Transmission = Integer.parseInt(xmlPullParser.getAttributeValue(null, "value"));
            } else if (valueName.equals("CODABAR_Space_Insertion")) {
                CODABAR_Space_Insertion = Integer.parseInt(xmlPullParser.getAttributeValue(null, "value"));
            } else if (valueName.equals("CODABAR_STSP_Transmission")) {
                CODABAR_STSP_Transmission = Integer.parseInt(xmlPullParser.getAttributeValue(null, "value"));
            } else {
                // An unknown name throws. A missing name attribute leaves valueName null, so
                // equals throws NullPointerException. A non-numeric value makes parseInt throw
                // NumberFormatException.
                throw new XmlPullParserException("Map value without name attribute: " + xmlPullParser.getName());
            }
        }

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

            // Text or a nested tag inside the element is rejected, so each int must be empty, as
            // writeXml produces it.
            if (eventType == XmlPullParser.TEXT) {
                throw new XmlPullParserException("Unexpected text in <" + name + ">: " + xmlPullParser.getName());
            }

            if (eventType == XmlPullParser.START_TAG) {
                throw new XmlPullParserException("Unexpected start tag in <" + name + ">: " + xmlPullParser.getName());
            }
        }
    }
}
