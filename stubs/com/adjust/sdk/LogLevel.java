// Stand-in for the Adjust SDK (com.adjust.sdk): log levels.
package com.adjust.sdk;

public enum LogLevel {
    /**
     * Only three of the Adjust SDK's levels are defined here.
     */
    VERBOSE, ERROR, ASSERT
}
