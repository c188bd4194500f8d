/*
 * Renders log events through ConsolePrinter into a byte stream and compares them with lines built
 * by line(), then drives the string caches, the ASCII and UTF-8 codecs, the escaper and
 * StringUtils with fixed inputs, each traced to an exact string, byte array or instance identity.
 */
package com.dorsavia.util;

import com.dorsavia.logging.Log;
import com.dorsavia.logging.LogEventImpl;
import com.dorsavia.logging.Logging;
import com.dorsavia.logging.impl.async.ConsolePrinter;
import com.dorsavia.util.cache.BasicStringCache;
import com.dorsavia.util.codec.AsciiTranscoder;
import com.dorsavia.util.codec.UTF8Encoder;
import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import static org.junit.Assert.*;

/** The async console printer (on BytesBuilder), string caches, codecs and escaping. */
public class StringsAndBytesTest {

    /**
     * Expected line: the timestamp in the JVM's default time zone (23 characters), a space and the
     * level, padding to column 30, the thread name, padding to column 58, then the logger name and
     * the message.
     */
    private static String line(long t, String level, String thread, String msg) {
        StringBuilder b = new StringBuilder(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date(t)));
        b.append(' ').append(level);
        while (b.length() < 30) b.append(' ');
        b.append(thread);
        while (b.length() < 58) b.append(' ');
        return b.append("StringsAndBytesTest: ").append(msg).append('\n').toString();
    }

    @Test
    public void consolePrinterLines() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ConsolePrinter printer = new ConsolePrinter(out);
        Log log = Logging.get(StringsAndBytesTest.class);
        Thread me = Thread.currentThread();
        long t0 = 1_700_000_000_250L;
        printer.doLog(new LogEventImpl(log, 6, t0, "a first, rather long message", null, me, null));
        printer.doLog(new LogEventImpl(log, 6, t0 + 120, "h\u00e9llo \u2713 \ud83d\ude00", null, me, null));
        // Levels 6, 4 and 3 print as INFO, WARN and ERROR; a thread name longer than 26 characters
        // keeps only its last 26, whether it comes as a Thread or as a plain name.
        printer.doLog(new LogEventImpl(log, 4, t0 + 120, (Stringable) sb -> sb.append("built"), null, null,
                "a-very-long-thread-name-of-more-than-26-chars"));
        Thread named = new Thread("another-long-thread-name-e-over-26-chars");
        printer.doLog(new LogEventImpl(log, 6, t0 + 130, "named", null, named, null));
        // With a throwable, its toString follows on the next line, then its stack frames.
        printer.doLog(new LogEventImpl(log, 3, t0 + 5000, new StringBuilder("boom"), new IllegalStateException("bad"), me, null));
        String text = out.toString("UTF-8");
        String expected = line(t0, "INFO", me.getName(), "a first, rather long message")
                + line(t0 + 120, "INFO", me.getName(), "h\u00e9llo \u2713 \ud83d\ude00")
                + line(t0 + 120, "WARN", "name-of-more-than-26-chars", "built")
                + line(t0 + 130, "INFO", "hread-name-e-over-26-chars", "named")
                + line(t0 + 5000, "ERROR", me.getName(), "boom") + "java.lang.IllegalStateException: bad\n";
        assertTrue(text, text.startsWith(expected));
        assertTrue(text, text.contains("\tat com.dorsavia.util.StringsAndBytesTest.consolePrinterLines("));
    }

    @Test
    public void cachesCodecsAndEscaping() {
        byte[] buf = "xxhello worldxx".getBytes();
        ConcurrentStringCache cc = new ConcurrentStringCache(16, 1);
        // Takes bytes 2 to 12 of buf; equal bytes from another array return the same instance,
        // while the 10 bytes "hello worl" make a second entry.
        String s1 = cc.getString(buf, 2, 11);
        assertEquals("hello world", s1);
        assertSame(s1, cc.getString("hello world".getBytes(), 0, 11));
        assertNotSame(s1, cc.getString(buf, 2, 10));
        assertEquals(2, cc.size());

        BinStringFactory bf = new BinStringFactory();
        // Strips spaces at both ends, so "  key  " and "key" give one cached String.
        bf.setStrippable(" ", true, true);
        String b1 = bf.getString("  key  ".getBytes(), 0, 7);
        assertEquals("key", b1);
        assertSame(b1, bf.getString("key".getBytes(), 0, 3));

        // Holds 2 and drops the least recently used: re-interning "a" touches a, so "c" evicts b,
        // and a new "b" then comes back as itself.
        BasicStringCache lru = new BasicStringCache(2);
        String a = new String("a"), b = new String("b");
        assertSame(a, lru.intern(a));
        lru.intern(b);
        assertSame(a, lru.intern(new String("a")));
        lru.intern("c");
        assertEquals(2, lru.size());
        String b2 = new String("b");
        assertSame(b2, lru.intern(b2));

        AsciiTranscoder at = new AsciiTranscoder();
        byte[] data = {'A', 'B', 0, 0, 0, 'C', 'C', 'C', 'C', 'C', (byte) 200, '%'};
        String enc = at.toString(data);
        // Runs become *count:byte, so three zeros give *3:%00 and five Cs give *5:C; byte 200
        // becomes %c8 and '%' becomes %25.
        assertEquals("AB*3:%00*5:C%c8%25", enc);
        assertArrayEquals(data, at.toBytes(enc));

        char[] chars = "a\u00e9\u20ac\ud83d\ude00".toCharArray();
        byte[] out = new byte[16];
        // a, é, € and the emoji take 1, 2, 3 and 4 bytes, 10 in all; a lone high surrogate writes
        // 0 bytes.
        int n = UTF8Encoder.encodeFromChars(chars, 0, chars.length, out, 0, out.length);
        assertArrayEquals("a\u00e9\u20ac\ud83d\ude00".getBytes(StandardCharsets.UTF_8), Arrays.copyOf(out, n));
        assertEquals(0, UTF8Encoder.encodeFromChars(new char[]{'\ud800'}, 0, 1, out, 0, out.length));

        byte[] enc8 = new byte[32];
        int len8 = com.dorsavia.util.unsafe.UnsafeTool.encodeString("h\u00e9llo \u20ac", enc8, 0);
        assertArrayEquals("h\u00e9llo \u20ac".getBytes(StandardCharsets.UTF_8), Arrays.copyOf(enc8, len8));

        assertEquals("a\\,b\\=c", Escaper.escape("a,b=c", ",="));
        assertEquals("a,b=c", Escaper.unescape("a\\,b\\=c", ",="));
        assertEquals("null", Escaper.escape((Object) null, ","));
        assertEquals("a, b", StringUtils.join(", ", "a", "b"));
        // 1 h 2 min 3 s is 3723 s, returned in milliseconds.
        assertEquals(3_723_000, StringUtils.parseDuration("1h2m3s"));
    }
}
