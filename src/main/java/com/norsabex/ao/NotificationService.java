/*
 * Reads and saves announcer notifications through ActiveObjects and keeps each notification's
 * TargetProject rows in step with its comma-separated project keys.
 */
package com.norsabex.ao;

import com.atlassian.activeobjects.external.ActiveObjects;

import java.util.Arrays;
import java.util.List;

import net.java.ao.DBParam;
import net.java.ao.Query;
import org.apache.commons.lang3.StringUtils;

public class NotificationService {
    private final ActiveObjects activeObjects;

    public NotificationService(ActiveObjects activeObjects) {
        this.activeObjects = activeObjects;
    }

    public List<Notification> getAllNotifications() {
        // A select with no condition returns every row, and the array is wrapped as a fixed-size
        // list.
        return Arrays.asList(activeObjects.find(Notification.class, Query.select()));
    }

    public void saveNotification(Notification notification) {
        notification.save();
    }

    // Makes the notification's TargetProject entities match its targetProjects
    public void updateTargetProjectEntities(Notification notification) {
        // Deleting first makes the call repeatable, so a second run leaves the same rows with no
        // duplicates, and a null key list leaves none.
        activeObjects.delete(activeObjects.find(TargetProject.class,
                Query.select().where("NOTIFICATION_ID = ?", notification.getID())));
        if (notification.getTargetProjects() == null) {
            return;
        }
        for (String projectKey : notification.getTargetProjects().split(",")) {
            // "ABC, , XYZ" splits into "ABC", " " and " XYZ"; the blank piece is skipped and "
            // XYZ" is trimmed, which gives rows ABC and XYZ.
            if (StringUtils.isNotBlank(projectKey)) {
                activeObjects.create(TargetProject.class, new DBParam("NOTIFICATION_ID", notification.getID()),
                        new DBParam("PROJECT_KEY", projectKey.trim()));
            }
        }
    }
}
