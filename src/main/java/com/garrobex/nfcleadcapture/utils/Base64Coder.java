package com.garrobex.nfcleadcapture.utils;

/**
 * The app's Base64 for the CIH request headers: the scanners' Base64Coder.
 */
public class Base64Coder extends com.garrobex.scanners.utils.Base64Coder {
}
