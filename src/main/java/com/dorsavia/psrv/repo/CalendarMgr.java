/*
 * Contract for managing work calendars: listing, lookup by id, creation from a Config, update,
 * update from XML, and deletion.
 */
package com.dorsavia.psrv.repo;

import com.dorsavia.fmk2.util.cfg.Config;

import java.util.Collection;

public interface CalendarMgr {
    Collection<WorkCalendar> getCalendars();

    WorkCalendar getCalendar(String id, boolean required);

    /**
     * Passes required=true to the two-argument lookup.
     */
    default WorkCalendar getCalendar(String id) {
        return getCalendar(id, true);
    }

    WorkCalendar addFromConfig(Config cfg);

    WorkCalendar update(WorkCalendar calendar);

    WorkCalendar updateXML(String id, String xml);


    void delete(WorkCalendar calendar);
}
