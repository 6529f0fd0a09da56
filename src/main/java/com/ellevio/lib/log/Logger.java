package com.ellevio.lib.log;

/**
 * The library's log under the name some of its classes use: see Log.
 */
public class Logger extends Log {
}
