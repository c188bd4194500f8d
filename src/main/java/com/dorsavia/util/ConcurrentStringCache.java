/*
 * Turns byte ranges into Strings and reuses one String for each distinct byte content through a
 * concurrent map. Each thread looks up with its own mutable key, so a hit allocates nothing. On a
 * miss the key is cloned before it goes into the map, because the next call on the same thread
 * updates the thread-local key in place.
 */
package com.dorsavia.util;

import java.nio.charset.Charset;
import java.util.concurrent.ConcurrentHashMap;

public class ConcurrentStringCache extends AbstractStringFactory {
	final private ConcurrentHashMap<MutableByteString,String> cache;
	
	private Charset charset;
	
	public ConcurrentStringCache(int capacity, int concurrencyLevel) {
		this(capacity,concurrencyLevel,Charset.defaultCharset());
	}
	
	public ConcurrentStringCache(int capacity, int concurrencyLevel,Charset charset) {
		this.charset=charset;
		this.cache = new ConcurrentHashMap<MutableByteString, String>(capacity,0.75f,concurrencyLevel);
	}	
	
	private final static ThreadLocal<MutableByteString> KEY = new ThreadLocal<MutableByteString>() {
		@Override
		protected MutableByteString initialValue() {
			return new MutableByteString();
		}
	};	
    
    final public String getString(byte[] buf, int offset, int length) {
    	// Single bytes are handed to the inherited getChar and never reach the map.
    	if (length==1) return getChar(buf[offset]);
    	MutableByteString k = KEY.get();
    	k.update(buf, offset, length);
    	String s = cache.get(k);
    	if (s!=null) return s;
    	// If another thread inserted the same content between get and putIfAbsent, its String is
    	// returned instead of s, so all callers share one instance.
    	String prev = cache.putIfAbsent(k.clone(), s=new String(buf,offset,length,this.charset)); 
    	return prev!=null ? prev : s;
    }
	
    public int size() {
    	return cache.size();
    }
	
}
