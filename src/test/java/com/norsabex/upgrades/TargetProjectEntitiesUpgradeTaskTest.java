/*
 * Checks that the upgrade task turns each notification's comma-separated TARGET_PROJECTS value
 * into TargetProject rows, and that a second run changes nothing.
 */
package com.norsabex.upgrades;

import static org.junit.Assert.assertEquals;

import com.norsabex.ao.Notification;
import com.norsabex.ao.TargetProject;

import host.AnnouncerHost;

import java.util.Arrays;
import java.util.stream.Collectors;

import net.java.ao.DBParam;
import net.java.ao.Query;
import org.junit.Test;

public class TargetProjectEntitiesUpgradeTaskTest {
    @Test
    public void doUpgradeMovesTargetProjectsIntoEntitiesOnce() throws Exception {
        AnnouncerHost host = new AnnouncerHost("jdbc:hsqldb:mem:upgrade");
        // The rows get IDs 1, 2 and 3 in creation order: "ABC, XYZ" yields two rows for 1, "ABC"
        // one row for 2 and null none for 3.
        for (String targetProjects : Arrays.asList("ABC, XYZ", "ABC", null)) {
            host.activeObjects.create(Notification.class, new DBParam("TARGET_PROJECTS", targetProjects));
        }
        // The second pass must find the same three rows, which shows no duplicates are added.
        for (int run = 0; run < 2; run++) {
            host.upgradeTask.doUpgrade();
            assertEquals(Arrays.asList("1 ABC", "1 XYZ", "2 ABC"),
                    Arrays.stream(host.activeObjects.find(TargetProject.class, Query.select()))
                            .map(row -> row.getNotification().getID() + " " + row.getProjectKey()).sorted()
                            .collect(Collectors.toList()));
        }
        assertEquals("com.norsabex.atl-announcer-jira", host.upgradeTask.getPluginKey());
    }
}
