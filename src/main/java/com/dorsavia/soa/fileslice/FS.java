/*
 * Declares the typed property keys of two Config-based messages. FileSlice lists the keys of a
 * slice response, which FileSliceUtil writes and CfgFileSlice reads. GetFileRequest lists the keys
 * of a slice request, which CfgGetFileRequest reads and writes. Each nested interface ends with a
 * _SCHEMA built from its own class.
 */
package com.dorsavia.soa.fileslice;

import com.dorsavia.fmk2.util.cfg.IntPty;
import com.dorsavia.fmk2.util.cfg.LongPty;
import com.dorsavia.fmk2.util.cfg.P;
import com.dorsavia.fmk2.util.cfg.Schema;
import com.dorsavia.fmk2.util.cfg.StringPty;
import com.dorsavia.fmk2.util.cfg.TextPty;

public interface FS {
	interface FileSlice {
		public static final StringPty FILE_NAME = P.p("fileName").str();
		/**
		 * Fields written without modifiers are still public static final, as in any interface.
		 */
		static final IntPty RUN_ID = P.p("runId").num();
		public static final StringPty STATUS = P.p("status").str();
		public static final LongPty TIMESTAMP = P.p("timestamp").lng();
		public static final LongPty FILE_SIZE = P.p("fileSize").lng();
		public static final LongPty START_OFFSET = P.p("startOffset").lng();
		public static final LongPty STOP_OFFSET = P.p("stopOffset").lng();
		public static final TextPty DATA = P.p("data").text();

		public static final Schema _SCHEMA = Schema.create(FileSlice.class);
	}

	interface GetFileRequest {
		static final StringPty PROCESS_ID = P.p("processId").reqd().str();
		static final StringPty PROCESS_TYPE = P.p("processType").reqd().str();
		static final IntPty RUN_ID = P.p("runId").num();
		static final StringPty FILE_NAME = P.p("fileName").reqd().str();
		static final StringPty PATTERN = P.p("pattern").str();
		/**
		 * MAX_SIZE, OFFSET, START_POSITION and MODE carry def values; the mode value must be one
		 * of GetFileSlice.Mode, or FileSliceUtil.getPosition throws.
		 */
		static final IntPty MAX_SIZE = P.p("maxSize").def("65536").num();
		static final LongPty TIMESTAMP = P.p("timestamp").lng();
		static final LongPty OFFSET = P.p("offset").def("0").lng();
		static final LongPty START_POSITION = P.p("startPosition").def("0").lng();
		static final StringPty MODE = P.p("mode").def("tail").str();

		public static final Schema _SCHEMA = Schema
			.create(GetFileRequest.class);
	}
}
