package com.norsabex.ao;

import net.java.ao.Entity;

// One target project of one notification
public interface TargetProject extends Entity {
    Notification getNotification();

    String getProjectKey();
}
