/*
 * Reads environment-wide settings from one Config: authentication and login limits, the failure
 * window, scheduling defaults, JDK and heap options, log retention and compression, the port range
 * and indicator filters. The Jackson annotations shape the JSON view. The text forms of the two
 * duration settings go out under authTokenTime and failureTimeRange, several values get explicit
 * property names, and getScheduleInfo() is left out. The few setters only change the in-memory
 * Config, and no save step is called here.
 */
package com.dorsavia.psrv.repo.impl;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.dorsavia.fmk2.util.cfg.Config;
import com.dorsavia.psrv.repo.CalendarMgr;
import com.dorsavia.psrv.repo.ScheduleInfo;

import java.util.Collection;

public class CfgEnvSettings {

	/**
	 * This is the same Config that was passed to the constructor and that asConfig() returns, so
	 * edits made through it show in every getter here.
	 */
	private final Config cfg;

	public CfgEnvSettings(Config cfg){
		this.cfg = cfg;
	}

	/**
	 * Typed value of the token time. getAuthTokenTimeString() below reads the same entry as text,
	 * and that text form is the one named authTokenTime in JSON.
	 */
	public long getAuthTokenTime() {
		return S.EnvSettings.AUTH_TOKEN_TIME.get(cfg);
	}

	@JsonProperty("authTokenTime")
	public String getAuthTokenTimeString() {
		return S.EnvSettings.AUTH_TOKEN_TIME.getString(cfg);
	}

	@JsonProperty("forceAuthentication")
	public boolean mustAuthenticate() {
		return S.EnvSettings.FORCE_AUTHENTICATION.get(cfg);
	}

	@JsonProperty("startLocalAgent")
	public boolean startLocalAgent() {
		return S.EnvSettings.START_LOCAL_AGENT.get(cfg);
	}

	public long getFailureTimeRange() {
		return S.EnvSettings.FAILURE_TIME_RANGE.get(cfg);
	}

	@JsonProperty("failureTimeRange")
	public String getFailureTimeRangeString() {
		return S.EnvSettings.FAILURE_TIME_RANGE.getString(cfg);
	}

	@JsonProperty("enableScheduling")
	public boolean isSchedulingEnabled() {
		return S.EnvSettings.ENABLE_SCHEDULING.get(cfg);
	}

	public String getDefaultTimeZone() {
		return S.EnvSettings.DEFAULT_TIME_ZONE.getString(cfg);
	}

	/**
	 * Builds a new schedule on each call. It combines the default start and stop times, the
	 * opening days parsed from their stored list, the default time zone converted to a ZoneId, and
	 * the calendar found by the default calendar id. calendarsMgr must not be null, since it is
	 * dereferenced for the calendar lookup.
	 */
	@JsonIgnore
	public ScheduleInfo getScheduleInfo(CalendarMgr calendarsMgr) {
		return new DefaultScheduleInfo(
				S.EnvSettings.DEFAULT_START_TIME.get(cfg),
				S.EnvSettings.DEFAULT_STOP_TIME.get(cfg),
				ScheduleInfo.parseDays(S.EnvSettings.DEFAULT_OPENING_DAYS.get(cfg)),
				S.EnvSettings.DEFAULT_TIME_ZONE.get(cfg).toZoneId(),
				calendarsMgr.getCalendar(S.EnvSettings.DEFAULT_CALENDAR_ID.get(cfg),false)
		);
	}

	/**
	 * Returns the raw day entries unparsed; getScheduleInfo() runs the same list through
	 * ScheduleInfo.parseDays().
	 */
	@JsonProperty("defaultOpeningDays")
	public Collection<String> getDefaultOpeningDays() {
		return S.EnvSettings.DEFAULT_OPENING_DAYS.getList(cfg);
	}

	public String getDefaultCalendarId() {
		return S.EnvSettings.DEFAULT_CALENDAR_ID.get(cfg);
	}

	/**
	 * Changes only the in-memory Config; nothing is persisted here.
	 */
	public void setPairingEnabled(boolean flag) {
		S.EnvSettings.PAIRING_ENABLED.set(cfg, flag);
	}

	public void setMustAuthenticate(boolean b) {
		S.EnvSettings.FORCE_AUTHENTICATION.set(cfg, b);
	}

	public boolean isPairingEnabled() {
		return S.EnvSettings.PAIRING_ENABLED.get(cfg);
	}

	public int getJdkVersion() {
		return S.EnvSettings.JDK_VERSION.getInt(cfg);
	}

	public Collection<String> getAllowedJdkVersions() {
		return S.EnvSettings.ALLOWED_JDK_VERSIONS.getList(cfg);
	}

	public String getDefaultStartTime() {
		return S.EnvSettings.DEFAULT_START_TIME.getString(cfg);
	}

	public String getDefaultStopTime() {
		return S.EnvSettings.DEFAULT_STOP_TIME.getString(cfg);
	}

	public String getXmx() {
		return S.EnvSettings.XMX.get(cfg);
	}

	public void setXmx(String xmx) { S.EnvSettings.XMX.set(cfg, xmx); }

	public String getXms() {
		return S.EnvSettings.XMS.get(cfg);
	}

	public void setXms(String xms) {
		S.EnvSettings.XMS.set(cfg, xms);
	}

	/**
	 * Returns the live Config rather than a copy; writes made through it bypass the typed setters
	 * but are seen by every getter.
	 */
	public Config asConfig() {
		return this.cfg;
	}

	public long getKillDelay() {
		return S.EnvSettings.KILL_DELAY.getMillis(cfg);
	}

	public int getMaxFailedLoginAttempts() {
		return S.EnvSettings.MAX_FAILED_LOGIN_ATTEMPTS.getInt(cfg);
	}

	public String getLicenceContent() {
		return S.EnvSettings.LICENCE_CONTENT.get(cfg);
	}

	public String getDefaultRollSize() {
		return S.EnvSettings.DEFAULT_ROLL_SIZE.getString(cfg);
	}

	public String getDefaultMaxFiles() {
		return S.EnvSettings.DEFAULT_MAX_FILES.getString(cfg);
	}

	public long getSessionTokenMaxAge() {
		return S.EnvSettings.SESSION_TOKEN_MAX_AGE.getMillis(cfg);
	}

	public String getDefaultPortRange() {
		return S.EnvSettings.DEFAULT_PORT_RANGE.get(cfg);
	}


	public boolean isLdapEnabled(){
		return S.EnvSettings.AUTHENTICATION_LDAP_ENABLED.getBool(cfg);
	}
	public String getIncludedIndicators(){
		return S.EnvSettings.INCLUDED_INDICATORS.get(cfg);
	}

	public String getExcludedIndicators(){
		return  S.EnvSettings.EXCLUDED_INDICATORS.get(cfg);
	}

	public boolean isLoggingCompress(){
		return S.EnvSettings.LOGGING_COMPRESS.getBool(cfg);
	}

	/**
	 * @category Accessor
	 * Returns the number of days the log files should be kept before purge
	 * @return the number of days the log files should be kept before purge
	 */
	@JsonProperty("keepLogsFor")
	public int getPurgeDays() {
		return S.EnvSettings.KEEP_LOGS_FOR.getInt(cfg);
	}
}
