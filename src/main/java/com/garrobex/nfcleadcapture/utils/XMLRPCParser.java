/*
 * Turns an XML-RPC response string into a flat list of parameters using XmlPullParser, then
 * answers index-based queries on that list. parse walks the pull events once: each param or member
 * start tag appends an XMLParam, the first value tag inside it creates its XMLValue, and type tags
 * set the type; the next text event after such a tag is stored as the scalar value or appended to
 * the array. XMLParams owns the list, XMLParam wraps one XMLValue, and XMLValue keeps the type
 * beside a String or list value.
 */
package com.garrobex.nfcleadcapture.utils;

import android.text.TextUtils;

import com.garrobex.nfcleadcapture.MainActivity;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class XMLRPCParser {

    public static final String TAG_ARRAY = "array";
    private final static String TAG_INTEGER = "integer";
    private final static String TAG_INT = "int";
    private final static String TAG_STRING = "string";
    private final static String TAG_MEMBER = "member";
    private final static String TAG_VALUE = "value";
    private final static String TAG_PARAM = "param";

    /**
     * Filled only by parse; a parser built with the public constructor has no params.
     */
    protected XMLParams m_params = new XMLParams();

    public XMLRPCParser() {
    }

    /**
     * Example: <param><value><string>abc</string></value></param> adds one param, gives it a
     * string value at <value>, keeps that type at <string>, and stores "abc" from the text event.
     * Inside an array, nested <value> tags are skipped because the param's value already exists,
     * so each <string> text goes to addArrayValue. Malformed XML leaves an empty params list,
     * while an I/O error keeps what was parsed so far.
     */
    public static XMLRPCParser parse(String strXML) {
        XMLRPCParser parser = new XMLRPCParser();
        try {
            XmlPullParser xpp = prepareXpp(strXML);
            // Arms the next text event for capture; set by value, string and int start tags,
            // cleared once text is taken, at </string> and at <array>.
            boolean bTagFound = false;

            // getEventType reads the current event and next() advances at the loop end, so each
            // event is handled once.
            while (xpp.getEventType() != XmlPullParser.END_DOCUMENT) {
                switch (xpp.getEventType()) {
                    case XmlPullParser.START_DOCUMENT:
                        break;

                    case XmlPullParser.START_TAG: {
                        String strTagName = xpp.getName();        //get tag name
                        if (strTagName.contentEquals(TAG_PARAM)) {
                            parser.m_params.addParam();
                        }

                        // Only the first <value> of a param creates its value; it defaults to
                        // string, so bare text directly inside <value> is kept as a string, as
                        // XML-RPC allows.
                        if (strTagName.contentEquals(TAG_VALUE)) {
                            if (parser.m_params.getSize() > 0) {
                                XMLParam param = parser.m_params.getLastParam();
                                if (!param.isValueInitialized()) {
                                    param.addValue();
                                    parser.m_params.getLastParam().setType(TAG_STRING);
                                    bTagFound = true;
                                }
                            }
                        }

                        // A struct member becomes its own param in the same flat list, with no
                        // value created yet.
                        if (strTagName.contentEquals(TAG_MEMBER)) {
                            MainActivity.gLogger.putt("found tag MEMBER\n");
                            parser.m_params.addParam();
                        }
                        // Replaces the value with an empty list and disarms capture, so whitespace
                        // between <array> and its first item is not taken.
                        if (strTagName.contentEquals(TAG_ARRAY)) {
                            parser.m_params.getLastParam().setType(TAG_ARRAY);
                            bTagFound = false;
                        }

                        if (strTagName.contentEquals(TAG_STRING)) {
                            MainActivity.gLogger.putt("found tag STRING\n");

                            // A type already set, such as array or the string default from
                            // <value>, is kept, so item tags inside an array do not change it.
                            String strParamType = parser.m_params.getLastParam().getType();
                            if (strParamType == null) {
                                parser.m_params.getLastParam().setType(TAG_STRING);
                            }
                            bTagFound = true;
                        }

                        if (strTagName.contentEquals(TAG_INT)) {
                            MainActivity.gLogger.putt("found tag INT\n");

                            String strParamType = parser.m_params.getLastParam().getType();
                            if (strParamType == null) {
                                parser.m_params.getLastParam().setType(TAG_INT);
                            }
                            bTagFound = true;
                        }

                        String tmp = "";
                        for (int i = 0; i < xpp.getAttributeCount(); i++) {
                            tmp += xpp.getAttributeName(i) + " = " + xpp.getAttributeValue(i) + ", ";
                        }
                        if (!TextUtils.isEmpty(tmp)) {
                        }
                    }
                    break;

                    case XmlPullParser.END_TAG: {
                        String strTagName = xpp.getName();        //get tag name
                        MainActivity.gLogger.putt("end tag found %s\n", strTagName);

                        if (strTagName.contentEquals(TAG_STRING)) {
                            bTagFound = false;
                        }
                    }
                    break;

                    // Array params collect each captured text; other params overwrite, so the last
                    // captured text wins.
                    case XmlPullParser.TEXT:
                        if (bTagFound) {
                            MainActivity.gLogger.putt("get text for last param: %s\n", parser.m_params.getLastParam().getType());

                            if (parser.m_params.getLastParam().getType().equalsIgnoreCase(TAG_ARRAY)) {
                                parser.m_params.getLastParam().addArrayValue(xpp.getText());
                            } else {
                                MainActivity.gLogger.putt("new text: %s\n", xpp.getText());
                                parser.m_params.getLastParam().setValue(xpp.getText());
                            }
                            bTagFound = false;
                        }
                        break;

                    default:
                        break;
                }

                xpp.next();
            }
        } catch (XmlPullParserException e) {
            e.printStackTrace();
            // Discards partly built params so callers see zero params after malformed input.
            parser.m_params = parser.new XMLParams();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return parser;
    }

    private static XmlPullParser prepareXpp(String strXML) throws XmlPullParserException {
        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        // With namespace processing on, getName returns the local name, so prefixed tags still
        // match the TAG_ constants.
        factory.setNamespaceAware(true);
        XmlPullParser xpp = factory.newPullParser();
        xpp.setInput(new StringReader(strXML));
        return xpp;
    }

    public int getParamsNum() {
        return m_params.getSize();
    }

    public Object getParamValue(int iParam) {
        return m_params.getParamValue(iParam);
    }

    public String getParamType(int iParam) {
        return m_params.getParamType(iParam);
    }

    public String getParamArrayValue(int iParam, int iPos) {
        return m_params.getParamArrayValue(iParam, iPos);
    }

    public int getParamArraySize(int iParam) {
        return m_params.getParamArraySize(iParam);
    }

    /**
     * Holds one param's type and value; setType("array") swaps in a new empty list, dropping any
     * earlier value.
     */
    private class XMLValue {
        private Object m_Value;
        private String m_strType;

        protected void setType(String strType) {
            m_strType = strType;
            if (m_strType.equalsIgnoreCase("array")) {
                m_Value = new ArrayList<String>();
            }
        }

        /**
         * Valid only after setType("array"); otherwise the cast or the add fails at runtime.
         */
        protected void addArrayValue(String strValue) {
            ((ArrayList<String>) m_Value).add(strValue);
        }

        protected String getArrayValue(int iPos) {
            return ((ArrayList<String>) m_Value).get(iPos);
        }

        protected int getArraySize() {
            return ((ArrayList<String>) m_Value).size();
        }

        protected void setValue(String strValue) {
            m_Value = new String(strValue);
        }

        public void setValue(Integer iValue) {
            m_Value = iValue.intValue();
        }

        public String getType() {
            return m_strType;
        }

        /**
         * Returns the stored value only when the type is exactly "string" or "integer"; every
         * other type returns null.
         */
        protected Object getValue() {
            if (m_strType.contentEquals(TAG_STRING)) {
                return m_Value;
            } else if (m_strType.contentEquals(TAG_INTEGER)) {
                return m_Value;
            }

            return null;
        }

    }

    /**
     * Wraps a value created by addValue; every method except isValueInitialized dereferences
     * m_value, so addValue must run first.
     */
    private class XMLParam {
        protected XMLValue m_value = null;

        protected XMLParam() {
        }

        protected void addValue() {
            m_value = new XMLValue();
        }

        protected void setType(String strType) {
            m_value.setType(strType);
        }

        protected void setValue(String strValue) {
            m_value.setValue(strValue);
        }

        public void setValue(Integer iValue) {
            m_value.setValue(iValue);
        }

        protected boolean isValueInitialized() {
            return m_value != null;

        }

        protected Object getValue() {
            return m_value.getValue();
        }

        protected String getType() {
            return m_value.getType();
        }

        protected int getArraySize() {
            return m_value.getArraySize();
        }

        protected String getArrayValue(int iPos) {
            return m_value.getArrayValue(iPos);
        }

        protected void addArrayValue(String strValue) {
            m_value.addArrayValue(strValue);
        }


    }

    /**
     * Owns the flat param list; the index getters check only the upper bound, returning null, or
     * -1 for array size, when iParam is too large, while a negative index throws
     * IndexOutOfBoundsException.
     */
    private class XMLParams {
        protected ArrayList<XMLParam> m_params = new ArrayList<XMLParam>();

        protected XMLParams() {
        }

        protected void addParam() {
            m_params.add(new XMLParam());
        }

        /**
         * Throws IndexOutOfBoundsException on an empty list, which parse avoids for <value> by
         * checking getSize first.
         */
        protected XMLParam getLastParam() {
            return m_params.get(m_params.size() - 1);
        }

        protected int getSize() {
            return m_params.size();
        }

        protected String getParamType(int iParam) {
            return (iParam < m_params.size()) ? m_params.get(iParam).getType() : null;
        }

        protected Object getParamValue(int iParam) {
            return (iParam < m_params.size()) ? m_params.get(iParam).getValue() : null;
        }

        protected int getParamArraySize(int iParam) {
            return (iParam < m_params.size()) ? m_params.get(iParam).getArraySize() : -1;
        }

        protected String getParamArrayValue(int iParam, int iPos) {
            return (iParam < m_params.size()) ? m_params.get(iParam).getArrayValue(iPos) : null;
        }
    }
}
