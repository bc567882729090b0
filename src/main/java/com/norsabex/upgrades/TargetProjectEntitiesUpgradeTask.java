/*
 * Runs a SAL plugin upgrade that moves each stored notification's target project data into
 * separate entities through NotificationService. doUpgrade loads every notification and hands each
 * one to updateTargetProjectEntities. It then returns no messages. The plugin key the task is tied
 * to is built from a value in a bundled properties file.
 */
package com.norsabex.upgrades;

import com.atlassian.activeobjects.external.ActiveObjectsUpgradeTask;
import com.atlassian.sal.api.message.Message;
import com.atlassian.sal.api.upgrade.PluginUpgradeTask;
import com.norsabex.ao.Notification;
import com.norsabex.ao.NotificationService;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TargetProjectEntitiesUpgradeTask implements PluginUpgradeTask {
    private static final Logger log = LoggerFactory.getLogger(ActiveObjectsUpgradeTask.class);
    private final NotificationService notificationService;

    public TargetProjectEntitiesUpgradeTask(NotificationService notificationService) {
        this.notificationService = notificationService;
    }

    @Override
    public int getBuildNumber() {
        // SAL compares this build number with the one recorded for the plugin key to decide
        // whether doUpgrade runs.
        return 7;
    }

    @Override
    public String getShortDescription() {
        return "Created separate entity for target project in notifications dataset";
    }

    @Override
    public Collection<Message> doUpgrade() throws Exception {
        log.info("Upgrading notifications dataset...");
        List<Notification> notifications = notificationService.getAllNotifications();
        for (Notification notification : notifications) {
            // There is no per-item error handling, so an exception here stops the loop and
            // propagates out of doUpgrade.
            notificationService.updateTargetProjectEntities(notification);
        }
        log.info("Migration of notifications dataset completed...");
        // An empty collection means the upgrade reports no messages.
        return Collections.emptySet();
    }

    // The product-specific part of the plugin key comes from the bundled properties file
    @Override
    public String getPluginKey() {
        // The file is read again on every call. For example, norsabex-app-key=jira gives
        // com.norsabex.atl-announcer-jira, one of the keys AnnouncerListener checks.
        InputStream inputStream = getClass().getClassLoader().getResourceAsStream("announcer-project.properties");
        Properties properties = new Properties();
        // Try-with-resources on the existing variable closes the stream once load returns; an
        // IOException is only printed.
        try (inputStream) {
            properties.load(inputStream);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return "com.norsabex.atl-announcer-" + properties.getProperty("norsabex-app-key");
    }
}
