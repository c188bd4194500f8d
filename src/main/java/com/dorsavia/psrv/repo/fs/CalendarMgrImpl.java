/*
 * Manages the work calendars held in a file-backed collection. Every change runs inside a
 * transaction taken from env.gt().trx(): the calendar's directory is added to it, it is committed
 * with a message, and an insert, update or delete event is fired for the calendar. After an update
 * or delete, fireProcessCalendarUpdate also fires update events for the host-bound processes that
 * depend on the calendar. Delete first strips the calendar from processes and from the default
 * setting, then removes it.
 */
package com.dorsavia.psrv.repo.fs;

import com.dorsavia.fmk2.util.FSCollectionIfc;
import com.dorsavia.fmk2.util.cfg.Config;
import com.dorsavia.fmk2.util.cfg.util.Configs;
import com.dorsavia.psrv.repo.CalendarMgr;
import com.dorsavia.psrv.repo.Environment;
import com.dorsavia.psrv.repo.WorkCalendar;
import com.dorsavia.psrv.repo.impl.CfgCalendar;
import com.dorsavia.psrv.repo.impl.CfgEnvSettings;
import com.dorsavia.psrv.repo.impl.S;
import com.dorsavia.psrv.util.FileUtil;

import java.io.File;
import java.util.Collection;
import java.util.Objects;

public class CalendarMgrImpl implements CalendarMgr {
    private final FSCollectionIfc<WorkCalendar> calendars;
    private final Environment env;

    public CalendarMgrImpl(FSCollectionIfc<WorkCalendar> calendars, Environment env) {
        this.calendars = calendars;
        this.env = env;
    }

    @Override
    public Collection<WorkCalendar> getCalendars() {
        return calendars.getAll();
    }

    @Override
    public WorkCalendar getCalendar(String id, boolean strict) {
        // A null id returns null without asking the collection; otherwise strict is passed through
        // unchanged.
        if (id == null) return null;
        return calendars.get(id, strict);
    }

    @Override
    public WorkCalendar addFromConfig(Config cfg) {
        return env.gt().trx().exec(t -> {
            WorkCalendar c = new CfgCalendar(cfg);
            // A missing ID is derived from the name and written into cfg before the collection
            // stores it, so the saved config carries it. For example " Sales team" becomes "SALES
            // TEAM" and then "SALES-TEAM", since each non-word character turns into '-'.
            if(c.getId() == null && c.getName()!=null){
                S.Calendar.ID.set(cfg, c.getName().toUpperCase().trim().replaceAll("\\W", "-"));
            }
            // The collection's instance replaces the temporary CfgCalendar, which was only needed
            // to read the id and name.
            c = calendars.addFromConfig(cfg);
            t.addDir(c.getDir());
            t.commit("Add calendar %s = %s", c.getId(), c.getName());
            env.fireInsert(WorkCalendar.class, c);
            return c;
        });
    }

    @Override
    public WorkCalendar update(WorkCalendar calendar) {
        return env.gt().trx().exec(t -> {
            WorkCalendar c = calendars.addOrUpdate(calendar.getId(), calendar.asConfig());
            t.addDir(c.getDir());
            t.commit("Update calendar %s", c.getName());
            env.fireUpdate(WorkCalendar.class, c);
            fireProcessCalendarUpdate(c.getId());
            return c;
        });
    }

    private void fireProcessCalendarUpdate(String calendarId) {
        // Processes with no calendar ID of their own use the default calendar, so they are
        // notified only when this calendar is the default.
        boolean isDefault = calendarId.equals(env.getSettings().getDefaultCalendarId());
        env.streamProcesses()
           .filter(p -> p.getType().isHostBound())
           .filter(p -> (isDefault && p.getCalendarId() == null) || calendarId.equals(p.getCalendarId()))
           .forEach(p -> env.fireUpdate(com.dorsavia.psrv.repo.Process.class, p));
    }

    @Override
    public WorkCalendar updateXML(String id, String xml) {
        return env.gt().trx().exec(t -> {
            WorkCalendar c = calendars.get(id);
            // Rejects a lookup that resolves to a calendar with a different ID, so another
            // calendar's directory is never overwritten.
            if (!Objects.equals(id, c.getId())) {
                throw new IllegalArgumentException("Invalid ID: " + id + " != " + c.getId());
            }
            // Parsing runs before the store, so if it throws, the old calendar.xml stays on disk.
            Configs.parseXmlString(xml); //just to be sure the XML is valid
            FileUtil.store(new File(c.getDir(), "calendar.xml"), xml);
            // Without invalidating first, get would return the cached calendar built from the old
            // XML.
            calendars.invalidate(id); //force reload
            c = calendars.get(id); //re-load from the new XML
            env.fireUpdate(WorkCalendar.class, c);
            t.addDir(c.getDir());
            t.commit("Update calendar (XML) %s", c.getName());
            fireProcessCalendarUpdate(id);
            return c;
        });
    }

    @Override
    public void delete(WorkCalendar c) {
        env.gt().trx().run(t -> {
            String calId = c.getId();
            // Each process that names this calendar is edited as a copy with CALENDAR_ID removed.
            // The copy is saved and announced, and its directory joins the same commit.
            env.streamProcesses()
               .filter(p -> calId.equals(p.getCalendarId()))
               .forEach(p -> {
                   p = p.copy();
                   S.Process.CALENDAR_ID.remove(p.asConfig());
                   p.save();
                  env.fireUpdate(com.dorsavia.psrv.repo.Process.class, p);
                  t.addDir(p.getDir());
              });
            CfgEnvSettings settings = env.getSettings();
            // If the deleted calendar was the default, the default is set to null so no setting
            // points at a removed calendar, and settings.xml joins the commit.
            if (calId.equals(settings.getDefaultCalendarId())) {
                env.setConfig(Configs.fill(settings.asConfig(), S.EnvSettings.DEFAULT_CALENDAR_ID, null));
                t.addDir(new File(env.getDir(),"settings.xml"));
            }
            // Removal comes after the processes and settings are cleaned up, so no reference to
            // the calendar is left when it goes.
            calendars.remove(calId);
            t.addDir(c.getDir());
            t.commit("Delete calendar %s = %s", calId, c.getName());
            env.fireDelete(WorkCalendar.class, c);
            fireProcessCalendarUpdate(calId);
        });
    }
}
