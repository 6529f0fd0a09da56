package com.zallalio.barcode;

import android.os.Parcel;
import android.os.Parcelable;

import com.android.internal.util.XmlUtils;

import java.io.IOException;
import java.lang.reflect.Field;

import lombok.SneakyThrows;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * A symbology's options, on the pattern of CODE11_Option: public int fields, each indexing its
 * command table in BCRConstants, carried in a parcel in declaration order and stored in XML as
 * <int name value/> entries inside the option's KEY_BCR_*OPTION element.
 */
public abstract class BCROption implements Parcelable {

    /** The element that holds these options in a backup file. */
    String xmlTag() {
        return "KEY_BCR_" + getClass().getSimpleName().replace("_Option", "") + "OPTION";
    }

    /** The option's int fields, in declaration order. */
    private Field[] fields() {
        java.util.List<Field> fields = new java.util.ArrayList<>();
        for (Field field : getClass().getDeclaredFields()) {
            if (field.getType() == int.class && !java.lang.reflect.Modifier.isStatic(field.getModifiers())) {
                fields.add(field);
            }
        }
        return fields.toArray(new Field[0]);
    }

    void readFromParcel(Parcel in) {
        try {
            for (Field field : fields()) {
                field.setInt(this, in.readInt());
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        try {
            for (Field field : fields()) {
                out.writeInt(field.getInt(this));
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        try {
            for (Field field : fields()) {
                sb.append(' ').append(field.getName()).append(": ").append(field.getInt(this));
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        return sb.append('\n').toString();
    }

    @SneakyThrows
    public void writeXml(XmlSerializer xmlSerializer) {
        xmlSerializer.startTag(null, xmlTag());
        try {
            for (Field field : fields()) {
                XmlUtils.writeValueXml(field.getInt(this), field.getName(), xmlSerializer);
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        xmlSerializer.endTag(null, xmlTag());
    }

    /** Reads from just past the start tag to the option's end tag; fields not present keep their values. */
    public void readXml(XmlPullParser xmlPullParser) throws IOException, XmlPullParserException {
        for (int event = xmlPullParser.getEventType(); ; event = xmlPullParser.next()) {
            if (event == XmlPullParser.END_DOCUMENT) {
                throw new XmlPullParserException("Document ended before " + xmlTag() + " end tag");
            } else if (event == XmlPullParser.END_TAG && xmlPullParser.getName().equals(xmlTag())) {
                return;
            } else if (event == XmlPullParser.START_TAG && xmlPullParser.getName().equals("int")) {
                String name = xmlPullParser.getAttributeValue(null, "name");
                try {
                    getClass().getField(name).setInt(this, Integer.parseInt(xmlPullParser.getAttributeValue(null, "value")));
                } catch (NoSuchFieldException | IllegalAccessException e) {
                    throw new XmlPullParserException("Unknown value " + name + " in " + xmlTag());
                }
            }
        }
    }
}
