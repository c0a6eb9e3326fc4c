package com.bravovex.camerserver.debug_tools.handler;

import java.util.logging.Logger;

/**
 * Error logging for the debug tools' netty handlers (plain java.util.logging, no Android).
 */
public class CosLogger {

    private static final Logger LOGGER = Logger.getLogger("CosLogger");

    public static void error(String msg) {
        LOGGER.severe(msg);
    }
}
