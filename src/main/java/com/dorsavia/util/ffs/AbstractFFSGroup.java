/*
 * Base for a group of stores that holds the factory, an atomic flag fixed at construction, and
 * mutable backup-period and journal-size settings; the journal sizes stay 0 until set.
 */
package com.dorsavia.util.ffs;

public abstract class AbstractFFSGroup {

	protected final FFSFactoryIfc factory;
	protected final boolean atomic;
	protected long backupPeriod;
	protected int maxJournalSize;
	protected int maxJournalSizeBeforeGivingUp;

	public AbstractFFSGroup(FFSFactoryIfc factory,boolean atomic,long backupPeriod) {
		this.factory = factory;
		this.atomic = atomic;
		this.backupPeriod = backupPeriod;
	}

	public void setMaxJournalSize(int maxJournalSize) {
		this.maxJournalSize = maxJournalSize;
	}

	public void setMaxJournalSizeBeforeGivingUp(int maxJournalSizeBeforeGivingUp) {
		this.maxJournalSizeBeforeGivingUp = maxJournalSizeBeforeGivingUp;
	}
	public boolean isAtomic() {
		return atomic;
	}

	public void setBackupPeriod(long period) {
		this.backupPeriod = period;
	}
}
