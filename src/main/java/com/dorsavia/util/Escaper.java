package com.dorsavia.util;

/** Used to escape a String */
public class Escaper {
    /** Escape a given string with '\' character. Same as calling escape(_s,_chars,'\')
     * @param _s the String to be escaped
     * @param _chars a String containing an ordered list of all characters to be escaped
     * @return the escaped String. See {@link Escaper#escape( String _s, String _chars, char _escChar )} for details
     * @see Escaper#escape( String _s, String _chars, char _escChar ) 
     */
    public static String escape( String _s, String _chars ) {
        return escape( _s, _chars, '\\' );
    }
    
    /** Escape a given object with '\' character. Same as calling escape(_s.toString(),_chars,'\'), or returns "null" if _s is null
     * @param _s the object to be escaped
     * @param _chars a String containing an ordered list of all characters to be escaped
     * @return the escaped String. See {@link Escaper#escape( String _s, String _chars, char _escChar )} for details
     * @see Escaper#escape( String _s, String _chars, char _escChar ) 
     */
    public static String escape( Object _s, String _chars) {
    	// A null declared as Object yields the text "null", whereas a null String passed to the
    	// String overload yields null.
    	if (_s==null) return "null";
        return escape( _s.toString(), _chars, '\\' );    	
    }

    /** 
     * @param _s the String to be escaped
     * @param _chars a String containing an ordered list of all characters to be escaped
     * @param _escChar character to be used as service character. Cannot be a part of _chars.
     * @return the string with _escChar character for every entry of _chars list. Returns null if _s is null.
     */
    public static String escape( String _s, String _chars, char _escChar ) {
    	
        if( _s == null ) {
            return null;
        }
        // end tracks the growing length, and i skips the inserted escape, so each original
        // character is examined once. For example, escape("a,b", ",") gives "a\,b".
        final StringBuilder buf = new StringBuilder( _s );
        int end = buf.length();
        for( int i = 0; i < end; i++ ) {
            if( _chars.indexOf( buf.charAt( i ) ) != -1 ) {
                buf.insert( i, _escChar );
                i++;
                end++;
            }
        }
        return buf.toString();
    }
    
    /** Unescape a given string with '\' character. Same as calling unescape(_s,_chars,'\')
     * @param _s the String to be unescaped
     * @param _chars a String containing an ordered list of all characters to be unescaped
     * @return the unescaped String. See {@link Escaper#unescape( String _s, String _chars, char _escChar )} for details
     */
    public static String unescape( String _s, String _chars ) {
        return unescape( _s, _chars, '\\' );
    }
    
    /** 
     * @param _s the String to be unescaped
     * @param _chars a String containing an ordered list of all characters to be unescaped
     * @param _escChar character to be used as service character. 
     * @return the string with the _escChar character removed before every entry of _chars list. Returns null if _s is null.
     */
    public static String unescape( String _s, String _chars, char _escChar ) {
    	
        if( _s == null ) {
            return null;
        }
        final StringBuilder buf = new StringBuilder( _s );
        // Stops one short of the end because each check reads i+1, so a trailing escape character
        // is kept. After a deletion, the escaped character moves to i and i++ skips it, so it is
        // never taken as a new escape. For example, unescape("a\,b", ",") gives "a,b".
        int end = buf.length()-1;
        for( int i = 0; i < end; i++ ) {
            if(buf.charAt(i)==_escChar && _chars.indexOf( buf.charAt( i+1 ) ) != -1 ) {
                buf.deleteCharAt( i );
                end--;
            }
        }
        return buf.toString();
    }
}
