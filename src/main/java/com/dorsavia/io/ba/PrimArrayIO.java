/*
 * Groups BASerializer instances for int, long, byte and double arrays. Each array form writes a
 * BAIO int length followed by the elements in order, and a length of -1 stands for a null array,
 * which read turns back into null. Reading advances the shared pos array element by element, so
 * the elements must be laid out exactly as written, with nothing between them.
 */
package com.dorsavia.io.ba;

import com.dorsavia.io.BAIO;
import com.dorsavia.io.BASerializer;

public class PrimArrayIO {

    public static final BASerializer<int[]> INT = new BASerializer<int[]>() {
        @Override
        public int[] read(byte[] buf, int[] pos) {
            int len = BAIO.readInt(buf, pos);
            // Any other length, including 0, allocates an array of that size; 0 gives an empty
            // array and consumes only the length field.
            if (len == -1) {
                return null;
            }
            int[] res = new int[len];
            for (int i = 0; i < res.length; i++) {
                res[i] = BAIO.readInt(buf, pos);
            }
            return res;
        }

        @Override
        public int write(byte[] buf, int pos, int[] arr) {
            if (arr == null) {
                return BAIO.writeInt(-1, buf, pos);
            }
            int cur = pos;
            // Example: {7, 9} writes a length of 2 and then two ints, 12 bytes in all, since each
            // BAIO int takes 4 bytes.
            cur += BAIO.writeInt(arr.length, buf, cur);
            for (int i = 0; i < arr.length; i++) {
                cur += BAIO.writeInt(arr[i], buf, cur);
            }
            return cur - pos;
        }
    };

    public static final BASerializer<long[]> LONG = new BASerializer<long[]>() {
        @Override
        public long[] read(byte[] buf, int[] pos) {
            // Same layout as INT, except that each element is read through BAIO.readLong.
            int len = BAIO.readInt(buf, pos);
            if (len == -1) {
                return null;
            }
            long[] res = new long[len];
            for (int i = 0; i < res.length; i++) {
                res[i] = BAIO.readLong(buf, pos);
            }
            return res;
        }

        @Override
        public int write(byte[] buf, int pos, long[] arr) {
            if (arr == null) {
                return BAIO.writeInt(-1, buf, pos);
            }
            int cur = pos;
            cur += BAIO.writeInt(arr.length, buf, cur);
            for (int i = 0; i < arr.length; i++) {
                cur += BAIO.writeLong(arr[i], buf, cur);
            }
            return cur - pos;
        }
    };

    /**
     * The byte form reuses the shared ByteArrayIO instance rather than a serializer of its own.
     */
    public static final BASerializer<byte[]> BYTE = ByteArrayIO.INSTANCE;

    public static final BASerializer<double[]> DOUBLE = new BASerializer<double[]>() {
        @Override
        public double[] read(byte[] buf, int[] pos) {
            int len = BAIO.readInt(buf, pos);
            if (len == -1) {
                return null;
            }
            double[] res = new double[len];
            for (int i = 0; i < res.length; i++) {
                res[i] = BAIO.readDouble(buf, pos);
            }
            return res;
        }

        @Override
        public int write(byte[] buf, int pos, double[] arr) {
            if (arr == null) {
                return BAIO.writeInt(-1, buf, pos);
            }
            int cur = pos;
            // Same framing as INT; each element goes through BAIO.writeDouble and the returned
            // count is cur - pos.
            cur += BAIO.writeInt(arr.length, buf, cur);
            for (int i = 0; i < arr.length; i++) {
                cur += BAIO.writeDouble(arr[i], buf, cur);
            }
            return cur - pos;
        }
    };
}
