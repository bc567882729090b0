// Host API stand-in.
package com.atlassian.plugin;

public interface Plugin {
    String getKey();
}
