/*
 * Exposes the environment's work calendars over HTTP by delegating every call to the calendar
 * manager reached through the inherited env field. Reads return one calendar or the whole
 * collection, as JSON or as XML text, while creating, updating and deleting require the CONFIGURE
 * permission. New calendars come either from a posted config checked against the calendar schema
 * or from an XML string parsed into a config first.
 */
package com.dorsavia.psrv.http;

import com.dorsavia.fmk2.util.cfg.Config;
import com.dorsavia.fmk2.util.cfg.util.Configs;
import com.dorsavia.psrv.ProcessServer;
import com.dorsavia.psrv.repo.WorkCalendar;
import com.dorsavia.psrv.repo.impl.CfgCalendar;
import com.dorsavia.psrv.repo.impl.S;

import flak.annotations.Delete;
import flak.annotations.Post;
import flak.annotations.Route;
import flak.jackson.JSON;
import flak.login.WithPermission;

import java.util.Collection;
import java.util.Map;

public class CalendarHandler extends AbstractHandler {
	public CalendarHandler(ProcessServer srv) {
		super(srv);
	}

	@JSON
	@Route("/api/env/calendar")
	public Collection<WorkCalendar> getCalendars() {
		return env.getCalendarMgr().getCalendars();
	}

	@JSON
	@Route("/api/env/calendar/:id")
	public WorkCalendar getCalendar(String id) {
		return env.getCalendarMgr().getCalendar(id);
	}

	@Route("/api/env/calendar/:id/xml")
	public String getCalendarXML(String id) {
		return env.getCalendarMgr().getCalendar(id).toXML();
	}

	@JSON
	@Post
	@Route("/api/env/calendar")
	@WithPermission("CONFIGURE")
	public WorkCalendar addCalendar() throws Exception {
		Config c = readPostConfig(S.Calendar._SCHEMA, true);
		return env.getCalendarMgr().addFromConfig(c);
	}

	@JSON
	@Post
	@Route("/api/env/calendar/xml")
	@WithPermission("CONFIGURE")
	public WorkCalendar addCalendarXML(Map<String,String> map) throws Exception {
		// The XML is carried in the "data" entry of the posted map, not in the raw body.
		String xml = map.get("data");
		return env.getCalendarMgr().addFromConfig(Configs.parseXmlString(xml));
	}

	@JSON
	@Post
	@Route("/api/env/calendar/:id")
	@WithPermission("CONFIGURE")
	public WorkCalendar updateCalendar(String id) throws Exception {
		Config c = readPostConfig(S.Calendar._SCHEMA, true);
		// The id from the path overwrites any id in the posted config, so the URL alone decides
		// which calendar is updated.
		S.Calendar.ID.set(c, id);
		return env.getCalendarMgr().update(new CfgCalendar(c));
	}

	@JSON
	@Post
	@Route("/api/env/calendar/:id/xml")
	@WithPermission("CONFIGURE")
	public String updateCalendarXML(String id, Map<String,Object> map) {
		// The cast throws ClassCastException if "data" holds anything other than a string.
		String xml = (String) map.get("data");
		env.getCalendarMgr().updateXML(id, xml);
		// The posted XML is echoed back rather than the calendar as stored afterwards.
		return xml;
	}
	@Delete
	@Route("/api/env/calendar/:id")
	@WithPermission("CONFIGURE")
	public void deleteCalendar(String id) {
		// The calendar is first looked up by id, and the resulting object is what gets passed to
		// delete.
		env.getCalendarMgr().delete(env.getCalendarMgr().getCalendar(id));
	}

}
