/*
 * Encodes UTF-16 chars as UTF-8 bytes. encodeFromChars writes one to three bytes per char and four
 * per valid surrogate pair, calling parse to join the pair into one code point. The deprecated
 * instance methods hand off to it or to UnsafeTool.
 */
package com.dorsavia.util.codec;

import com.dorsavia.util.unsafe.UnsafeTool;

public final class UTF8Encoder
{
    /**
     * For a high surrogate followed by a low one inside [from, to), returns the pair's code point.
     * It returns -1 for a lone surrogate or a high surrogate in the last position. Any other char
     * comes back unchanged.
     */
    private static int parse(char c, char[] src, int from, int to)
    {
    	assert src[from] == c;
        if (Character.isHighSurrogate(c)) {
            if (to - from < 2)
            	return -1;
            char d = src[from + 1];
            if (Character.isLowSurrogate(d)) {
            	return Character.toCodePoint(c, d);
            }
            return -1;
        }

        if (Character.isLowSurrogate(c)) {
            return -1;
        }
        return c;
    }
    
    
    private static boolean isSurrogate(final int ch) {
    	return (ch >= 0xd800) && (ch <= 0xdfff);
    }
    
    /**
     * @deprecated Use one of UnsafeTool#encodeXXX methods instead
     */
    @Deprecated
    public int encodeString(final String s, final byte[] dst, int pos){
    	return UnsafeTool.encodeString(s, dst, pos);
    }
    
    /**
     * @deprecated Use {@link #encodeFromChars(char[], int, int, byte[], int, int)} instead
     */
    @Deprecated
    public int encode(final char[] src, int from, final int to, final byte[] buf, final int offset, final int limit){
    return encodeFromChars(src, from, to, buf, offset, limit);    	
    }
    /**
     * Encodes src[from, to) into buf starting at offset and returns the number of bytes written.
     * buf needs room for up to three bytes per char. For example, 'é' (0xE9) gives C3 A9.
     */
    public static int encodeFromChars(final char[] src, int from, final int to, final byte[] buf, final int offset, final int limit)
    {
    	int index = offset;
    	int c, codePoint;
    	while (from < to)
     	{
    		c = src[from];
    		if (c < 0x80){
    			buf[index++] = (byte)c;
    		} else if (c < 0x800) {
    			buf[index++] = (byte)(0xc0 | (c >> 6));
    			buf[index++] = (byte)(0x80 | (c & 0x3f));
    		} else if (isSurrogate((char)c)) {
    			codePoint = parse((char)c, src, from, to);
    			if (codePoint < 0){
    				// A lone surrogate makes the result 0, even though the bytes before it are
    				// already in buf.
    				return 0;
    			}
    			// For example, U+1F600 (chars D83D DE00) gives F0 9F 98 80. The extra from++ steps
    			// over the low surrogate as well.
    			buf[index++] = (byte)((codePoint >> 18) | 0xf0);
    			buf[index++] = (byte)(((codePoint >> 12) & 0x3f) | 0x80);
    			buf[index++] = (byte)(((codePoint >> 6)  & 0x3f) | 0x80);
    			buf[index++] = (byte)((codePoint & 0x3f) | 0x80);
    			from++;
    		} else {
    			buf[index++] = (byte)((c >> 12) | 0xe0);
    			buf[index++] = (byte)(((c >> 6) & 0x3f) | 0x80);
    			buf[index++] = (byte)((c & 0x3f) | 0x80);
    		}
    		from++;
    	 }
    	return index - offset;
     }

}
