/*
 * Values are byte arrays stored under string keys, with UTF-8 and Serializer-based shortcuts;
 * beginTransaction, commit and rollback bracket a group of changes. Because the store is
 * Closeable, it can be used in try-with-resources, and dispose comes from Disposeable.
 */
package com.dorsavia.util.ffs;

import com.dorsavia.io.Serializer;
import com.dorsavia.util.Disposeable;

import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

/**
 * Simple key/value store backed by a file, with transaction support.
 */
@SuppressWarnings("all")
public interface FFS
	extends Closeable, Disposeable {

	/**
	 * List the stored keys
	 */
	String[] list();

	void store( String key , byte[] buf ) throws IOException;

	/**
	 * Stores len bytes of buf starting at index off; FFSBenchIO uses this to write chunks with
	 * shifting offsets.
	 */
	void store( String key , byte[] buf , int off , int len )
		throws IOException;

	void storeUTF8( String key , String value )
		throws UnsupportedEncodingException , IOException;

	void storeObject( String key , Object value , Serializer s )
		throws IOException;

	byte[] cat( String key ) throws IOException , FileNotFoundException;

	void delete( String path ) throws IOException;

	boolean contains( String path );

	void close() throws IOException;

	/**
	 * FFSBenchIO calls this in a finally block to discard its temporary benchmark store.
	 */
	void destroy() throws IOException;

	boolean isReadOnly();

	File getFile();

	void beginTransaction() throws IOException;

	void commit() throws IOException;

	void rollback() throws IOException;

	void snap( );

	String getString( String key ) throws IOException;

	void clear() throws IOException;

	void sync() throws IOException;

	void sync( boolean syncFileSystem ) throws IOException;

	void copyTo(File dest,boolean bufferize) throws IOException;
	boolean isDestroyed();
	boolean isClosed();
	boolean isEmpty();
}
