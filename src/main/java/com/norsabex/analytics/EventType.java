/*
 * Kinds of analytics event; each constant's name is sent unchanged.
 */
package com.norsabex.analytics;

public enum EventType {
    INSTALL, UNINSTALL, LICENSE_ADDED, LICENSE_UPDATED
}
