package com.dorsavia.util;

import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.concurrent.atomic.AtomicLong;

/**
 * A class that can be used to generate String ids from a counter.
 * <p>
 * It maintains an internal counter and a maximal length. The generator will fail
 * if it needs to go over the maximal length.
 * <p>
 * The generation of ids is thread safe.
 *
 */
public class StringGenerator
{
    private static final Log log = Logging.get(StringGenerator.class);

    /**
     * Sorted digits. A character's value is its index in sorted order, which lets parse use
     * binarySearch.
     */
    private final char[] udChars;

    private final int base;

    private final AtomicLong counter;

    /**
     * One buffer per thread, pre-filled with the prefix, so concurrent encode calls do not share
     * digits.
     */
    private final ThreadLocal<char[]> buffer;

    private final String prefix;

    private final int offset;

    private boolean padEnabled;

    private char padChar;

    private final int maxLength;

    /**
     * Create a string generator.
     *
     * @param udCharset the characters allowed in the string
     * @param maxLength the maximal length of the generated ids
     * @param prefix an optional prefix (may be null)
     */
    public StringGenerator(String udCharset, final int maxLength, final String prefix)
    {
        this.maxLength = maxLength;
        udChars = genChars(udCharset);

        this.prefix = prefix;
        this.offset = prefix == null ? 0 : prefix.length();

        base = udChars.length;

        if (offset >= maxLength) {
            throw new IllegalArgumentException("Prefix too long: maxLength=" + maxLength + " and prefix=" + prefix);
        }

        long combis = getMaximumCombinations();
        counter = new AtomicLong(calcInitialCounter(combis));
        buffer = new ThreadLocal<char[]>() {
            @Override
            protected char[] initialValue()
            {
                char[] buf = new char[maxLength];
                if (prefix != null) prefix.getChars(0, prefix.length(), buf, 0);

                return buf;
            }};

        if (log.isDebugEnabled()) {
            log.debug("%d possible ID combinations. Starting at index %s = '%s'", combis, counter, encode(counter.get()));
        }
    }

    public long getMaximumCombinations()
    {
        // Number of values fitting in the free length, e.g. base 36, maxLength 8 and no prefix
        // give 36^8 = 2821109907456. The long cast saturates at Long.MAX_VALUE for larger results.
        return (long) Math.pow(base, maxLength - offset);
    }

    /**
     * Generates the next id.
     *
     * @return the generated string
     */
    public String generate()
    {
        // The first id uses the initial counter plus one.
        return encode(counter.incrementAndGet());
    }

    public static long calcInitialCounter(long combinationsCount)
    {
        // always starting with 0 does not really make sense:
        // start in a time dependent range to reduce collisions between generators
        // which do not persist their counter
        long val = Long.parseLong(new SimpleDateFormat("HHddmmssSSS").format(new Date())) * 100L;
        if (val < 0) {
        	// in case the pattern contains the sign
        	val = -val;
        }
        // With 2821109907456 combinations the limit is 940369969152, so 1423050712300 is cut once
        // to 142305071230.
        while (val > (combinationsCount / 3)) {
        	// keep the start value well below the number of possible combinations
        	val = val / 10;
        }
        return val;
    }

    /**
     * Does the same as the {@link #generate()} method, but encodes the given counter value.
     *
     * @param val the counter value
     * @return the encoded string
     */
    public String encode(long val)
    {
        char[] buf = buffer.get();
        int cur = encodeInto(buf, offset, val);

        // The string covers the prefix plus the digits written by this call, not the whole buffer.
        return new String(buf, 0, cur + offset);
    }

    private int encodeInto(char[] buf, int offset, long val) {
        int cur = offset;
        try {
            // Digits are written least significant first, e.g. charset "0123456789" and value 123
            // give "321".
            do {
                // BEWARE: if we want to keep id sorted, we need to take care of last characters!
                buf[cur++] = udChars[(int) (val % base)];
                val /= base;
            } while (val > 0);

            if (padEnabled)
            {
                // Padding goes after the most significant digit, so parse must strip it from the
                // end.
                while (cur < maxLength) {
                    buf[cur++] = padChar;
                }
            }
        }
        catch (ArrayIndexOutOfBoundsException e)
        {
            String msg = "Can't generate more ids. All possible values have been assigned"
                    + " (maxLength=" + maxLength + " charset=" + Arrays.toString(udChars) +")";
            log.error(msg);
            throw new RuntimeException(msg);
        }
        // Number of characters written after offset, padding included.
        return cur - offset;
    }

    /**
     * Generates next id directly in output buffer.
     *
     * @param buf output buffer
     * @param offset buffer's offset
     * @return the number of characters written to the buffer
     */
    public int generate(char[] buf, int offset) {
        return encodeInto(buf, offset, counter.incrementAndGet());
    }

    private static char[] genChars(String udCharset)
    {
        char[] chars = new char[udCharset.length()];
        udCharset.getChars(0, chars.length, chars, 0);

        Arrays.sort(chars);

        return chars;
    }

    public char[] getBuffer()
    {
        return buffer.get();
    }

    public void setPadChar(char c)
    {
        padEnabled = true;
        padChar = c;
    }

    /**
     * Get the current value of the counter.
     *
     * @return the current counter value
     */
    protected long getCounter()
    {
        return counter.get();
    }

    /**
     * Set the current value of the counter.
     *
     * @param value the value to set
     * @return the previous value
     */
    protected long setCounter(final long value)
    {
        long old = counter.getAndSet(value);
        if (old != value && log.isDebugEnabled()) log.debug("Counter updated from " + old + " to " + value);
        return old;
    }

    public long parse(final String id)
    {
        if (prefix != null && !id.startsWith(prefix))
            throw new IllegalArgumentException("Missing prefix \""+ prefix + "\" in " + id);

        char[] chars = id.toCharArray();
        int length = chars.length;
        int start = offset;

        // NB We have to skip the padding, if enabled !
        int i = length - 1;
        if (padEnabled) {
            // The i > start bound keeps at least one digit, so an id consisting only of pad
            // characters parses as that character's value.
            while (i > start && chars[i] == padChar) {
                --i;
            }
        }

        // the most significant digit is the last one
        long value = 0;
        // Reads from the end back to the prefix, reversing the order encodeInto wrote, e.g. "321"
        // gives 123.
        for (; i >= start; i--)
        {
            int val = Arrays.binarySearch(udChars, chars[i]);
            if (val < 0) throw new IllegalArgumentException("Character not allowed '"+ chars[i] +"' in " + id);
            value = (value * base) + val;
        }
        return value;
    }

}
