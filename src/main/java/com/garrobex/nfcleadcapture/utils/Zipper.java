package com.garrobex.nfcleadcapture.utils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class Zipper {

    /**
     * Writes a new zip at strZip, replacing any existing file, with one entry per existing input.
     * Missing inputs are skipped. Returns true only if the whole archive was written.
     */
    public static boolean addToZip(String[] strFilenames, String strZip) {
        boolean bRes = false;
        try {
            FileOutputStream dest = new FileOutputStream(strZip);
            dest.getChannel().position(0);
            ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(dest));
            byte data[] = new byte[1024];

            int count;
            for (String strFilename : strFilenames) {
                File file = new File(strFilename);
                if (file.exists()) {
                    FileInputStream fi = new FileInputStream(strFilename);
                    BufferedInputStream origin = new BufferedInputStream(fi, 1024);
                    // Entries are named by the part after the last '/', so "/a/b/log.txt" becomes
                    // "log.txt". Two inputs with the same name make putNextEntry throw, and false
                    // is returned.
                    ZipEntry entry = new ZipEntry(strFilename.substring(strFilename.lastIndexOf("/") + 1));
                    out.putNextEntry(entry);

                    while ((count = origin.read(data, 0, 1024)) != -1) {
                        out.write(data, 0, count);
                    }
                    origin.close();
                    fi.close();
                }
            }

            out.close();
            bRes = true;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return bRes;
    }

}
