/*
 * Formats log events into one reusable BytesBuilder and writes it to a RollingOutputStream, in
 * fixed columns: date, level, thread, short category, message, stack trace. When a field repeats
 * the previous line's, the position jumps past it and the bytes left from that line are kept.
 * After each write the LogFileManager rolls the file once the byte count reaches the roll size, or
 * else one flush is scheduled on the queue. Buffer and "previous" fields are unguarded, so calls
 * must not overlap.
 */
package com.dorsavia.logging.impl.async;

import com.dorsavia.event.IEventQueue;
import com.dorsavia.logging.AbstractLogger;
import com.dorsavia.logging.LogEvent;
import com.dorsavia.util.BytesBuilder;
import com.dorsavia.util.Stringable;
import com.dorsavia.util.unsafe.UnsafeTool;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Calendar;

public class ConsolePrinter implements LogPrinter, Runnable {
    /** max size of the thread name (trailing characters are kept) */
    private static final int MAX_THREAD_NAME = 26;
    /** space used for the date */
    private static final int DATE_LEN = 23;
    /** space used for the level : [ERROR] */
    private static final int LEVEL_LEN = 5;
    /** aligned column after the level */
    public static final int ALIGN_LEVEL = DATE_LEN + 1 + LEVEL_LEN;
    /**
     * The level ends at column 29 (23 date, 1 space, 5 level); the thread name is padded to 57, so
     * text resumes at 58.
     */
    private static final int ALIGN_THREAD_NAME = ALIGN_LEVEL + 28;

    private final RollingOutputStream out;
    private final StringBuilder  sb = new StringBuilder(1024);
    private final BytesBuilder   bb = new BytesBuilder(1024);
    private final Calendar cal = Calendar.getInstance();
    private boolean flushScheduled;
    private final IEventQueue queue;
    private long rollSize;
    private LogFileManager mgr;

    public ConsolePrinter(RollingOutputStream out, IEventQueue queue) {
        this.queue = queue;
        this.out = out;
    }

    public ConsolePrinter(OutputStream out) {
        // With no queue, flushLater flushes the stream after every write.
        this.out = new RollingOutputStream(out, 64 << 10);
        this.queue = null;
    }

    @Override
    public void setRollFiles(long rollSize, LogFileManager mgr) {
        this.rollSize = rollSize;
        this.mgr = mgr;
    }

    public void doLog(BytesBuilder bytes) {
        flush(bytes);
    }

    @Override
    public void doLog(LogEvent e) {
        BytesBuilder b = bb;
        b.reset(); // must be called synchronously
        appendDate(e.getTimestamp());
        appendLevel(e.getLevel());
        appendThread(e);
        appendCategory(e.getShortCategory());
        appendMessage(e);
        b.newLine();
        appendThrowable(e);
        flush(); // callee thread
    }

    public void flush() {
        flush(bb);
    }
    private void flush(BytesBuilder bytes) {
        try {
            bytes.writeTo(out);
            if (mgr != null && out.getBytesWritten()>= rollSize) {
                mgr.rollFile();
            }
            else {
                flushLater();
            }
        }
        catch (Throwable t) {
            // Errors are printed rather than thrown, so a failing write does not reach the queue
            // task or caller.
            t.printStackTrace();
        }
    }

    private void appendThrowable(LogEvent e) {
        if (e.getThrowable() != null)
            bb.appendStackTrace(e.getThrowable());
    }

    private long previousTime;

    /**
     * optim: check if delta is positive and < 1s, then only update milliseconds
     * @param time
     */
    public void appendDate(long time) {
        // Example: previousTime 10_500, time 10_750: delta 250 and 750 > 500, so 20 bytes are
        // skipped and only the last three digits rewritten; at 11_200 the value 200 is below 500,
        // the second has changed, and the full calendar is written.
        long delta = time - previousTime;
        long micros = time % 1000;
        if (delta == 0) {
            bb.skip(DATE_LEN);
        }
        else if (delta < 1000 && delta > 0 && micros > previousTime % 1000) {
            bb.skip(20).append3((int) micros);
        }
        else {
            cal.setTimeInMillis(time);
            bb.appendCalendar(cal);
        }
        previousTime = time;
    }

    private String previousCategory;
    private int previousMessagePosition;
    public void appendMessage(LogEvent e) {
        BytesBuilder bb = this.bb;
        if (e.getMessage() instanceof Stringable) {
            StringBuilder s = sb;
            s.setLength(0);
            ((Stringable) e.getMessage()).append(s);
            bb.encode(s);
        }
        else if (e.getMessage() instanceof StringBuilder) {
            StringBuilder s = (StringBuilder) e.getMessage();
            bb.encode(s);
        }
        else {
            bb.append(e.getMessage());
        }
    }
    public void appendCategory(String category) {
        // Compared by reference: an AsyncLogger always passes its one shortCategory object, so
        // repeated lines match; an equal string in another object is written again.
        if (previousCategory != category) {
            bb.append(category).append(':').append(' ');
            previousCategory = category;
            previousMessagePosition = bb.position();
        }
        else {
            // Reusing the old category bytes works because date, level and thread end at the same
            // columns on every line.
            bb.position(previousMessagePosition);
        }
    }
    /** the currently displayed thread name */
    private Thread previousThread;
    public void appendThread(Thread thread) {
        if (previousThread != thread) {
            UnsafeTool.appendThreadName(bb, thread, MAX_THREAD_NAME).align(ALIGN_THREAD_NAME).space();
            previousThread = thread;
        }
        else {
            // Same thread as the previous line: its name is already in place, so jump to column
            // 58.
            bb.position(ALIGN_THREAD_NAME + 1);
        }
    }
    public void appendThread(LogEvent e) {
        Thread thread = e.getThread();
        if (thread != null) {
            appendThread(thread);
        }
        else {
            appendThreadName(e.getThreadName());
        }
        // A null thread is stored too, so the next event carrying a real thread writes its name.
        previousThread = thread;
    }
    private void appendThreadName(String name) {
        if (name.length() > MAX_THREAD_NAME) {
            bb.append(name.substring(name.length() - MAX_THREAD_NAME));
        }
        else {
            bb.append(name);
        }
        // Pads to 58 with no extra space, the column appendThread reaches after its space.
        bb.align(ALIGN_THREAD_NAME + 1);
    }
    /** the currently displayed level */
    private int previousLevel;
    public void appendLevel(int level) {
        if (previousLevel != level) {
            // no need to encode
            bb.append(' ').append(AbstractLogger.levelToString(level)).align(ALIGN_LEVEL).space();
            previousLevel = level;
        }
        else {
            // Same level: jump to column 30, past the level and its trailing space.
            bb.position(ALIGN_LEVEL + 1);
        }
    }

    /**
     * Writes and flushes at once, without the roll check or the queue, then clears the buffer.
     */
    public void _testFlush() throws IOException {
        bb.writeTo(out);
        out.flush();
        bb.reset();
    }

    private void flushLater() {
        if (queue != null) {
            // At most one flush task is pending; run clears the flag so a later write can schedule
            // another.
            if (!flushScheduled) {
                flushScheduled = true;
                queue.execute(this);
            }
        }
        else {
            run();
        }
    }

    @Override public void run() {
        flushScheduled = false;
        try {out.flush();} catch (IOException e) {e.printStackTrace();}
    }

    public BytesBuilder getBytesBuilder() {
        return bb;
    }

    public RollingOutputStream getOutput() {
        return out;
    }

}
