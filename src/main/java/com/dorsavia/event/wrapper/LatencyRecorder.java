/*
 * Collects per-task latencies in nanoseconds and reports them on two fixed-rate schedules run by a
 * shared timer. Every sampling period, the recorder's interval histogram is swapped out, appended
 * to an HdrHistogram log file and added into a cumulative histogram. Every logging period, rate
 * and percentile figures from that cumulative histogram are logged. dispose stops both tasks and
 * closes the file.
 */
package com.dorsavia.event.wrapper;

import com.dorsavia.logging.Log;
import com.dorsavia.timer.ll.LLTimer;
import com.dorsavia.timer.ll.SharedTimer;
import com.dorsavia.timer.ll.Task;
import com.dorsavia.util.DateFormats;
import com.dorsavia.util.Dispose;
import com.dorsavia.util.appctx.AppContext;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.HdrHistogram.Histogram;
import org.HdrHistogram.HistogramLogWriter;
import org.HdrHistogram.SingleWriterRecorder;

public class LatencyRecorder {

    private final Log log;
    private final String name;

    /**
     * Both histograms keep two significant decimal digits; totalHistogram holds every completed
     * interval since construction.
     */
    private final Histogram totalHistogram = new Histogram(2);
    private final SingleWriterRecorder recorder = new SingleWriterRecorder(2);
    private final HistogramLogWriter histogramWriter;

    private Task rollTask;
    private Task logTask;

    private final Runnable rollHistogram = new Runnable() {
        @Override
        public void run() {
            logHistogram();
        }
    };
    private final Runnable periodicLog = new Runnable() {
        @Override
        public void run() {
            logOverall();
        }
    };
    private String startDate;
    /**
     * Handed back to getIntervalHistogram so the previous interval's histogram is recycled; it is
     * null before the first roll.
     */
    private Histogram periodHistogram;

    public LatencyRecorder(final AppContext ctx, final String name, final Log logger,
            final long samplingPeriod, final long loggingPeriod, final TimeUnit unit,
            final File histogramDir) throws IOException {
        // The log file is opened before either task is scheduled; on an IOException the half-built
        // object is disposed and the exception rethrown.
        try {
            this.name = name;
            this.log = logger;
            long now = System.currentTimeMillis();
            totalHistogram.setStartTimeStamp(now);
            this.startDate = DateFormats.TIMESTAMP_ISO8601.format(new Date(now));
            this.histogramWriter = initWriter(histogramDir);

            final LLTimer timer = SharedTimer.get(ctx, "LatencyRecorder", 100L);
            // Each task first runs one full period after construction, then repeats at a fixed
            // rate.
            this.rollTask = timer.scheduleAtFixedRate(rollHistogram, samplingPeriod, samplingPeriod,
                    unit);
            this.logTask = timer.scheduleAtFixedRate(periodicLog, loggingPeriod, loggingPeriod,
                    unit);
        } catch (final IOException ex) {
            Dispose.dispose(this);
            throw ex;
        }
    }

    public void record(long roundtripNano) {
        // SingleWriterRecorder expects its values from one thread at a time.
        recorder.recordValue(roundtripNano);
    }

    private void logOverall() {
        try {
            // time is in milliseconds, so events/time*1000 gives events per second: 5000 events
            // over 2000 ms gives 2500. Dividing nanoseconds by 1000 gives microseconds, so 250000
            // ns prints as 250.0us. Because the numerator is a double, 0 elapsed ms gives Infinity
            // or NaN rather than an exception.
            double totalEvents = totalHistogram.getTotalCount();
            long time = System.currentTimeMillis() - totalHistogram.getStartTimeStamp();
            log.info("%s: latency since %s: [events=%d, avg=%.1f event/s, mean_latency=%.1fus, "
                            + "1%%=%.1fus 90%%=%.1fus 99%%=%.1fus 99.9%%=%.1fus]",
                        name,
                        startDate,
                        (long) totalEvents,
                        totalEvents / time * 1000,
                        totalHistogram.getMean() / 1000,
                        totalHistogram.getValueAtPercentile(1) / 1000.0,
                        totalHistogram.getValueAtPercentile(90) / 1000.0,
                        totalHistogram.getValueAtPercentile(99) / 1000.0,
                        totalHistogram.getValueAtPercentile(99.9) / 1000.0);
        } catch (final Exception e) {
            log.error(e);
        }
    }

    private void logHistogram() {
        // Returns the counts since the previous call and resets the recorder, so each logged line
        // covers one interval. The figures in logOverall therefore lag by up to one sampling
        // period.
        periodHistogram = recorder.getIntervalHistogram(periodHistogram);
        histogramWriter.outputIntervalHistogram(periodHistogram);
        totalHistogram.add(periodHistogram);
    }

    private HistogramLogWriter initWriter(File histogramDir) throws IOException {
        histogramDir.mkdirs();
        int count = 0;
        File file;
        String fileName = name;
        // pick the first file name not yet taken
        do {
            // For name q, if q-0.hlog exists and q-1.hlog does not, the log is written to
            // q-1.hlog.
            file = new File(histogramDir, fileName + "-" + (count++) + ".hlog");
        } while (file.exists());
        HistogramLogWriter writer = new HistogramLogWriter(new FileOutputStream(file));
        writer.outputComment(name + " latency histogram");
        writer.outputLogFormatVersion();
        writer.outputStartTime(System.currentTimeMillis());
        return writer;
    }

    public void dispose() {
        // Stops both periodic tasks, then closes the histogram log.
        Dispose.dispose(this.rollTask, this.logTask);
        // The writer is null when opening the file failed and the constructor disposed the
        // half-built object.
        if (this.histogramWriter != null) {
            this.histogramWriter.close();
        }
    }
}
