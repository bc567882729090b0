// Host API stand-in.
package com.atlassian.upm.api.license.event;

public class PluginLicenseAddedEvent {
}
