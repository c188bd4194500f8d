/*
 * Exposes an environment's stored attributes (id, original name, customer, model version, creation
 * time, display settings, origin and failover state) as getters and setters over one shared
 * Config. Every setter writes its entry and then calls save(). save() does nothing here, so a
 * subclass that overrides it runs after each change is already in the Config. takeOver() and the
 * two failover getters work as a pair: the role and switch time that takeOver() writes are what
 * getActiveRole() and getLastSwitchTime() read back.
 */
package com.dorsavia.psrv.repo.impl;

import com.dorsavia.fmk2.util.cfg.Config;
import com.dorsavia.psrv.failover.FailoverRole;
import com.dorsavia.psrv.repo.EnvInfo;

import java.time.Instant;
import java.time.format.DateTimeParseException;

abstract public class CfgEnvInfo implements EnvInfo{

	/**
	 * Shared by all accessors and open to subclasses; a change made through any setter is seen by
	 * every later getter on the same instance.
	 */
	protected Config cfg;

	public CfgEnvInfo(Config cfg) {
		this.cfg = cfg;
	}

	/**
	 * @category Accessor
	 * Returns the unique identifier of this environment
	 * @return the unique identifier of this environment
	 */
	@Override
	public String getId() {
		return S.EnvInfo.ID.get(cfg);
	}

	/* (non-Javadoc)
	 * @see com.dorsavia.psrv.repo.EnvInfo#getName()
	 */
	@Override
	public String getName() {
		// The display name is the id itself; the name given at start up is kept apart in
		// getOrigName().
		return getId();
	}

	/**
	 * @category Accessor
	 * Returns the original name of this environment (as declared at start up)
	 * @return
	 */
	@Override
	public String getOrigName() {
		return S.EnvInfo.ORIG_NAME.get(cfg);
	}

	@Override
	public String getCustomerId() {
		return S.EnvInfo.CUSTOMER_ID.get(cfg);
	}


	@Override
	public int getModelVersion() {
		return S.EnvInfo.MODEL_VERSION.getInt(cfg);
	}

	public void setModelVersion(int version){
		S.EnvInfo.MODEL_VERSION.set(cfg, version);
		save();
	}

	@Override
	public void setCustomerId(String id) {
		S.EnvInfo.CUSTOMER_ID.set(cfg, id);
		save();
	}

	@Override
	public void setOrigName(String orig) {
		S.EnvInfo.ORIG_NAME.set(cfg, orig);
		save();
	}

	@Override
	public long getCreationTime() {
		return S.EnvInfo.CREATED.get(cfg);
	}

	@Override
	public void setCreationTime(long time) {
		S.EnvInfo.CREATED.set(cfg, time);
		save();
	}

	@Override
	public String getColor() {
		return S.EnvInfo.COLOR.get(cfg);
	}

	@Override
	public int getMinWidth() {
		return S.EnvInfo.MIN_WIDTH.getInt(cfg);
	}

	@Override
	public boolean isMaximizeButton() {
		return S.EnvInfo.MAXIMIZE_BUTTON.getBool(cfg);
	}

	@Override
	public void setOrigin(String string) {
		S.EnvInfo.ORIGIN.set(cfg, string);
		save();
	}

	@Override
	public String getOrigin() {
		return S.EnvInfo.ORIGIN.get(cfg);
	}

	public void save() {

	}

	@Override
	public void setResetDistVersion(boolean reset) {
		S.EnvInfo.RESET_DIST_VERSION.set(cfg, reset);
		save();
	}

	@Override
	public boolean resetDistVersion() {
		return S.EnvInfo.RESET_DIST_VERSION.getBool(cfg);
	}


	@Override
	public void takeOver(FailoverRole role) {

		// Instant.toString() writes ISO-8601 text, which is the form Instant.parse() in
		// getLastSwitchTime() reads back. The timestamp is written before the role, and save()
		// runs once after both.
		S.EnvInfo.LAST_SWITCH_TIMESTAMP.set(cfg, Instant.now().toString());
		S.EnvInfo.ACTIVE_ROLE.set(cfg, role.toString());
		save();
	}

	@Override
	public FailoverRole getActiveRole() {
		String str = S.EnvInfo.ACTIVE_ROLE.get(cfg);
		return FailoverRole.fromString(str);
	}

	@Override
	public Instant getLastSwitchTime() {
		// An absent entry yields the default text, which can never parse as an instant, so the
		// catch below turns both a missing and a malformed timestamp into null.
		String ts = S.EnvInfo.LAST_SWITCH_TIMESTAMP.get(cfg, "missing");
		try {
			return Instant.parse(ts);
		} catch (DateTimeParseException e) {
			// no valid switch timestamp stored
			return null;
		}
	}


}
