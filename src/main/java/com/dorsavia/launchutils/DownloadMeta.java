/*
 * Describes download metadata as string values looked up by key, some of which correspond to HTTP
 * header names.
 */
package com.dorsavia.launchutils;

import java.util.function.Supplier;

public interface DownloadMeta
{
    enum Key
    {
        TOOL_VERSION("X-Repo-Tool-Version"),
        TOOL_NAME("X-Repo-Tool-Name"),
        FILE_NAME(null),
        ERROR(null),
        SHA1("X-HS-SHA1");
        
        private final String httpHeader;
        private Key(String httpHeader){this.httpHeader=httpHeader;}
        public String getHttpHeader() {  return httpHeader; }
    }
    
    String get(Key key);

    /**
     * Calls the supplier only when get(key) returns null; a non-null value, even an empty one, is
     * returned as is.
     */
    public default String get(Key key,Supplier<String> defaultSupplier)
    {
    	String val = get(key);
    	return val != null ? val : defaultSupplier.get();
    }
}
