/*
 * Keeps the device's hardware option settings (barcode imager, RFID module, GPS, NFC and sleep
 * mode) in one lazily created instance, and stores them in an XML file named dev_option.config.
 * getInstance builds the instance with every setting at None and calls load at once. load reads
 * each item element whose type attribute names a setting and turns its integer text into an enum
 * value through the matching fromCode. save writes all five settings back under a configuration
 * root, creating the folder and file first if needed. Both methods get the same path from
 * getOptionDirectory, which depends on the detected device model.
 */
package com.ellevio.lib.system.device;

import android.annotation.SuppressLint;
import android.os.Environment;
import android.util.Xml;

import com.ellevio.lib.log.Log2;
import com.ellevio.lib.system.codes.DeviceModel;
import com.ellevio.lib.system.codes.EnableState;
import com.ellevio.lib.system.codes.ImagerModel;
import com.ellevio.lib.system.codes.RfidModule;
import com.ellevio.lib.system.codes.SleepMode;
import com.ellevio.lib.system.codes.ToggleState;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xmlpull.v1.XmlSerializer;

@SuppressLint("WorldWriteableFiles")
public class DeviceOptions {

    private static final String TAG = DeviceOptions.class.getSimpleName();


    /**
     * Stays null until the first getInstance call creates and loads the object.
     */
    private static DeviceOptions instance = null;

    /**
     * Each setting holds None until load finds a matching item. Only the RFID module has public
     * accessors here.
     */
    private ImagerModel barcodeType;
    private RfidModule uhfType;
    private EnableState gpsType;
    private ToggleState nfcType;
    private SleepMode sleepType;

    /**
     * Private so that objects come only from getInstance.
     */
    private DeviceOptions() {

        barcodeType = ImagerModel.None;
        uhfType = RfidModule.None;
        gpsType = EnableState.None;
        nfcType = ToggleState.None;
        sleepType = SleepMode.None;
    }

    public RfidModule getUhfType() {
        return uhfType;
    }

    public void setUhfType(RfidModule uhfType) {
        this.uhfType = uhfType;
    }

    /**
     * If the file is missing, the current values stay as they are. Each item is handled on its
     * own, so a bad value is logged and leaves that setting unchanged while later items are still
     * read. Items with an unknown type are skipped. If a type appears more than once, the last
     * item that parses wins.
     */
    public void load() {

        Log2.info(TAG, "+++ INFO. load()");
        String optionDirectory = getOptionDirectory();
        String optionFile = String.format(Locale.US, "%s/%s", optionDirectory, "dev_option.config");
        File file = new File(optionFile);

        if (!file.exists()) {
            Log2.error(TAG, "ERROR. load() - Failed to not exist file [%s]", optionFile);
            return;
        }

        FileInputStream fis;
        try {
            fis = new FileInputStream(file);
        } catch (Exception e) {
            Log2.exception(TAG, e, "ERROR. load() - Failed to open input device option stream [%s]", optionFile);
            // Only a failed open resets every setting to None. A missing file or a parse failure
            // keeps the values already held.
            barcodeType = ImagerModel.None;
            uhfType = RfidModule.None;
            gpsType = EnableState.None;
            nfcType = ToggleState.None;
            sleepType = SleepMode.None;
            return;
        }

        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            // Refuse DOCTYPE declarations where the parser supports it
            try {
                dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            } catch (ParserConfigurationException ignored) {
            }
            DocumentBuilder db = dbf.newDocumentBuilder();
            Document doc = db.parse(fis);

            // getElementsByTagName searches all descendants of the root, not only its direct
            // children, so nested item elements are read too.
            NodeList list = doc.getDocumentElement().getElementsByTagName("item");
            for (int i = 0; i < list.getLength(); i++) {
                Node node = list.item(i);

                // If an item has no type attribute, getNamedItem returns null and getNodeValue
                // throws. The outer catch then ends the whole load and skips the remaining items.
                String type = node.getAttributes().getNamedItem("type").getNodeValue();
                if (type.equals("barcode")) {

                    try {
                        // The element's first child must be text holding a decimal integer. For
                        // example, <item type="barcode">2</item> passes 2 to ImagerModel.fromCode.
                        // An empty element or non-numeric text throws and is caught just below.
                        barcodeType = ImagerModel.fromCode(Integer.parseInt(node.getFirstChild().getNodeValue()));
                        Log2.debug(TAG, "DEBUG. load() - Barcode Module : %s", barcodeType);
                    } catch (Exception e) {
                        Log2.exception(TAG, e, "ERROR. load() - Failed to read barcode device type");
                    }

                } else if (type.equals("rfid")) {

                    try {
                        uhfType = RfidModule.fromCode(Integer.parseInt(node.getFirstChild().getNodeValue()));
                        Log2.debug(TAG, "DEBUG. load() - UHF Module : %s", uhfType);
                    } catch (Exception e) {
                        Log2.exception(TAG, e, "ERROR. load() - Failed to read RFID device type");
                    }

                } else if (type.equals("gps")) {

                    try {
                        gpsType = EnableState.fromCode(Integer.parseInt(node.getFirstChild().getNodeValue()));
                        Log2.debug(TAG, "DEBUG. load() - GPS : %s", gpsType);
                    } catch (Exception e) {
                        Log2.exception(TAG, e, "ERROR. load() - Failed to read GPS device type");
                    }

                } else if (type.equals("nfc")) {

                    try {
                        nfcType = ToggleState.fromCode(Integer.parseInt(node.getFirstChild().getNodeValue()));
                        Log2.debug(TAG, "DEBUG. load() - NFC : %s", nfcType);
                    } catch (Exception e) {
                        Log2.error(TAG, "ERROR. load() - Failed to read NFC device type");
                    }

                } else if (type.equals("sleep")) {

                    try {
                        sleepType = SleepMode.fromCode(Integer.parseInt(node.getFirstChild().getNodeValue()));
                        Log2.debug(TAG, "DEBUG. load() - Sleep Mode : %s", sleepType);
                    } catch (Exception e) {
                        Log2.exception(TAG, e, "ERROR. load() - Failed to read sleep type");
                    }

                }
            }
        } catch (Exception e) {
            Log2.exception(TAG, e, "ERROR. load() - Failed to read device option");
            try {
                fis.close();
            } catch (IOException ignored) {
            }
            return;
        }

        try {
            fis.close();
        } catch (Exception e) {
            Log2.exception(TAG, e, "ERROR. load() - Failed to close input device option stream [%s]", optionFile);
            return;
        }

        Log2.info(TAG, "--- INFO. load()");
    }

    /**
     * Writes all five settings every time, in the order barcode, rfid, gps, nfc, sleep, using the
     * same type strings that load matches.
     */
    public void save() {

        Log2.info(TAG, "+++ INFO. save()");

        String optionDirectory = getOptionDirectory();
        String optionFile = String.format(Locale.US, "%s/%s", optionDirectory, "dev_option.config");
        File folder = new File(optionDirectory);
        if (!folder.exists()) {
            // mkdirs also creates any missing parent folders. If it fails, the save is abandoned
            // before any file is touched.
            if (!folder.mkdirs()) {
                Log2.error(TAG, "ERROR. save() - Failed to create device option folder [%s]", optionDirectory);
                return;
            }

            // Open up the new folder's permissions for other processes
            try {
                // Runs only when the folder was just created, so an existing folder keeps its
                // permissions. A failed chmod is logged and the save goes on.
                runAsRoot("chmod 777 " + optionDirectory);
            } catch (Exception e) {
                Log2.exception(TAG, e, "ERROR. save() - Failed to change permission option folder [%s]", optionDirectory);
            }
        }

        File file = new File(optionFile);
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                Log2.exception(TAG, e, "ERROR. save() - Failed to create device option file [%s]", optionFile);
                return;
            }

            try {
                // Like the folder, the file has its permissions changed only right after it is
                // created.
                runAsRoot("chmod 777 " + optionFile);
            } catch (Exception e) {
                Log2.exception(TAG, e, "ERROR. save() - Failed to change permission device option file [%s]", optionFile);
            }
        }

        FileOutputStream fos;
        try {
            // Opening without append truncates the file, so the old content is replaced rather
            // than added to.
            fos = new FileOutputStream(file);
        } catch (Exception e) {
            Log2.exception(TAG, e, "ERROR. save() - Failed to open output device option stream [%s]", optionFile);
            return;
        }

        try {
            XmlSerializer serializer = Xml.newSerializer();
            serializer.setOutput(fos, "UTF-8");
            // Declares UTF-8 encoding and standalone=true. Indentation is turned on after the
            // declaration, so it affects only the elements that follow.
            serializer.startDocument(null, true);
            serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
            serializer.startTag(null, "configuration");

            // Each item is wrapped in its own try, so an exception on one setting is logged and
            // the next item is still attempted.
            try {
                serializer.startTag(null, "item");
                serializer.attribute(null, "type", "barcode");
                // The code is written as decimal text, which load reads back with Integer.parseInt
                // and fromCode.
                serializer.text("" + barcodeType.getCode());
                serializer.endTag(null, "item");
                Log2.debug(TAG, "DEBUG. save() - Barcode Module : %s", barcodeType);
            } catch (Exception e) {
                Log2.exception(TAG, e, "ERROR. save() - Failed to write barcode device type");
            }

            try {
                serializer.startTag(null, "item");
                serializer.attribute(null, "type", "rfid");
                serializer.text("" + uhfType.getCode());
                serializer.endTag(null, "item");
                Log2.debug(TAG, "DEBUG. save() - UHF Module : %s", uhfType);
            } catch (Exception e) {
                Log2.exception(TAG, e, "ERROR. save() - Failed to write rfid device type");
            }

            try {
                serializer.startTag(null, "item");
                serializer.attribute(null, "type", "gps");
                serializer.text("" + gpsType.getCode());
                serializer.endTag(null, "item");
                Log2.debug(TAG, "DEBUG. save() - GPS : %s", gpsType);
            } catch (Exception e) {
                Log2.exception(TAG, e, "ERROR. save() - Failed to write gps device type");
            }

            try {
                serializer.startTag(null, "item");
                serializer.attribute(null, "type", "nfc");
                serializer.text("" + nfcType.getCode());
                serializer.endTag(null, "item");
                Log2.debug(TAG, "DEBUG. save() - NFC : %s", nfcType);
            } catch (Exception e) {
                Log2.exception(TAG, e, "ERROR. save() - Failed to write nfc device type");
            }

            try {
                serializer.startTag(null, "item");
                serializer.attribute(null, "type", "sleep");
                serializer.text("" + sleepType.getCode());
                serializer.endTag(null, "item");
                Log2.debug(TAG, "DEBUG. save() - Sleep Mode : %s", sleepType);
            } catch (Exception e) {
                Log2.exception(TAG, e, "ERROR. save() - Failed to write sleep device type");
            }

            serializer.endTag(null, "configuration");
            serializer.endDocument();
            serializer.flush();
        } catch (Exception e) {
            Log2.exception(TAG, e, "ERROR. save() - Failed to write device option");
            return;
        }

        try {
            fos.flush();
            fos.close();
        } catch (Exception e) {
            Log2.exception(TAG, e, "ERROR. save() - Failed to close output device option stream [%s]", optionFile);
        }

        Log2.info(TAG, "--- INFO. save()");
    }

    /**
     * Starts su and writes the command followed by exit to its input, then closes that input so
     * the shell sees end of input. It then blocks until su finishes. destroy in finally releases
     * the process even if writing or waiting throws. The exit status is never read, so only
     * exceptions from starting, writing or waiting reach the caller.
     */
    private static void runAsRoot(String command) throws IOException, InterruptedException {
        Process su = Runtime.getRuntime().exec("su");
        try {
            OutputStream os = su.getOutputStream();
            os.write((command + "\nexit\n").getBytes("UTF-8"));
            os.flush();
            os.close();
            su.waitFor();
        } finally {
            su.destroy();
        }
    }

    /**
     * The first call constructs the object and loads the file. Later calls return the same object
     * without reloading, so later changes to the file need an explicit load.
     */
    public static DeviceOptions getInstance() {
        if (instance == null) {
            instance = new DeviceOptions();
            instance.load();
        }

        return instance;
    }

    @Override
    public String toString() {
        // Lists the values in the same order as the fields: barcode, RFID, GPS, NFC, sleep.
        return String.format(Locale.US, "%s, %s, %s, %s, %s", barcodeType, uhfType, gpsType, nfcType, sleepType);
    }

    /**
     * AT911 and its two HILTI variants use the data directory plus device. Every other model,
     * including Unknown through default, uses external storage plus device. For example, on an
     * AT511 the file resolves to <external storage>/device/dev_option.config.
     */
    private String getOptionDirectory() {

        String optionDirectory = null;

        // The model is detected once and then served from the detector's cache, so repeated load
        // and save calls do not re-read Build properties.
        DeviceModel deviceType = DeviceTypeDetector.detect();
        Log2.debug(TAG, "GetUserDataPass, deviceType: %s", deviceType);

        switch (deviceType) {
            case AT911:
            case AT911_HILTI_US:
            case AT911_HILTI_EU: {
                optionDirectory = String.format(Locale.US, "%s/%s",
                        Environment.getDataDirectory(),
                        "device");
                break;
            }
            case AT911N:
            case AT511:
            case AT311:
            case AT312:
            case XCRF1003:
            case AT911N_HILTI_US:
            case AT911N_HILTI_EU:
            case AT870A:
            default: {

                optionDirectory = String.format(Locale.US, "%s/%s",
                        Environment.getExternalStorageDirectory(),
                        "device");
                break;
            }
        }

        return optionDirectory;
    }
}
