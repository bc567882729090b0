// Host API stand-in.
package com.atlassian.activeobjects.external;

public interface ActiveObjectsUpgradeTask {
}
