package com.dorsavia.util;

/**
 * Factory to convert a part of a byte array into a string.
 * This provided interface offers a way to customize string creation,
 * by keeping a reference on all "created" strings from a byte array view.
 * It could be useful in some deserialization context to lower
 * GC activity of large strings.
 * 
 */
public interface StringFactory {


    /**
     * @param buffer  the byte buffer
     * @param offset the position for the first byte
     * @param length the number of bytes
     * @return the string that this bytes sequence represent
     */
    public String getString(byte[] buffer, int offset, int length);

    /**
     * @return the number of strings created so far for the same byte
     *         array
     */
    public int size();

	public String readWord(byte[] buffer, int[] offset);

	public String readString(byte[] buffer, int[] offset);


}
