/*
 * Turns byte arrays into printable text and back. A byte whose value is in the allowed set is
 * written as that character. Any other byte is written as % plus two lowercase hex digits. Runs of
 * equal bytes may be shortened to *count: followed by one encoded byte. The constructor fills two
 * 256-entry lookup tables that append reads for each byte, and toBytes reverses the format using
 * the static HEXA table.
 */
package com.dorsavia.util.codec;

import java.io.ByteArrayOutputStream;

public class AsciiTranscoder
{
    /**
     * chars[b] is the character written for byte b, or 0 when b must be escaped instead.
     */
    private final char[] chars = new char[256];
    /**
     * escs[b] holds the escape text for a byte not in chars, padded to two hex digits; for
     * example, 10 gives "%0a".
     */
    private final String[] escs = new String[256];
    public AsciiTranscoder()
    {
        this(DEFAULT_ALLOWED_CHARS);
    }
    public AsciiTranscoder(String allowedChars)
    {
        for(int i=0; i<chars.length; i++)
        {
            // indexOf(int) treats i as a character, so each byte value is tested against
            // allowedChars. toBytes reads '%' and '*' as markers, so a round trip holds only when
            // neither of them is allowed.
            if(allowedChars.indexOf(i)!=-1)
            {
                chars[i]=(char)i;
            }
            else if(i>=16)
            {
                escs[i]="%"+Integer.toHexString(i);
            }
            else
            {
                escs[i]="%0"+Integer.toHexString(i);
            }
        }
    }
    
    public final StringBuilder append(StringBuilder s, byte[] arr)
    {
        if(arr!=null)
        {
            return append(s, arr, 0, arr.length);
        }
        else
        {
            return s;
        }
    }
    public final StringBuilder append(StringBuilder s, byte[] arr, int offset, int length)
    {
        if(arr!=null)
        {
            // The end is clamped to the array, so a length that runs past it stops at the last
            // byte.
            int end=Math.min(length+offset, arr.length);
            for(int i=offset; i<end; i++)
            {
                int c = arr[i]&0xFF;
                
                // After run detection, i sits on the last byte of the run and count holds the
                // run's length.
                if(i<(end-1) && arr[i]==arr[i+1])
                {
                    int count=2;
                    i++;
                    while(i<(end-1) && arr[i+1]==arr[i])
                    {
                        i++;
                        count++;
                    }
                    // A run longer than four, or a run of escaped bytes, gets the prefix, and the
                    // code below then writes one encoded byte. For example, five 'A' bytes give
                    // "*5:A" and two 0x0A bytes give "*2:%0a".
                    if(count>4 || chars[c]==0)
                    {
                        s.append("*").append(count).append(':');
                    }
                    else
                    {
                        // A short run of an allowed character is cheaper written out in full, so
                        // three 'A' bytes stay "AAA".
                        for(int j=0; j<count; j++)
                        {
                            if(chars[c]!=0)
                            {
                                s.append(chars[c]);
                            }
                            else
                            {
                                s.append(escs[c]);
                            }
                        }
                        continue;
                    }
                }

                if(chars[c]!=0)
                {
                    s.append(chars[c]);
                }
                else
                {
                    s.append(escs[c]);
                }
            }
            
        }
        return s;
    }
    
    
    
    public final String toString(byte[] buf)
    {
        return append(new StringBuilder(), buf).toString();
    }
    public final String toString(byte[] buf, int offset, int length)
    {
        // length*3 is an initial capacity that fits the case where every byte is escaped as three
        // characters.
        return append(new StringBuilder(length*3), buf, offset, length).toString();
    }
    
    
    /**
     * Decodes text produced by append, reading length characters from start. Any character other
     * than the two markers is written as its low 8 bits.
     */
    public final byte[] toBytes(String s, int start, int length)
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream(s.length()*2);
        char[] arr = s.toCharArray();
        int end = start+length;
        for(int i=start; i<end; i++)
        {
            if(arr[i]=='%')
            {
                // The two hex digits after '%' form one byte through HEXA, and i+=2 then skips
                // them.
                int c = HEXA[arr[i+1]&0xFF]*16+HEXA[arr[i+2]&0xFF];
                out.write(c);
                i+=2;
            }
            else if(arr[i]=='*')
            {
                // Tracing "*5:A": i moves to '5', pos stops on ':', count is 5, and 'A' is written
                // five times. i is left on the last character used, which the loop increment then
                // passes.
                i++;
                int pos = i;
                while(pos<end && arr[pos]!=':')
                {
                    pos++;
                }
                // A run prefix with no ':' after the count is rejected.
                if(arr[pos]!=':')
                {
                    throw new RuntimeException("Invalid string format");
                }
                String sc = new String(arr, i, pos-i);
                int count=Integer.parseInt(sc);
                if(arr[pos+1]!='%')
                {
                    for(int j=0; j<count; j++)
                    {
                        out.write(arr[pos+1]&0xFF);
                    }
                    i=pos+1;
                }
                else
                {
                    // An escaped run byte spans pos+1 to pos+3, so i lands on its last hex digit.
                    int c = HEXA[arr[pos+2]&0xFF]*16+HEXA[arr[pos+3]&0xFF];
                    for(int j=0; j<count; j++)
                    {
                        out.write(c);
                    }
                    i=pos+3;
                }
            }
            else
            {
                out.write(arr[i]);
            }
        }
        
        return out.toByteArray();
    }
    
    public byte[] toBytes(String s)
    {
        return toBytes(s, 0, s.length());
    }
    
    public static final String DEFAULT_ALLOWED_CHARS = "@ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789 =/-+.,?:;$&#'";
    
    /**
     * HEXA maps '0'-'9', 'a'-'f' and 'A'-'F' to 0-15, so hex digits are accepted in either case.
     * Its size, 'f'+1, is the highest digit code plus one.
     */
    private static final int[] HEXA = new int['f'+1];
    static
    {
        for(int i=(int)'0'; i<=(int)'9'; i++)
        {
            HEXA[i]=i-(int)'0';
        }
        for(int i=(int)'a'; i<=(int)'f'; i++)
        {
            HEXA[i]=10+i-(int)'a';
        }
        for(int i=(int)'A'; i<=(int)'F'; i++)
        {
            HEXA[i]=10+i-(int)'A';
        }
    }
}
