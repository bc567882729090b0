/*
 * Sends usage analytics for the announcer plugin and tidies stored notifications when the plugin
 * is enabled. When one of the three announcer plugin keys is enabled, it reads every notification
 * from NotificationService, fills unset boolean flags, and posts an INSTALL event with counts by
 * state and type. License add and update events post their own event types, and bean destruction
 * posts UNINSTALL. The bean joins the license event registry in its constructor, joins the event
 * publisher in afterPropertiesSet, and leaves both in destroy.
 */
package com.norsabex.listeners;

import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.event.events.PluginEnabledEvent;
import com.atlassian.upm.api.license.PluginLicenseEventRegistry;
import com.atlassian.upm.api.license.event.PluginLicenseAddedEvent;
import com.atlassian.upm.api.license.event.PluginLicenseUpdatedEvent;
import com.norsabex.analytics.AnnouncerAnalytics;
import com.norsabex.analytics.EventType;
import com.norsabex.ao.Notification;
import com.norsabex.ao.NotificationService;

import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.BooleanUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;

public class AnnouncerListener implements InitializingBean, DisposableBean {
    private final EventPublisher eventPublisher;
    private final AnnouncerAnalytics announcerAnalytics;
    private final PluginLicenseEventRegistry pluginLicenseEventRegistry;
    private static final Logger logger = LoggerFactory.getLogger(AnnouncerListener.class);
    private final NotificationService notificationService;

    public AnnouncerListener(EventPublisher eventPublisher, AnnouncerAnalytics announcerAnalytics,
                             PluginLicenseEventRegistry pluginLicenseEventRegistry,
                             NotificationService notificationService) {
        this.eventPublisher = eventPublisher;
        this.announcerAnalytics = announcerAnalytics;
        this.notificationService = notificationService;
        this.pluginLicenseEventRegistry = pluginLicenseEventRegistry;
        // License events can reach this listener from construction on, while plugin events only
        // start once afterPropertiesSet registers with the publisher.
        this.pluginLicenseEventRegistry.register(this);
    }

    @EventListener
    public void onPluginEnabled(PluginEnabledEvent event) {
        Plugin plugin = event.getPlugin();
        // PluginEnabledEvent fires for every plugin, so only these three keys lead to any work.
        if ("com.norsabex.atl-announcer-confluence".equals(plugin.getKey())
                || "com.norsabex.atl-announcer-jira".equals(plugin.getKey())
                || "com.norsabex.atl-announcer-stash".equals(plugin.getKey())) {
            // The map starts with every count at zero, so an empty store still posts all eight
            // keys.
            Map<String, Object> eventDataMap = initializeEventDataMap();
            List<Notification> allNotifications = notificationService.getAllNotifications();
            if (CollectionUtils.isNotEmpty(allNotifications)) {
                // Null flags are filled before counting, so a notification whose dateRestrict was
                // null is saved as false and is left out of dateRestrictedNotificationsCount.
                runUpgradeTasks(allNotifications);
                eventDataMap.put("allNotificationsCount", allNotifications.size());
                // A null active flag matches neither filter: notifications with active true, false
                // and null give all 3, active 1 and inactive 1.
                eventDataMap.put("activeNotificationsCount", allNotifications.stream().filter(notification -> BooleanUtils.isTrue(notification.getActive())).count());
                eventDataMap.put("inActiveNotificationsCount", allNotifications.stream().filter(notification -> BooleanUtils.isFalse(notification.getActive())).count());
                eventDataMap.put("dateRestrictedNotificationsCount", allNotifications.stream().filter(notification -> BooleanUtils.isTrue(notification.getDateRestrict())).count());
                // Type matching ignores case, "intercept" is reported under the fullpage key, and
                // any other type shows up only in the total.
                eventDataMap.put("bannerTypeNotificationsCount", allNotifications.stream().filter(notification -> "banner".equalsIgnoreCase(notification.getType())).count());
                eventDataMap.put("fullpageTypeNotificationsCount", allNotifications.stream().filter(notification -> "intercept".equalsIgnoreCase(notification.getType())).count());
                eventDataMap.put("flagTypeNotificationsCount", allNotifications.stream().filter(notification -> "flag".equalsIgnoreCase(notification.getType())).count());
                eventDataMap.put("dialogTypeNotificationsCount", allNotifications.stream().filter(notification -> "dialog".equalsIgnoreCase(notification.getType())).count());
            }
            // INSTALL is posted even when no notification exists, and unlike the license handlers,
            // an exception from posting is not caught here.
            announcerAnalytics.postEventInfo(EventType.INSTALL, eventDataMap);
        }
    }

    // Fills unset boolean flags with false and saves only the notifications that changed
    private void runUpgradeTasks(List<Notification> notifications) {
        for (Notification notification : notifications) {
            boolean shouldPersist = false;
            if (notification.getDateRestrict() == null) {
                notification.setDateRestrict(false);
                shouldPersist = true;
            }

            if (notification.getTempActive() == null) {
                notification.setTempActive(false);
                shouldPersist = true;
            }

            if (notification.getRecurringWeeklyType() == null) {
                notification.setRecurringWeeklyType(false);
                shouldPersist = true;
            }

            if (shouldPersist) {
                notificationService.saveNotification(notification);
            }
        }
    }

    private Map<String, Object> initializeEventDataMap() {
        Map<String, Object> eventDataMap = new WeakHashMap<>();
        eventDataMap.put("allNotificationsCount", 0);
        eventDataMap.put("activeNotificationsCount", 0);
        eventDataMap.put("inActiveNotificationsCount", 0);
        eventDataMap.put("dateRestrictedNotificationsCount", 0);
        eventDataMap.put("bannerTypeNotificationsCount", 0);
        eventDataMap.put("fullpageTypeNotificationsCount", 0);
        eventDataMap.put("flagTypeNotificationsCount", 0);
        eventDataMap.put("dialogTypeNotificationsCount", 0);
        return eventDataMap;
    }

    @EventListener
    public void onPluginLicenseAddedEvent(final PluginLicenseAddedEvent pluginLicenseAddedEvent) {
        try {
            // An Exception from posting is logged at debug level and swallowed, so license event
            // handling carries on.
            announcerAnalytics.postEventInfo(EventType.LICENSE_ADDED);
        } catch (Exception e) {
            logger.debug("Error while posting analytics data: ", e);
        }
    }

    @EventListener
    public void onPluginLicenseUpdatedEvent(final PluginLicenseUpdatedEvent pluginLicenseUpdatedEvent) {
        try {
            announcerAnalytics.postEventInfo(EventType.LICENSE_UPDATED);
        } catch (Exception e) {
            logger.debug("Error while posting analytics data: ", e);
        }
    }

    @Override
    public void destroy() throws Exception {
        try {
            // The finally block unregisters from both sources even if posting UNINSTALL throws;
            // that exception still leaves destroy afterwards.
            announcerAnalytics.postEventInfo(EventType.UNINSTALL);
        } finally {
            eventPublisher.unregister(this);
            pluginLicenseEventRegistry.unregister(this);
        }
    }

    @Override
    public void afterPropertiesSet() throws Exception {
        eventPublisher.register(this);
    }
}
