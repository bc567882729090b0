// Example host: creates the plugin's components as atlassian-plugin.xml declares them and plays the host's part.
package host;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.plugin.event.events.PluginEnabledEvent;
import com.atlassian.upm.api.license.event.PluginLicenseAddedEvent;
import com.atlassian.upm.api.license.event.PluginLicenseUpdatedEvent;
import com.norsabex.analytics.AnnouncerAnalytics;
import com.norsabex.ao.Notification;
import com.norsabex.ao.NotificationService;
import com.norsabex.ao.TargetProject;
import com.norsabex.listeners.AnnouncerListener;
import com.norsabex.upgrades.TargetProjectEntitiesUpgradeTask;

import java.util.Arrays;

public class AnnouncerHost {
    public final ActiveObjects activeObjects;
    public final HostEvents eventPublisher = new HostEvents();
    public final HostEvents licenseRegistry = new HostEvents();
    public final AnnouncerListener listener;
    public final TargetProjectEntitiesUpgradeTask upgradeTask;

    public AnnouncerHost(String jdbcUrl) throws Exception {
        activeObjects = new ActiveObjects(jdbcUrl, Notification.class, TargetProject.class);
        NotificationService notificationService = new NotificationService(activeObjects);
        listener = new AnnouncerListener(eventPublisher, new AnnouncerAnalytics(), licenseRegistry, notificationService);
        // The task runs only when called, as the "upgrade" argument does, whereas the real host
        // runs upgrade tasks itself when the plugin starts.
        upgradeTask = new TargetProjectEntitiesUpgradeTask(notificationService);
        listener.afterPropertiesSet();
    }

    public static void main(String[] args) throws Exception {
        AnalyticsCollector collector = new AnalyticsCollector(8099);
        AnnouncerHost host = new AnnouncerHost(args[0]);
        for (String arg : Arrays.asList(args).subList(1, args.length)) {
            System.out.println("> " + arg);
            if (arg.equals("upgrade")) {
                TargetProjectEntitiesUpgradeTask task = host.upgradeTask;
                System.out.println(task.getPluginKey() + " build " + task.getBuildNumber() + ": " + task.getShortDescription());
                task.doUpgrade();
            } else if (arg.startsWith("enable:")) {
                host.eventPublisher.publish(new PluginEnabledEvent(() -> arg.substring("enable:".length())));
            } else if (arg.equals("license-added")) {
                host.licenseRegistry.publish(new PluginLicenseAddedEvent());
            } else if (arg.equals("license-updated")) {
                host.licenseRegistry.publish(new PluginLicenseUpdatedEvent());
            }
        }
        host.listener.destroy();
        collector.stop();
    }
}
