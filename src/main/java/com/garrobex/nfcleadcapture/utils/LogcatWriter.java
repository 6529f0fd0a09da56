package com.garrobex.nfcleadcapture.utils;

import java.io.BufferedReader;
import java.io.Closeable;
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
            BufferedReader bufferedReader = null;
            FileOutputStream file = null;
            OutputStreamWriter fileStream = null;
            try {
            bufferedReader = new BufferedReader(
                    new InputStreamReader(process.getInputStream()));

            file = new FileOutputStream("/sdcard/" + strLogname, false);
            fileStream = new OutputStreamWriter(file);

            String line = "";
            while ((line = bufferedReader.readLine()) != null) {
                fileStream.write(line);
                fileStream.append("\r\n");
            }
            fileStream.close();
            file.close();
            bufferedReader.close();
            } finally {
                closeQuietly(fileStream);
                closeQuietly(file);
                closeQuietly(bufferedReader);
                process.destroy();
            }

        } catch (IOException e) {        }
    }

    private static void closeQuietly(Closeable closeable)
    {
        if (closeable == null) return;
        try {
            closeable.close();
        } catch (IOException ignored) {
        }
    }
}
