package com.garrobex.genuine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.garrobex.loggerlib.Logger;

import org.junit.Test;

/** The registration and genuine-device checks as SdmHandler calls them; no key is set. */
public class GenuineCheckerTest {
    final GenuineChecker checker = new GenuineChecker(new Logger());

    @Test
    public void madeUpRegistrationKeyIsRejected() {
        assertEquals(0, checker.verify("0011223344556677", "1A2B-3C4D-5E6F-7A8B"));
        assertEquals(0, checker.verify("0011223344556677", "too short"));
    }

    @Test
    public void unknownDeviceNameIsRefusedAndAnUnsignedScanfobNameToo() {
        assertFalse(checker.checkLicense("00:11:22:33:44:55", "Gadget-1234", 0, ""));
        assertFalse(checker.checkLicense("00:11:22:33:44:55", "RS4-00112233.0011.ABCDEF", 0, ""));
        // licence type 4 and models the code lets through by name
        assertTrue(checker.checkLicense("00:11:22:33:44:55", "Gadget-1234", 4, ""));
        assertTrue(checker.checkLicense("00:11:22:33:44:55", "BlueSnap-1234", 0, ""));
    }
}
