package com.dorsavia.util.persist;

import com.dorsavia.util.PropertyInfo;
import com.dorsavia.util.PropertyInfoLoader;

/**
 * Property descriptors for persistence settings; the second argument to each get is the default
 * handed to the loader. Static fields initialise in textual order, so _L must stay declared before
 * every constant that reads it.
 */
public interface PersistencePI {
	/**
	 * Loader of default values for persistence properties.
	 */
	static final PropertyInfoLoader _L = new PropertyInfoLoader(PersistencePI.class, "/icapi-ffs/pty_Persistence.xml");

	
	/**
	 * Name of the module.
	 */
	static final PropertyInfo NAME = _L.get("name", null);

	/**
	 * Directory where data are saved by default.
	 */
	static final PropertyInfo SAVE_DIR = _L.get("saveDir", ".");
	
	/**
	 * Directory where backups are saved by default.
	 * If null is set, then backup will not be used.
	 */
	static final PropertyInfo BACKUP_SAVE_DIR = _L.get("backupSaveDir", null);
	
	/**
	 * Period of backup executions (by backup thread). 
	 */
	static final PropertyInfo BACKUP_PERIOD = _L.get("backupPeriod", "30s");

	
	/**
	 * Duration during which expired data are kept (whether in memory or on disk).
	 */
	static final PropertyInfo KEEP_EXPIRED_DATA = _L.get("keepExpiredData", "5");
	
	
	/**
	 * Class of the FFS factory.
	 */
	static final PropertyInfo FFS_FACTORY_CLASS = _L.get("ffsFactoryClass", null);
	
	
	
	/**
	 * Internal property holding the module Id.
	 */
	static final PropertyInfo _MODULE_ID = _L.get("moduleId", null);
	
	
	/**
	 * Internal property holding the module sequence number.
	 */
	static final PropertyInfo _PASSIVE_SEQUENCE_NUMBER = _L.get("passiveSequenceNumber", null);
}
