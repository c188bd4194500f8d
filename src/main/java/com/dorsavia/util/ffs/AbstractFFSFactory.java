/*
 * Base for FFS factories: it resolves relative paths against getSaveDir(), holds the journal-size
 * and backup-period settings, builds LocalFileModifier instances for local files, and hands out
 * the timer named "ASYNC_BACKUP" for a given application context.
 */
package com.dorsavia.util.ffs;

import com.dorsavia.timer.ll.LLTimer;
import com.dorsavia.timer.ll.SharedTimer;
import com.dorsavia.util.appctx.AppContext;
import com.dorsavia.util.appctx.AppContextUtils;

import java.io.File;
import java.io.IOException;

@SuppressWarnings("all")
public abstract class AbstractFFSFactory
	implements FFSFactoryIfc {

	protected AppContext appContext;
	private int maxJournalSize;
	private int maxJournalSizeBeforeGivingUp;
	private long backupPeriod;

	public AbstractFFSFactory(AppContext ctx) {
		this.appContext = ctx;
	}
	/* (non-Javadoc)
	 * @see com.dorsavia.util.ffs.FFSFactoryIfc#file(java.lang.String)
	 */
	@Override
	public File file(String relPath) {
		// With no save directory, this throws before any path is built.
		if( getSaveDir() == null )
			throw new IllegalArgumentException("saveDir not set");
		// Forward slashes become the platform separator, so on Windows "logs/a.dat" maps to
		// "logs\a.dat" under the save directory.
		return new File(getSaveDir(), relPath.replace("/", File.separator));
	}

	@Override
	public int getMaxJournalSize() {
		return maxJournalSize;
	}

	@Override
	public void setMaxJournalSize(int maxJournalSize) {
		this.maxJournalSize = maxJournalSize;
	}

	public int getMaxJournalSizeBeforeGivingUp() {
		return maxJournalSizeBeforeGivingUp;
	}

	public void setMaxJournalSizeBeforeGivingUp(int maxJournalSizeBeforeGivingUp) {
		this.maxJournalSizeBeforeGivingUp = maxJournalSizeBeforeGivingUp;
	}

	public long getBackupPeriod() {
		return backupPeriod;
	}

	public void setBackupPeriod(long backupPeriod) {
		this.backupPeriod = backupPeriod;
	}

	/* (non-Javadoc)
	 * @see com.dorsavia.util.ffs.FFSFactoryIfc#createLocalModifier(java.lang.String)
	 */
	@Override
	public FileModifier createLocalModifier(String relPath) throws IOException {
		return new LocalFileModifier(file(relPath));
	}
	/* (non-Javadoc)
	 * @see com.dorsavia.util.ffs.FFSFactoryIfc#getAppContext()
	 */
	@Override
	public AppContext getAppContext() {
		return appContext;
	}

	public static LLTimer getTimer( AppContext ctx ) {
		return getTimer( ctx , 500l );
	}

	public static LLTimer getTimer( AppContext ctx , long precision ) {
		// A null context falls back to the current application context.
		if( ctx == null ) ctx = AppContextUtils.getCurrentContext(true);
		// Precision is capped at 1000: a request of 5000 becomes 1000, while the default 500
		// passes through unchanged.
		return SharedTimer.get( ctx , "ASYNC_BACKUP" , Math.min( 1000 , precision ) );
	}
}
