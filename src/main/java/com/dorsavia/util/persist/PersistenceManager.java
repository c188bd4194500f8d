package com.dorsavia.util.persist;

import static com.dorsavia.util.ExceptionUtils.illegalArg;
import static com.dorsavia.util.persist.PersistencePI.BACKUP_PERIOD;
import static com.dorsavia.util.persist.PersistencePI.BACKUP_SAVE_DIR;
import static com.dorsavia.util.persist.PersistencePI.FFS_FACTORY_CLASS;
import static com.dorsavia.util.persist.PersistencePI.NAME;
import static com.dorsavia.util.persist.PersistencePI.SAVE_DIR;
import static com.dorsavia.util.persist.PersistencePI._MODULE_ID;

import com.dorsavia.Warning;
import com.dorsavia.io.Files;
import com.dorsavia.jmx.ManagedAttribute;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.net.CloseUtils;
import com.dorsavia.timer.ll.LLTimer;
import com.dorsavia.units.SizeUnit;
import com.dorsavia.util.Check;
import com.dorsavia.util.Dispose;
import com.dorsavia.util.Disposeable;
import com.dorsavia.util.ExceptionUtils;
import com.dorsavia.util.HasProperties;
import com.dorsavia.util.HasPropertyInfo;
import com.dorsavia.util.PropertyInfo;
import com.dorsavia.util.Python;
import com.dorsavia.util.ReflectUtils;
import com.dorsavia.util.TimeUtils;
import com.dorsavia.util.appctx.AppContext;
import com.dorsavia.util.appctx.AppContextUtils;
import com.dorsavia.util.ffs.AbstractFFSFactory;
import com.dorsavia.util.ffs.FFS;
import com.dorsavia.util.ffs.FFSFactory;
import com.dorsavia.util.ffs.FFSFactoryClassSupplier;
import com.dorsavia.util.ffs.FFSFactoryIfc;
import com.dorsavia.util.ffs.FFSGroupIfc;
import com.dorsavia.util.ffs.FileModifier;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;

/**
 * This class is responsible for managing persisted files.
 *
 */
public class PersistenceManager
        implements Disposeable, HasProperties {

    /**
     * Milliseconds per day, 86,400,000; for example 3 days is 259,200,000 ms.
     */
    private final static long DAY = 24L * 60L * 60L * 1000L;

    protected final static Log log = Logging.get(PersistenceManager.class);

    protected File saveDir;
    protected File backupDir;
    private LLTimer timer;
    private final Properties info;
    /**
     * Keyed by relPath; registerTask allows one task per path.
     */
    private final Map<String, Schedulable> tasks = new HashMap<>();
    protected final HasPropertyInfo provider;
    private final boolean asyncBackup;
    private long defaultExpiry;

    private final FFSFactoryIfc ffsFactory;
    /**
     * Everything created by this manager that dispose must close.
     */
    private final ArrayList<Closeable> resources = new ArrayList<Closeable>();
    private Date businessDate;
    private TimeZone timezone;
    private final int nbDays;

    /**
     * Set once by validForToday and never reset in this class, so later calls return the same
     * subdir even after the business date changes.
     */
    private SubdirManager forToday;
    private long backupPeriod;
	private final AppContext ctx;

    /**
     * Create a persistence manager without property provider
     * @param props
     */
    public PersistenceManager(Properties props) {
        this((HasPropertyInfo) null, props, true);
    }

    /**
     * @param piProv the persistence property info provider
     * @param props Eider-style properties describing where to store files
     * @param asyncBackup <code>true</code> to enable asynchronous backup
     */
    public PersistenceManager(HasPropertyInfo piProv, Properties props, boolean asyncBackup) {
    	this(AppContextUtils.extract(props, true), piProv, props, asyncBackup);
    }

    /**
     * @param ctx the app context
     * @param piProv the persistence property info provider
     * @param props Eider-style properties describing where to store files
     * @param asyncBackup <code>true</code> to enable asynchronous backup
     */
    public PersistenceManager(AppContext ctx, HasPropertyInfo piProv, Properties props, boolean asyncBackup) {
    	// Order matters: info before any property lookup, saveDir and backupDir before the
    	// factory, the factory before initBackupEnv.
    	this.ctx = ctx;
    	info = props != null ? props : new Properties();
        // info must already be set, since the period is read through this object.
        timer = AbstractFFSFactory.getTimer(ctx, PersistencePI.BACKUP_PERIOD.getDuration(this));

        provider = piProv;
        // A null SAVE_DIR value makes new File throw NullPointerException.
        saveDir = new File(pty(PersistencePI.SAVE_DIR).getString(info));
        // A save dir that cannot be created or written fails construction.
        checkCreateDir2(saveDir);
        // Must run before createFFSFactory, which hands backupDir to the default factory.
        backupDir = initBackupDir();
        ffsFactory = createFFSFactory();
        // May clear backupDir and backupPeriod, after the factory has already received backupDir.
        this.asyncBackup = initBackupEnv(asyncBackup);
        nbDays = pty(PersistencePI.KEEP_EXPIRED_DATA).getInt(info);
        String moduleId = _MODULE_ID.get(this);
        if (moduleId != null) {
            log.info("Created PersistenceManager [%s] with moduleId [%s]. saveDir=[%s]",
                    NAME.get(this),
                    moduleId,
                    saveDir);
        }
        // Today in the system zone until setTimeZone or setBusinessDate replaces it.
        businessDate = TimeUtils.today();

        registerAndCheck();
    }

    private void registerAndCheck() {
    	String moduleId = _MODULE_ID.get(this);
    	if (moduleId != null) {
			// Registers this instance only when no manager holds the id yet; otherwise returns the
			// earlier one.
			PersistenceManager prev = ctx.getOrCreate(PersistenceManager.class, moduleId, () -> this);
    		if (prev != this) {
    			String msg = String.format("[ET-15003] PersistenceManager with same moduleId [%s] is already defined in dir [%s]. Current dir is [%s]",
    					moduleId,
    					prev.getSaveDir(),
    					this.getSaveDir());
    			log.warn(new Warning(msg));
    			// With assertions enabled a duplicate moduleId fails here; otherwise only the
    			// warning is logged.
    			assert false: msg;
    		}
    	}
	}

	/** Creates Properties for a new PersistenceManager in a subdirectory. */
    public Properties createSubModule(String dirName) {
    	return createSuffixedProperties(info, dirName);
    }

    /**
     * Creates new properties suffixed/updated with dir/id/name.
     * No updates are done if relavant properties are not set.
     */
	public static Properties createSuffixedProperties(Properties props, String dirName) {
        // The source properties are copied and never modified; unset entries pass through
        // unchanged.
        Properties p = new Properties();
        p.putAll(props);
        // Only one directory level is allowed, so names like "a/b" are rejected.
        if (dirName.contains("/") || dirName.contains("\\")) {
        	throw new IllegalArgumentException("Please provide a single dir name");
        }
        // Example: SAVE_DIR /data and dirName x give /data/x; a moduleId m gives m-x.
        appendIfExists(props, File.separator+dirName, p, SAVE_DIR);
        appendIfExists(props, File.separator+dirName, p, BACKUP_SAVE_DIR);
        appendIfExists(props, "-"+dirName, p, _MODULE_ID);
        appendIfExists(props, "-"+dirName, p, NAME);
        return p;
    }

    private static void appendIfExists(Properties src, String suffix, Properties p, PropertyInfo pty) {
    	String value = pty.getString(src);
		if (value != null) { // update value
        	pty.set(p, value + suffix);
        }
	}

	/**
	 * Unlike saveDir, a backup dir that cannot be created disables backups instead of failing
	 * construction.
	 */
	private File initBackupDir() {
        String dir = pty(PersistencePI.BACKUP_SAVE_DIR).getString(info);
        if (dir != null)
            try {
                File backupDir = new File(dir);
                checkCreateDir2(backupDir);
                return backupDir;
            } catch (Throwable t) {
                log.error(t, "%s=%s cannot be created, persisted data files will not be backed up: %s",
                        PersistencePI.BACKUP_SAVE_DIR.getName(),
                        dir,
                        ExceptionUtils.getMessage(t));
                return null;
            }
        else
            return null;
    }

    private boolean initBackupEnv(boolean asyncBackup) {
        if (!asyncBackup)
            return false;

        // Used only to label the replication check and the log messages below.
        Object mod = Python.or(NAME.getString(info), info.get("class"));
        try {
            ffsFactory.checkReplicationEnabled(log, mod);
            PropertyInfo pi = pty(BACKUP_PERIOD);
            // BACKUP_PERIOD needs a default so an unset property still yields a duration.
            assert pi.getDefaultValue() != null: "No default value for " + pi;
            backupPeriod = pi.getDuration(info);
            return true;
        } catch (Exception e) {
            log.info("Async backup disabled in [%s]: %s", mod, e.getMessage());
            // DisabledException is an expected switch-off logged at info; any other failure also
            // gets an error with stack trace.
            if (!(e instanceof FFSFactoryIfc.DisabledException)) {
                log.error(e, e);
            }
            // Cleared so later subdir moves and FFS creation skip backup.
            backupDir = null;
            backupPeriod = 0;
            return false;
        }
    }

    private FFSFactoryIfc createFFSFactory() {
        // Lookup order: explicit property, then a context supplier, else the built-in FFSFactory.
        String cls = FFS_FACTORY_CLASS.get(this);
        if (cls == null && ctx != null && ctx.hasService(FFSFactoryClassSupplier.class)) {
        	cls = ctx.getService(FFSFactoryClassSupplier.class).getFFSFactoryClass();
        }
        if (cls == null) {
        	FFSFactory fac = new FFSFactory(ctx, info);
        	fac.setSaveDir(saveDir);
        	fac.setBackupSaveDir(backupDir);
			return fac;
        }
		// The named class is built reflectively from the context and these properties and must
		// implement FFSFactoryIfc.
		return (FFSFactoryIfc) ReflectUtils.construct3(cls, ctx, this.getProperties());
    }

    /**
     * A provider override with the same name wins over the default PropertyInfo.
     */
    protected final PropertyInfo pty(PropertyInfo info) {
        if (provider != null) {
            PropertyInfo p = provider.getPropertyInfo(info.name);
            if (p != null)
                return p;
        }
        return info;
    }

    /**
     * The subdir name is the business date formatted with fmt in the set time zone; old siblings
     * are purged first.
     */
    private File todayDir(File saveDir, String fmt) {
        SimpleDateFormat f = new SimpleDateFormat(fmt);
        if (timezone != null) {
            f.setTimeZone(timezone);
        }
        // nbDays 0 or less keeps every old directory.
        if (nbDays > 0 && saveDir != null)
            cleanOldDirs(f, nbDays * DAY, saveDir);
        return new File(saveDir, f.format(businessDate));
    }

    /**
     * Goes to the given relative subdirectory for the persistence files.
     */
    public void gotoSubDir(String relPath) throws Exception {
        // Replaces saveDir, so calls accumulate and later relative paths, including relPath(),
        // resolve under the new subdir.
        saveDir = checkCreateDir(new File(saveDir, relPath));
        if (backupDir != null)
            backupDir = checkCreateDir(new File(backupDir, relPath));
    }

    /**
     * Goes to a subdir named after today's date, according to the given date
     * format. Will clean up old files according to the number of days to keep
     * following the appropriate {@code PersistencePI}. Changes the location for
     * both local and backup files.
     * @param fmt Date format
     * @throws Exception Thrown in case of cleaning error or subdir create error
     */
    public void gotoDateSubDir(String fmt) throws Exception {
        saveDir = checkCreateDir(todayDir(saveDir, fmt));
        if (backupDir != null)
            backupDir = checkCreateDir(todayDir(backupDir, fmt));
    }

    private void cleanOldDirs(SimpleDateFormat parser, long delta, File parent) {
        // Age is measured against the business date, not the clock.
        Date now = businessDate;

        String[] list = parent.list();
        if (list == null) {
            return;
        }
        for (String sub : list) {
            File fl = new File(parent, sub);
            if (fl.isDirectory())
                try {
                    // parse accepts a name that only begins with a date, so trailing text does not
                    // keep a directory out of the purge.
                    Date d = parser.parse(sub);
                    if (d.before(now))
                        if (now.getTime() - d.getTime() >= delta) {
                            log.info("%s is old: deleting it.", fl);
                            deleteRecursively(fl);
                        }
                } catch (ParseException e) { // Nothing (debug log below)
                    log.debug("%s does not verify pattern %s", sub, parser.toPattern());
                } catch (IOException e) {
                    // A failed delete is logged and the scan moves on to the next entry.
                    log.warn(e.getMessage());
                }
        }
    }

    private void deleteRecursively(File file) throws IOException {
        if (!file.exists()) {
            return;
        }
        if (file.isDirectory()) {
            File[] files = file.listFiles();
            if (files != null) {
                for (File f : files)
                    deleteRecursively(f);
            }
        }
        // Only a file that is still present counts as a failure, so one already gone is not an
        // error.
        if (!file.delete() && file.exists()) {
            throw new IOException("Couldn't delete file '" + file.getAbsolutePath() + "'");
        }
        try {
            // Runs for each file and directory after its local delete, mirroring the removal to
            // the backup; failures there are only logged.
            ffsFactory.deleteToBackup(file, asyncBackup);
        } catch (Exception e) {
            log.error(e, "Local file %s was deleted, but not the replicated file.",
                    file.getAbsolutePath());
        }
    }

    public FFSFactoryIfc getFFSFactory() {
        return ffsFactory;
    }

    private static File checkCreateDir(File dir)
            throws Exception {
        if (dir.exists()) {
            if (!dir.canWrite())
                throw new Exception("Directory '" + dir + "' is not writable.");
        } else
            return Files.mkdirs(dir);
        return dir;
    }

    private static void checkCreateDir2(File dir) {
        try {
            checkCreateDir(dir);
        } catch (Exception e) {
            // Wraps checked failures so constructors can call it.
            throw ExceptionUtils.asRuntime(e);
        }
    }

    /**
     * Gets the File matching the given relative path in the backup directory.
     * @deprecated Create a FileModifier or a FFS to avoid file duplication confusion
     */
    @Deprecated
    public File backup(String relPath) {
        return new File(backupDir, relPath);
    }

    /**
     * Gets the File matching the given relative path in the local directory.
     */
    public File file(String relPath) {
        return new File(saveDir, relPath);
    }

    /**
     * Same as {@link #relPath(File)}.
     */
    public String relpath(File f) {
        return relPath(f);
    }

    public String relPath(File f) {
        // The trailing separator stops a sibling such as /data2 matching saveDir /data; /data/a/b
        // gives a/b.
        String sp = saveDir.getAbsolutePath() + File.separatorChar;
        if (!f.getAbsolutePath().startsWith(sp))
            throw illegalArg("File %s is not in saveDir %s", f.getAbsolutePath(), sp);
        return f.getAbsolutePath().substring(sp.length());
    }

    public void backupFile(File file, boolean async)
            throws IOException {
        ffsFactory.copyToBackup(file, async);
    }

    /**
     * Register a backup task run periodically with the backup period.
     */
    public void registerTask(String relPath, final BackupTask task) {
        // Captures the timer and backupPeriod at registration; backupPeriod is 0 when async backup
        // is off.
        AbstractSchedulable s = new AbstractSchedulable(timer, backupPeriod) {

            @Override
            protected void doStuff() {
                try {
                    task.backup();
                } catch (Exception e) {
                    log.error(e, e);
                }
            }

            @Override
            public void dispose() {
                // Disposing the wrapper disposes the backup task; cancelling is left to stopTasks.
                Dispose.dispose(task);
            }
        };
        registerTask(relPath, s);
        s.schedule();
    }

    protected final void registerTask(String relPath, Schedulable task) {
        // A relPath may hold only one task; a second registration throws.
        if (tasks.containsKey(relPath))
            throw new IllegalStateException("Task already registered for " + relPath);
        tasks.put(relPath, task);
    }

    public FileModifier createFileModifier(String relPath)
            throws IOException {
        FileModifier modifier = createFileModifier0(relPath);
        // Tracked so dispose closes it.
        resources.add(modifier);
        return modifier;
    }

    private FileModifier createFileModifier0(String relPath)
            throws IOException {
        // With async backup on, each write goes to both the local and the remote modifier, and a
        // failure on one side does not stop the other.
        if (isBackupEnabled()) {
            return new MultiFileModifier(
                    ffsFactory.createLocalModifier(relPath),
                    ffsFactory.createRemoteModifier(relPath));
        } else {
            return ffsFactory.createLocalModifier(relPath);
        }
    }

    public FFS createFFS(String relPath)
            throws IOException {
        return createFFS(relPath, backupPeriod, true);
    }

    public FFS createFFS(String relPath, long backupPeriod)
            throws IOException {
        return createFFS(relPath, backupPeriod, true);
    }

    public FFS createFFS(final String relPath, final long backupPeriod, final boolean rolled)
            throws IOException {
        // Async backup off forces period 0, which selects a non-replicated FFS below.
        return createFFS(file(relPath), asyncBackup ? backupPeriod : 0, rolled);
    }

    public FFS createFFS(final String relPath, final boolean rolled)
            throws IOException {
        return createFFS(file(relPath), asyncBackup ? backupPeriod : 0, rolled);
    }

    public FFS createFFS(final File file, final long backupPeriod, final boolean rolled) throws IOException {
        // An expired file is renamed aside before the FFS opens it, so the FFS starts on a new
        // file.
        if (rolled) {
            roll(file);
        }
        FFS ffs;
        if (backupPeriod > 0) {
            ffs = ffsFactory.createReplicated(file, backupPeriod);
        } else {
            ffs = ffsFactory.create(file);
        }
        resources.add(ffs);
        return ffs;
    }

    private void roll(File file) {
        // Needs an expiry from setDefaultFileExpiry; 0 disables rolling.
        if (defaultExpiry > 0 && file.exists() && Files.isOlderThan(defaultExpiry, file)) {
            File backup = Files.rollFile(file.getAbsolutePath());
            log.info("File " + file + " renamed to " + backup.getAbsolutePath());
        }
    }

    public boolean isOld(File file) {
        if (defaultExpiry > 0)
            return Files.isOlderThan(defaultExpiry, file);
        return Files.isOld(file);
    }

    public FFS[] createFFS(String[] relPaths, long backupPeriod, boolean atomic)
            throws IOException {
        return createFFS0(relPaths, asyncBackup ? backupPeriod : 0, atomic);
    }

    public FFS[] createFFS(String[] relPaths, boolean atomic)
            throws IOException {
        return createFFS0(relPaths, asyncBackup ? backupPeriod : 0, atomic);
    }

    private FFS[] createFFS0(String relPaths[], long backupPeriod, boolean atomic)
            throws IOException {
        FFSGroupIfc group = ffsFactory.createGroup(backupPeriod, atomic);
        // The group, not each FFS, is tracked for closing.
        resources.add(group);
        for (String p : relPaths)
            group.createFFS(p);
        // init runs only after every member has been added.
        group.init();
        return group.getFFS();
    }

    public void stopTasks() {
        for (Schedulable sc: tasks.values()) {
            sc.cancel();
        }
    }

    public File getSaveDir() {
        return saveDir;
    }

    public File getBackupDir() {
        return backupDir;
    }

    /**
     * Sets the timer to use for the periodic backup tasks. Note that tasks must
     * be created <em>after</em> calling this method for it to take effect.
     */
    public void setTimer(LLTimer timer) {
        this.timer = Check.notNull(timer);
    }

    public void setMaxFFSJournalSize(int size) {
        ffsFactory.setMaxJournalSize(size);
    }

    @Override
    public void dispose() {
        // Tasks are cancelled before being disposed and before resources close, so no periodic run
        // uses a closed resource.
        stopTasks();
        Dispose.dispose(tasks.values());
        for (Closeable r: resources) {
            CloseUtils.close(r);
        }
        // Clearing lets the same relPaths be registered again.
        this.tasks.clear();
    }

    /**
     * Sets the default max age for FFS files in days. A file whose age (not
     * necessarily last-modified) is older for than <code>nbDays</code> will be
     * rolled. Set to 0 to disable.
     *
     * @param nbDays
     */
    public void setDefaultFileExpiry(int nbDays) {
        if (nbDays <= 0) {
            this.defaultExpiry = 0;
        } else {
            // Computed once from the time zone set at call time; it does not advance as days pass.
            long today = TimeUtils.today(timezone).getTime();
            // Example: nbDays 1 gives today's midnight; nbDays 3 gives midnight two days earlier.
            this.defaultExpiry = today - (nbDays - 1) * DAY;
        }
    }

    public void setDefaultFileExpiry(final Date date) {
    	if (date == null) {
			defaultExpiry = 0;
		} else {
			defaultExpiry = date.getTime();
		}
    }

    /**
     * Sets the time zone to use for date formatting.
     * By default is uses the default system time zone.
     */
    public void setTimeZone(String timeZone) {
        // An unknown ID yields GMT, as TimeZone.getTimeZone does.
        setTimeZone(TimeZone.getTimeZone(timeZone));
    }

    public void setTimeZone(TimeZone timeZone) {
        timezone = timeZone;
        // Also resets the business date to today in that zone, replacing any setBusinessDate
        // value.
        businessDate = TimeUtils.today(timeZone);
    }

    /**
     * Returns the timer associated to this persistence manager.
     */
    public LLTimer getTimer() {
        return timer;
    }

    /**
     * @return Date at midnight for the current (business) day
     */
    public Date getBusinessDate() {
        return businessDate;
    }

    /**
     * Sets this persistence manager's business date.
     */
    public void setBusinessDate(Date businessDate) {
        this.businessDate = businessDate;
    }

    public TimeZone getTimeZone() {
        return timezone;
    }

    /**
     * Returns the SubdirManger valid for 'today', possibly a previous instance,
     * maybe not, creating it first one needed.
     *
     * @throws Exception Error creating the subdir
     */
    public synchronized SubdirManager validForToday() throws Exception {
        // Synchronized so concurrent callers share a single SubdirManager.
        if (forToday != null)
            return forToday;
        File sd = checkCreateDir(todayDir(saveDir, "yyyyMMdd"));
        File bsd = null;
        // The backup subdir exists only when async backup is on and a backup dir survived
        // initialization.
        if (asyncBackup && backupDir != null)
            bsd = checkCreateDir(todayDir(backupDir, "yyyyMMdd"));
        // Drops saveDir plus one separator: saveDir /data and sd /data/D give relPath D.
        String relPath = sd.getAbsolutePath().substring(
                saveDir.getAbsolutePath().length() + File.separator.length());
        forToday = new SubdirManager(relPath, sd, bsd);
        return forToday;
    }

    public boolean isBackupEnabled() {
        return asyncBackup;
    }

    /**
     * Delegate for date specific subdirectories.
     */
    public class SubdirManager {

        public final String relPath;
        public final File subDir;
        public final File bkpSubDir;

        protected SubdirManager(String relPath, File dir, File bkpSubdir) {
            this.relPath = relPath;
            this.subDir = dir;
            this.bkpSubDir = bkpSubdir;
        }

        public String path(String filename) {
            return relPath + File.separator + filename;
        }

        /**
         * Creates and registers a new FFS Group at the given relPaths,
         * reolsving them like {@link #createFFS(String)}.
         */
        public FFS[] createFFS(String[] relPaths, boolean atomic)
                throws IOException {
            String[] paths = resolvePaths(relPaths, subDir);
            // Passes the outer backupPeriod; the outer method still forces 0 when async backup is
            // off.
            return PersistenceManager.this.createFFS(paths, backupPeriod, atomic);
        }

        /**
         * Creates and registers a new FFS Group at the given relPaths,
         * reolsving them like {@link #createFFS(String)}.
         */
        public FFS[] createFFS(String[] relPaths, long backupPeriod, boolean atomic)
                throws IOException {
            String[] paths = resolvePaths(relPaths, subDir);
            return PersistenceManager.this.createFFS(paths, backupPeriod, atomic);
        }

        /**
         * Creates and register a new FFS in the sub directory.
         *
         * @param relPath Relative path to create the FFS in the subdirectory
         */
        public FFS createFFS(String relPath)
                throws IOException {
            // Never rolled, unlike the outer createFFS(String).
            return PersistenceManager.this.createFFS(file(relPath),
                    asyncBackup ? backupPeriod : 0, false);
        }

        /**
         * Creates and register a new FFS in the sub directory.
         *
         * @param relPath Relative path to create the FFS in the subdirectory
         */
        public FFS createFFS(String relPath, long backupPeriod)
                throws IOException {
            return PersistenceManager.this.createFFS(file(relPath),
                    asyncBackup ? backupPeriod : 0, false);
        }

        /**
         * Gets the File matching the given relative path in the backup subdirectory.
         */
        @Deprecated
        public File backup(String relPath) {
            // A null bkpSubDir gives a path relative to the working directory.
            return new File(bkpSubDir, relPath);
        }

        public File file(String relPath) {
            return new File(subDir, relPath);
        }

    }

    private static String[] resolvePaths(String[] relPaths, File subDir) {
        String[] paths = new String[relPaths.length];
        for (int i = 0; i < paths.length; i++) {
            // Each entry is joined to subDir and turned into a path relative to the save dir.
            File f = new File(subDir, relPaths[i]);
            paths[i] = Files.getRelativePath(f, subDir.getParentFile());
        }
        return paths;
    }

    /**
     * Returns the {@code Properties} of this persistence manager.
     */
    @Override
    public Properties getProperties() {
        return info;
    }

    protected final AppContext getContext() {
    	return ctx;
    }

    @ManagedAttribute(description = "Usable space on save dir")
    public String getUsableSpace() {
    	return SizeUnit.humanize(saveDir.getUsableSpace());
    }

    @ManagedAttribute(description = "Usable space on backup save dir")
    public String getBackupUsableSpace() {
    	// N/A when backups are disabled or the backup dir could not be created.
    	return backupDir != null ? SizeUnit.humanize(backupDir.getUsableSpace()) : "N/A";
    }
}
