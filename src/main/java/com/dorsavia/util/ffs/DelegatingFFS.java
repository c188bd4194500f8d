package com.dorsavia.util.ffs;

import com.dorsavia.util.Check;
import com.dorsavia.util.ffs.journal.AbstractFFS;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Forwards every FFS call to the wrapped store. Subclasses override only the calls they need to
 * change.
 */
public class DelegatingFFS
	extends AbstractFFS
	implements FFS {

	protected final FFS ffs;

	public DelegatingFFS(FFS ffs) {
		// The wrapped store is fixed for the life of this object.
		this.ffs = Check.notNull(ffs);
	}
	/* (non-Javadoc)
	 * @see com.dorsavia.util.ffs.FFS#beginTransaction()
	 */
	@Override
	public void beginTransaction() throws IOException {
		ffs.beginTransaction();
	}

	/* (non-Javadoc)
	 * @see com.dorsavia.util.ffs.FFS#cat(java.lang.String)
	 */
	@Override
	public byte[] cat(String key) throws IOException, FileNotFoundException {
		return ffs.cat(key);
	}
	/* (non-Javadoc)
	 * @see com.dorsavia.util.ffs.FFS#getString(java.lang.String)
	 */
	@Override
	public String getString(String key) throws IOException {
		return ffs.getString(key);
	}
	/* (non-Javadoc)
	 * @see com.dorsavia.util.Disposeable#dispose()
	 */
	@Override
	public void dispose() throws Exception {
		// dispose goes through close(), so a subclass that overrides close also changes what
		// dispose does.
		close();
	}
	/* (non-Javadoc)
	 * @see com.dorsavia.util.ffs.FFS#close()
	 */
	@Override
	public void close() throws IOException {
		ffs.close();
	}
	/* (non-Javadoc)
	 * @see com.dorsavia.util.ffs.FFS#commit()
	 */
	@Override
	public void commit() throws IOException {
		ffs.commit();
	}
	/* (non-Javadoc)
	 * @see com.dorsavia.util.ffs.FFS#contains(java.lang.String)
	 */
	@Override
	public boolean contains(String path) {
		return ffs.contains(path);
	}
	/* (non-Javadoc)
	 * @see com.dorsavia.util.ffs.FFS#delete(java.lang.String)
	 */
	@Override
	public void delete(String path) throws IOException {
		ffs.delete(path);
	}
	/* (non-Javadoc)
	 * @see com.dorsavia.util.ffs.FFS#destroy()
	 */
	@Override
	public void destroy() throws IOException {
		ffs.destroy();
	}
	/* (non-Javadoc)
	 * @see com.dorsavia.util.ffs.FFS#getFile()
	 */
	@Override
	public File getFile() {
		return ffs.getFile();
	}
	/* (non-Javadoc)
	 * @see com.dorsavia.util.ffs.FFS#isReadOnly()
	 */
	@Override
	public boolean isReadOnly() {
		return ffs.isReadOnly();
	}
	/* (non-Javadoc)
	 * @see com.dorsavia.util.ffs.FFS#list()
	 */
	@Override
	public String[] list() {
		return ffs.list();
	}
	/* (non-Javadoc)
	 * @see com.dorsavia.util.ffs.FFS#rollback()
	 */
	@Override
	public void rollback() throws IOException {
		ffs.rollback();
	}
	/* (non-Javadoc)
	 * @see com.dorsavia.util.ffs.FFS#store(java.lang.String, byte[])
	 */
	@Override
	public void store(String key, byte[] buf) throws IOException {
		ffs.store( key , buf );
	}
	/* (non-Javadoc)
	 * @see com.dorsavia.util.ffs.FFS#store(java.lang.String, byte[], int, int)
	 */
	@Override
	public void store(String key, byte[] buf, int off, int len)
			throws IOException {
		ffs.store( key , buf , off , len );
	}

	/* (non-Javadoc)
	 * @see com.dorsavia.util.ffs.FFS#snap()
	 */
	@Override
	public void snap() {
		ffs.snap();
	}
	/* (non-Javadoc)
	 * @see com.dorsavia.util.ffs.FFS#clear()
	 */
	@Override
	public void clear() throws IOException {
		ffs.clear();
	}
	/* (non-Javadoc)
	 * @see com.dorsavia.util.ffs.FFS#sync()
	 */
	@Override
	public void sync() throws IOException {
		ffs.sync();
	}
	/* (non-Javadoc)
	 * @see com.dorsavia.util.ffs.FFS#sync(boolean)
	 */
	@Override
	public void sync(boolean syncFileSystem) throws IOException {
		ffs.sync( syncFileSystem );
	}
	/* (non-Javadoc)
	 * @see com.dorsavia.util.ffs.FFS#copyTo(java.io.File, boolean)
	 */
	@Override
	public void copyTo(File dest, boolean bufferize) throws IOException {
		ffs.copyTo( dest , bufferize);
	}
	/**
	 * @return the ffs
	 */
	public FFS getFFS() {
		// Gives direct access to the wrapped store. Calls made on it bypass any overrides in a
		// subclass.
		return ffs;
	}
	/* (non-Javadoc)
	 * @see com.dorsavia.util.ffs.FFS#isDestroyed()
	 */
	@Override
	public boolean isDestroyed() {
		return ffs.isDestroyed();
	}
	/* (non-Javadoc)
	 * @see com.dorsavia.util.ffs.FFS#isClosed()
	 */
	@Override
	public boolean isClosed() {
		return ffs.isClosed();
	}
	/* (non-Javadoc)
	 * @see com.dorsavia.util.ffs.FFS#isEmpty()
	 */
	@Override
	public boolean isEmpty() {
		// storeUTF8 and storeObject are not forwarded here. They are inherited from AbstractFFS.
		return ffs.isEmpty();
	}
}
