/*
 * Static shortcuts to one java.util.logging logger named for the client package: warn logs at
 * WARNING, error at SEVERE with the throwable.
 */
package com.zentafen.psf.client;

import java.util.logging.Level;
import java.util.logging.Logger;

public class LoggerHelper {

    static final Logger LOGGER = Logger.getLogger("com.zentafen.psf.client");

    public static void warn(String message) {
        LOGGER.warning(message);
    }

    public static void error(String message, Throwable e) {
        LOGGER.log(Level.SEVERE, message, e);
    }
}
