package com.norsabex.ao;

import net.java.ao.Entity;

public interface Notification extends Entity {
    String getType();

    Boolean getActive();

    Boolean getDateRestrict();

    void setDateRestrict(Boolean dateRestrict);

    Boolean getTempActive();

    void setTempActive(Boolean tempActive);

    Boolean getRecurringWeeklyType();

    void setRecurringWeeklyType(Boolean recurringWeeklyType);

    // The old form of the target projects: their keys separated by commas, e.g. "ABC, XYZ"
    String getTargetProjects();
}
