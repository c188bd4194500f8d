/*
 * Round-trips values through the io package's encoders: BAIO and Zig writing into a byte array
 * with an int[] cursor, IO over streams, Serialization, BASerialization and SerializerPack for
 * object graphs, typed serializers for single values, and IntMapIO's text form. Each test reads
 * the values back in the order they were written, and where a cursor is used, checks that it stops
 * exactly where writing ended.
 */
package com.dorsavia.io;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.dorsavia.io.custom.SerializerPack;
import com.dorsavia.io.custom.Serializers;
import com.dorsavia.util.IntHashMap3;
import com.dorsavia.util.IntMap;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class SerializationTest {

	@Test
	public void baioIoAndZigPrimitives() throws Exception {
		byte[] b = new byte[64];
		// The write calls return byte counts that add up to p; the readers advance pos[0], so
		// after everything has been read in order the two must be equal.
		int p = BAIO.writeInt(-5, b, 0);
		p += BAIO.writeLong(1L << 40, b, p);
		p += BAIO.writeWord("hi", b, p);
		p += BAIO.writeDouble(2.5, b, p);
		p += Zig.writeSInt32(-3, b, p);
		int[] pos = { 0 };
		assertEquals(-5, BAIO.readInt(b, pos));
		assertEquals(1L << 40, BAIO.readLong(b, pos));
		assertEquals("hi", BAIO.readWord(b, pos));
		assertEquals(2.5, BAIO.readDouble(b, pos), 0);
		assertEquals(-3, Zig.readSInt32(b, pos));
		assertEquals(p, pos[0]);

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		IO.writeString(out, "long text");
		// A null string gets its own encoding, so readString gives null back.
		IO.writeString(out, null);
		IO.writeWord(out, "w");
		IO.writeLong(out, -2);
		ByteArrayInputStream in = new ByteArrayInputStream(out.toByteArray());
		assertEquals("long text", IO.readString(in));
		assertNull(IO.readString(in));
		assertEquals("w", IO.readWord(in));
		assertEquals(-2, IO.readLong(in));
	}

	@Test
	public void objectGraphsThroughAllSerializations() throws Exception {
		Map<String, Object> map = new HashMap<>();
		map.put("i", 1);
		map.put("d", new Date(5));
		map.put("arr", new int[] { 1, 2 });
		map.put("l", 7L);
		map.put("n", null);

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Serialization.serialize(map, out);
		// A null written after the map must come back as null on the second read.
		Serialization.serialize(null, out);
		ByteArrayInputStream in = new ByteArrayInputStream(out.toByteArray());
		check(map, (Map<?, ?>) Serialization.deserialize(in));
		assertNull(Serialization.deserialize(in));

		byte[] buf = new byte[256];
		// The 256-byte buffer is enough for this map; the returned end must equal where the reader
		// stops.
		int end = BASerialization.writeObject(buf, 0, map);
		int[] pos = { 0 };
		check(map, (Map<?, ?>) BASerialization.readObject(buf, pos));
		assertEquals(end, pos[0]);

		SerializerPack pack = new SerializerPack(new Serializers(false));
		out.reset();
		pack.serialize(map, out);
		check(map, (Map<?, ?>) pack.deserialize(new ByteArrayInputStream(out.toByteArray())));
		// Writing from offset 0 into the array returns the end position, which must match the read
		// cursor.
		end = pack.serialize(Arrays.asList(1, "two"), buf, 0);
		pos[0] = 0;
		assertEquals(Arrays.asList(1, "two"), (List<?>) pack.deserialize(buf, pos));
		assertEquals(end, pos[0]);
	}

	@Test
	public void valuesLikeNullMarkersAndDeepCauseChainsRoundTrip() throws Exception {
		// NaN is computed from a zero parsed at run time; Double.equals treats NaN as equal to
		// itself, so the boxed assertEquals passes when NaN round-trips.
		double zero = Double.parseDouble("0");
		for (Double d : new Double[] { -2251799813685248.0, zero / zero })
			assertEquals(d, Serialization.toObject(Serialization.toBytes(d, Serialization.DOUBLE_SERIALIZER), Serialization.DOUBLE_SERIALIZER));
		assertEquals(-4194304f, Serialization.toObject(Serialization.toBytes(-4194304f, Serialization.FLOAT_SERIALIZER), Serialization.FLOAT_SERIALIZER), 0);

		// A three-level cause chain; toString checks the class name and message at each level.
		Exception top = new Exception("top", new IllegalStateException("mid", new IOException("root")));
		Throwable back = Serialization.toObject(Serialization.toBytes(top, Serialization.STACK_SERIALIZER), Serialization.STACK_SERIALIZER);
		assertEquals("java.lang.Exception: top", back.toString());
		assertEquals("java.lang.IllegalStateException: mid", back.getCause().toString());
		assertEquals("java.io.IOException: root", back.getCause().getCause().toString());
	}

	/**
	 * Compares against fixed values rather than exp, which supplies only the key set; equal key
	 * sets show that the null-valued "n" key survived.
	 */
	private static void check(Map<String, Object> exp, Map<?, ?> got) {
		assertEquals(exp.keySet(), got.keySet());
		assertEquals(1, got.get("i"));
		assertEquals(new Date(5), got.get("d"));
		assertArrayEquals(new int[] { 1, 2 }, (int[]) got.get("arr"));
		assertEquals(7L, got.get("l"));
		assertNull(got.get("n"));
	}

	@Test
	public void intMapTextForm() {
		IntMap<Object> m = new IntHashMap3<>();
		m.put(1, "a b=c");
		m.put(2, 5);
		m.put(3, 2.5);
		// A key of 0x10000, outside 16 bits, sits next to small keys.
		m.put(0x10000, true);
		m.put(5, 7L);
		m.put(6, new Date(9));
		String s = IntMapIO.INSTANCE.convert(m);
		IntMap<?> back = IntMapIO.INSTANCE.convert(s);
		assertEquals(6, back.size());
		assertEquals("a b=c", back.get(1));
		assertEquals(5, back.get(2));
		assertEquals(2.5, back.get(3));
		assertEquals(true, back.get(0x10000));
		assertEquals(7L, back.get(5));
		assertEquals(new Date(9), back.get(6));
		// Reads key 5's value straight from the text form s.
		assertEquals(7L, IntMapIO.INSTANCE.getFrom(5, s));
		// An empty string converts to null, not to an empty map.
		assertNull(IntMapIO.INSTANCE.convert(""));
		// Converting m with an IntMapIO built from 1 and reading it back gives one entry fewer
		// than the six that were put in.
		String noRange1 = new IntMapIO((short) 1).convert(m);
		assertEquals(5, IntMapIO.INSTANCE.convert(noRange1).size());
	}
}
