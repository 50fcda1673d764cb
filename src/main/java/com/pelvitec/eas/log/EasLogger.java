/*
 * A process-wide registry that maps names to Logger instances in a static map. Registering a name
 * that is already present replaces the earlier instance. The default logger is just the entry
 * stored under a reserved key.
 */
package com.pelvitec.eas.log;

import java.util.HashMap;
import java.util.Map;

public class EasLogger {
    
    public static final String AS_XML_LOGGER = "_AS-XML_";
    private static final String DEFAULT_LOGGER = "_DEFAULT_";
    private static Map<String, Logger> LOGGERS = new HashMap<String, Logger>();
    
    public static void addLogger(String loggerName, Logger instance) {
        LOGGERS.put(loggerName, instance);
    }
    
    public static Logger getDefaultLogger() {
        return getLogger(DEFAULT_LOGGER);
    }
    
    public static void setDefaultLogger(Logger logger) {
        addLogger(DEFAULT_LOGGER, logger);
    }
        
    /**
     * Returns null for a name that was never registered, including the default name before
     * setDefaultLogger runs.
     */
    public static Logger getLogger(String loggerName) {
        return LOGGERS.get(loggerName);
    }
}
