package com.fenvolia.common;

/**
 * The parts of the app's log.
 */
public enum LogKeys {
    SETTINGS
}
