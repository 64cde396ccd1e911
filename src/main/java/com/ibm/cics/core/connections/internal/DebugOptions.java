package com.ibm.cics.core.connections.internal;

import org.eclipse.core.runtime.Platform;

/**
 * Centralise management of the debug options for this plugin.
 * 
 */
public class DebugOptions { 

    /**
     * Static initialisers run in declaration order, but the option keys below are compile-time
     * constants and are inlined, so these flags already see them. Making a key non-constant would
     * hand null to getDebugOption.
     */
    static final String COPYRIGHT = "Licensed Materials - Property of IBM " + //$NON-NLS-1$ 
            "5655EX1 " + //$NON-NLS-1$ 
            "(c) Copyright IBM Corp. 2011, 2017 " + //$NON-NLS-1$
            "All Rights Reserved. US Government Users Restricted Rights - " + //$NON-NLS-1$ 
            "Use, duplication or disclosure restricted by GSA ADP Schedule " + //$NON-NLS-1$ 
            "Contract with IBM Corp."; //$NON-NLS-1$

    /** 
     * Logging/tracing in the connection management framework.
     */ 
    public static boolean DEBUG_CONNECTION = getBooleanOption(DebugOptions.OPTION_DEBUG_CONNECTION, false);

    /**
     * Tracing for the connection preferences.
     */
    public static boolean DEBUG_PREFERENCES = getBooleanOption(DebugOptions.OPTION_DEBUG_PREFERENCES, false);

    private static final String PLUGIN_ID = "com.ibm.cics.core.connections"; //$NON-NLS-1$
    private static final String OPTION_DEBUG_CONNECTION = PLUGIN_ID + "/connection"; //$NON-NLS-1$
    private static final String OPTION_DEBUG_PREFERENCES = PLUGIN_ID + "/preferences"; //$NON-NLS-1$ 

    /**
     * Only a value equal to "true", ignoring case, gives true. Any other present value, such as
     * "yes", gives false rather than the default.
     */
    private static boolean getBooleanOption(String option, boolean defaultValue) {
        String optionValue = Platform.getDebugOption(option);
        if (optionValue != null) {
            return optionValue.equalsIgnoreCase("true");  //$NON-NLS-1$
        } else {
            return defaultValue;
        }
    }

}
