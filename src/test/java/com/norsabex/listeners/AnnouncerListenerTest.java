/*
 * Drives the announcer listener through the example host and checks the JSON bodies that an HTTP
 * collector on port 8099 receives. Each test gets a new collector and a host on its own in-memory
 * HSQLDB database. Tests then publish events through the host or call the listener directly.
 * Bodies are compared as parsed JSON, so key order, spacing and the unquoted names in the expected
 * strings make no difference.
 */
package com.norsabex.listeners;

import static org.junit.Assert.*;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.plugin.event.events.PluginEnabledEvent;
import com.atlassian.upm.api.license.event.PluginLicenseAddedEvent;
import com.atlassian.upm.api.license.event.PluginLicenseUpdatedEvent;
import com.google.gson.JsonParser;
import com.norsabex.ao.Notification;

import host.AnalyticsCollector;
import host.AnnouncerHost;

import java.util.Arrays;
import java.util.stream.Collectors;

import net.java.ao.DBParam;
import net.java.ao.Query;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class AnnouncerListenerTest {
    private static final PluginEnabledEvent JIRA_ENABLED = new PluginEnabledEvent(() -> "com.norsabex.atl-announcer-jira");
    private static int databases;
    /**
     * JUnit builds a new instance per test, so the static counter gives each one its own database
     * name (listener1, listener2, ...) and no test sees another's rows.
     */
    private final String jdbcUrl = "jdbc:hsqldb:mem:listener" + ++databases;
    private AnalyticsCollector collector;
    private AnnouncerHost host;

    @Before
    public void startHost() throws Exception {
        collector = new AnalyticsCollector(8099);
        host = new AnnouncerHost(jdbcUrl);
    }

    @After
    public void stopCollector() {
        collector.stop();
    }

    private void notification(String type, Boolean active, Boolean dateRestrict) {
        host.activeObjects.create(Notification.class, new DBParam("TYPE", type), new DBParam("ACTIVE", active),
                new DBParam("DATE_RESTRICT", dateRestrict));
    }

    /**
     * The lists are compared in order and the collector keeps bodies in arrival order; with no
     * arguments this asserts that nothing was posted.
     */
    private void assertPosted(String... posts) {
        assertEquals(Arrays.stream(posts).map(JsonParser::parseString).collect(Collectors.toList()),
                collector.bodies.stream().map(JsonParser::parseString).collect(Collectors.toList()));
    }

    /**
     * The eight counts fill the placeholders in order: all, active, inactive, date-restricted,
     * banner, fullpage, flag, dialog.
     */
    private static String install(int... counts) {
        return String.format("{event: INSTALL, data: {allNotificationsCount: %d, activeNotificationsCount: %d,"
                + " inActiveNotificationsCount: %d, dateRestrictedNotificationsCount: %d, bannerTypeNotificationsCount: %d,"
                + " fullpageTypeNotificationsCount: %d, flagTypeNotificationsCount: %d, dialogTypeNotificationsCount: %d}}",
                Arrays.stream(counts).boxed().toArray());
    }

    @Test
    public void enablePostsInstallCountsAndFillsUnsetFlags() throws Exception {
        // The expected counts are 4 rows and 2 active (Banner, other). INTERCEPT is the 1 inactive
        // row, and a null active counts as neither. Only Banner is date-restricted. Types match
        // ignoring case, INTERCEPT counts as fullpage and "other" counts as no type.
        notification("Banner", true, true);
        notification("INTERCEPT", false, null);
        notification("flag", null, null);
        notification("other", true, null);

        host.eventPublisher.publish(JIRA_ENABLED);

        assertPosted(install(4, 2, 1, 1, 1, 1, 1, 0));
        // A second ActiveObjects on the same URL reads the stored values; every unset flag must
        // now be false while Banner's date restriction stays true.
        for (Notification stored : new ActiveObjects(jdbcUrl, Notification.class).find(Notification.class, Query.select())) {
            assertEquals(Arrays.asList(stored.getType().equals("Banner"), false, false),
                    Arrays.asList(stored.getDateRestrict(), stored.getTempActive(), stored.getRecurringWeeklyType()));
        }
    }

    @Test
    public void enableOfAnotherPluginPostsNothingAndNoNotificationsPostZeros() {
        // The other plugin's key must post nothing, so the single INSTALL body comes from the
        // second publish; with no rows every count is 0.
        host.eventPublisher.publish(new PluginEnabledEvent(() -> "com.other.plugin"));
        host.eventPublisher.publish(JIRA_ENABLED);
        assertPosted(install(0, 0, 0, 0, 0, 0, 0, 0));
    }

    @Test
    public void licenceEventsPostTheirType() {
        host.licenseRegistry.publish(new PluginLicenseAddedEvent());
        host.licenseRegistry.publish(new PluginLicenseUpdatedEvent());
        assertPosted("{event: LICENSE_ADDED, data: {}}", "{event: LICENSE_UPDATED, data: {}}");
    }

    @Test
    public void failedLicencePostIsSwallowed() {
        // With the collector stopped the post cannot connect, and the test passes only if the call
        // returns without throwing.
        collector.stop();
        host.listener.onPluginLicenseAddedEvent(new PluginLicenseAddedEvent());
    }

    @Test
    public void destroyPostsUninstallAndUnregisters() throws Exception {
        // After destroy, events on both channels must be ignored, leaving UNINSTALL as the only
        // body.
        host.listener.destroy();
        host.eventPublisher.publish(JIRA_ENABLED);
        host.licenseRegistry.publish(new PluginLicenseAddedEvent());
        assertPosted("{event: UNINSTALL, data: {}}");
    }

    @Test
    public void failedUninstallPostStillUnregisters() throws Exception {
        collector.stop();
        // Unlike the licence handler, destroy lets the failed post escape as an
        // IllegalStateException.
        assertThrows(IllegalStateException.class, host.listener::destroy);
        // A listening collector on the same port would receive any INSTALL post, so an empty
        // result shows the listener was unregistered despite the failure.
        collector = new AnalyticsCollector(8099);
        host.eventPublisher.publish(JIRA_ENABLED);
        assertPosted();
    }
}
