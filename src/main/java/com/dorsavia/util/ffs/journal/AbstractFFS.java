package com.dorsavia.util.ffs.journal;

import com.dorsavia.io.ByteArrayOutputStream3;
import com.dorsavia.io.Serializer;
import com.dorsavia.io.UTF8Tool;
import com.dorsavia.util.ffs.FFS;
import com.dorsavia.util.unsafe.UnsafeTool;

import java.io.IOException;

/**
 * Base implementation of FFS providing support for common operations.
 */
public abstract class AbstractFFS implements FFS {

	// UTF8 tools
	private static final ThreadLocal<UTF8Tool> ENC = new ThreadLocal<UTF8Tool>() {

		// Each thread reuses one encoder, so storeUTF8 allocates nothing per call in the common
		// case.
		@Override
		protected UTF8Tool initialValue() {
			return new UTF8Tool(4096);
		}

	};

	private static final ThreadLocal<ByteArrayOutputStream3> BOUT = new ThreadLocal<ByteArrayOutputStream3>() {

		@Override
		protected ByteArrayOutputStream3 initialValue() {
			return new ByteArrayOutputStream3(4096);
		}

	};

	@Override
	public void storeUTF8(String key, String value) throws IOException {
		UTF8Tool tool = ENC.get();
		// Asks for at least three times the character count. The array is this thread's shared buffer,
		// so store must copy the bytes rather than keep the array.
		byte[] buf = tool.getBuffer(value.length() * 3);
		int len = UnsafeTool.encodeString(value, buf, 0);
		store(key, buf, 0, len);
	}

	@Override
	public void storeObject(String key, Object obj, Serializer ser) throws IOException {
		ByteArrayOutputStream3 out = BOUT.get();
		// Reset drops the previous call's bytes. The stream is reused per thread, so store must
		// copy out of getBuffer before this thread serializes again.
		out.reset();
		ser.serialize(obj, out);
		store(key, out.getBuffer(), 0, out.size());
	}
}
