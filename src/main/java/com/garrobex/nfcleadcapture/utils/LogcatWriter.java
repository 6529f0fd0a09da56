package com.garrobex.nfcleadcapture.utils;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

/**
 * Copies the current logcat buffer to a file under /sdcard.
 */
public class LogcatWriter
{
    /**
     * Write logcat to specified file
     * @param strLogname - file name in /sdcard
     */
    public static void doWriteLogcat(String strLogname)
    {
        try {
            Process process = Runtime.getRuntime().exec("logcat -d -v time");
            // The writer, the file and the reader are closed in that order, then the process ends.
            try (BufferedReader bufferedReader = new BufferedReader(
                    new InputStreamReader(process.getInputStream()));
                 FileOutputStream file = new FileOutputStream("/sdcard/" + strLogname, false);
                 OutputStreamWriter fileStream = new OutputStreamWriter(file)) {

            String line = "";
            while ((line = bufferedReader.readLine()) != null) {
                fileStream.write(line);
                fileStream.append("\r\n");
            }
            } finally {
                process.destroy();
            }

        } catch (IOException e) {        }
    }
}
