/*
 * Builds slice responses as Config objects, either from a byte range of a file or from a fixed
 * string. read first compares the file's modification time with the request's, and answers
 * unchanged without opening the file when they match. getPosition then turns mode, offset and
 * maxSize into a start and stop, and read moves the start forward past the next line break so the
 * slice begins on a whole line. Outcomes such as a bad range or a missing file are reported
 * through STATUS.
 */
package com.dorsavia.soa.fileslice;

import com.dorsavia.fmk2.util.cfg.Config;
import com.dorsavia.fmk2.util.cfg.util.Configs;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;

import java.io.EOFException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

public class FileSliceUtil {
	private final static Log log = Logging.get(FileSliceUtil.class);

	public static Config read(File file, int runId, GetFileSlice req)
		throws IOException
	{

		long lastModified = file.lastModified();
		Config res = Configs
			.create(FS.FileSlice.TIMESTAMP, Long.valueOf(lastModified),
				FS.FileSlice.FILE_NAME, req.getFileName(), FS.FileSlice.RUN_ID, Integer
					.valueOf(runId));
		if (lastModified == req.getLastModified()) {
			FS.FileSlice.STATUS.set(res, "unchanged");
			return res;
		}

		try (RandomAccessFile io = new RandomAccessFile(file, "r")) {
			long fileLength = io.length();
			long p[] = getPosition(req, fileLength);
			long startPos = p[0];
			long stopPos = p[1];
			int len = (int) (stopPos - startPos);
			int initialLen = len;
			// A zero or negative length covers an empty file, an offset at or past the end, or a
			// tail start position at or beyond the stop.
			if (!(len > 0)) {
				if (log.isDebugEnabled()) {
					log.debug("Ignoring request with length " + len);
				}
				FS.FileSlice.STATUS.set(res, "Invalid position");
				return res;
			}

			boolean isStartOfLine = isStartOfLine(io, startPos);
			// isStartOfLine moves the file pointer, so the pointer is set back to the start before
			// reading.
			io.seek(startPos);

			// Example: for a range 700..1000 whose first newline is at byte 749, the 49 bytes and
			// the newline are dropped, leaving len 250 from position 750.
			if (!isStartOfLine && startPos > 0) {
				try {
					// Find the first whole line
					while (io.readByte() != '\n') {
						len--;
					}
					// If we've found a newline inside the file
					// Decrease len by one to avoid reading
					// the newline character
					if (--len > 0) {
						startPos = io.getFilePointer();
					} else {
						log
							.warn(
								"Found a long line (> %d) at index %d in %s",
								req.getMaxSize(), startPos, file);
						// There is no line break inside the range, so the slice keeps its original
						// start and may begin mid-line.
						len = initialLen;
						io.seek(startPos);
					}

				} catch (EOFException e) {
					// Avoid throwing a fit
					len = initialLen;
					io.seek(startPos);
				}
			}
			byte buf[] = new byte[len];
			// read may return fewer bytes than asked; the returned count sets both the stop offset
			// and the text length.
			len = io.read(buf, 0, len);
			if (len == -1) {
				FS.FileSlice.STATUS.set(res, "End of file");
				return res;
			}
			FS.FileSlice.FILE_SIZE.set(res, fileLength);
			FS.FileSlice.START_OFFSET.set(res, startPos);
			FS.FileSlice.STOP_OFFSET.set(res, startPos + len);
			// The bytes are decoded with the platform default charset.
			FS.FileSlice.DATA.set(res, new String(buf, 0, len));
			return res;
		} catch (FileNotFoundException e) {
			log.warn("File not found: " + file);
			FS.FileSlice.STATUS.set(res, "not found");
			FS.FileSlice.DATA.set(res, "File not found: " + file);
			return res;
		}
	}

	private static boolean isStartOfLine(RandomAccessFile io, long position)
		throws IOException
	{
		if (position <= 0) {
			return true;
		}
		io.seek(position - 1);
		return io.readByte() == '\n';
	}

	/**
	 * Answers unchanged only when the request carries a positive timestamp equal to the one used;
	 * otherwise the whole string is returned as offsets 0 to its length.
	 */
	public static Config constant(String content, int runId, GetFileSlice req) {
		long lastModified = req.getLastModified();
		if (lastModified <= 0) {
			lastModified = System.currentTimeMillis();
		}
		Config res = Configs
			.create(FS.FileSlice.TIMESTAMP, Long.valueOf(lastModified),
				FS.FileSlice.FILE_NAME, req.getFileName(), FS.FileSlice.RUN_ID, Integer
					.valueOf(runId));
		if (lastModified == req.getLastModified()) {
			FS.FileSlice.STATUS.set(res, "unchanged");
		} else {
			FS.FileSlice.FILE_SIZE.set(res, content.length());
			FS.FileSlice.START_OFFSET.set(res, 0L);
			FS.FileSlice.STOP_OFFSET.set(res, content.length());
			FS.FileSlice.DATA.set(res, content);
		}
		return res;
	}

	/**
	 * Determines the range of bytes to start reading from. return start and
	 * stop position.
	 */
	static long[] getPosition(GetFileSlice req, long fileLength) {

		long start;
		long stop;

		long offset = req.getOffset();
		String mode = req.getMode();
		long maxSize = req.getMaxSize();
		long remaining = fileLength - offset;
		long reqStartPos = req.getStartPosition();

		// Example with fileLength 1000 and maxSize 300: head with offset 100 gives 100..400, and
		// tail with offset 100 gives 600..900. Tail with offset 0 and a start position of 800
		// lifts the start from 700 to 800.
		switch (mode) {
		case GetFileSlice.Mode.HEAD:
			start = 0 < offset ? offset : 0;
			stop = remaining > maxSize ? offset + maxSize : fileLength;
			break;
		case GetFileSlice.Mode.TAIL:
			start = remaining > maxSize ? fileLength - offset - maxSize : 0;
			if (start < reqStartPos) {
				start = reqStartPos;
			}
			stop = fileLength - offset;
			break;
		default:
			throw new IllegalArgumentException("Unknown mode: " + mode);
		}
		return new long[] { start, stop };
	}

}
