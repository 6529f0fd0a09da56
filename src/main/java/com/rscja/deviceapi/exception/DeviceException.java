/*
 * Checked exception type with no added fields; only the implicit no-argument constructor exists,
 * so no message or cause can be passed in.
 */
package com.rscja.deviceapi.exception;

public class DeviceException  extends Exception {}
