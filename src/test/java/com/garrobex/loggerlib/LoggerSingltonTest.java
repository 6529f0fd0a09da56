/*
 * Checks that LoggerSinglton returns the same shared Logger every time. Once that logger is opened
 * on a file, it writes an opening line and then each putt call as a timestamped, printf-formatted
 * line.
 */
package com.garrobex.loggerlib;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LoggerSingltonTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void sharedLogWritesFormattedLinesToItsFile() throws Exception {
        File file = new File(folder.getRoot(), "log.txt");
        Logger log = LoggerSinglton.getInstance();
        assertSame(log, LoggerSinglton.getInstance());
        assertTrue(log.open(file.getPath(), false));
        log.putt("Scan from %s: %d bytes\n", "00:11:22", 12);
        log.close();

        String text = new String(Files.readAllBytes(file.toPath()), "UTF-8");
        assertTrue(text, text.contains("Log opened."));
        // The formatted text must be the file's last line, preceded by a date, a time, and a
        // number in brackets.
        assertTrue(text, text.matches("(?s).*\\d{4}-\\d\\d-\\d\\d [0-9:.]+ \\[\\d+\\]: Scan from 00:11:22: 12 bytes\n"));
    }
}
