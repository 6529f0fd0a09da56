package com.garrobex.loggerlib;

/**
 * The one file log that the app and the Serial Device Manager share.
 */
public class LoggerSinglton {
    private static Logger ourInstance;

    public synchronized static Logger getInstance() {
        if(ourInstance == null){
            ourInstance = new Logger();
        }
        return ourInstance;
    }
}
