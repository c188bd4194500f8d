/*
 * Converts between strings and bytes in one charset. It reuses a decoder and an encoder per thread
 * because CharsetDecoder and CharsetEncoder keep state between calls. Both replace malformed or
 * unmappable input, so coding errors produce replacement output instead of exceptions. getBytes
 * encodes into a worst-case scratch array and trims the result.
 */
package com.dorsavia.io;

import com.dorsavia.util.Empty;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CoderResult;
import java.nio.charset.CodingErrorAction;

public class StringCoding {
    private final ThreadLocal<CharsetDecoder> decoder;
    private final ThreadLocal<CharsetEncoder> encoder;
    private final Charset charset;

    public StringCoding(Charset charset) {
        this.charset = charset;
        decoder = new ThreadLocal<CharsetDecoder>() {
            @Override
            protected synchronized CharsetDecoder initialValue() {
                return  charset.newDecoder()
                        .onMalformedInput(CodingErrorAction.REPLACE)
                        .onUnmappableCharacter(CodingErrorAction.REPLACE);
            }
        };
        encoder = new ThreadLocal<CharsetEncoder>() {
            @Override
            protected synchronized CharsetEncoder initialValue() {
                return charset.newEncoder()
                        .onMalformedInput(CodingErrorAction.REPLACE)
                        .onUnmappableCharacter(CodingErrorAction.REPLACE);
            }
        };
    }

    public final String decode(byte[] buf, int start, int len) {
        CharsetDecoder d = decoder.get();
        // The coder is reused on this thread, so it must be reset before each run.
        d.reset();
        ByteBuffer in = ByteBuffer.wrap(buf, start, len);
        // Sized for the worst case: len bytes give at most len * maxCharsPerByte chars. For UTF-8
        // that factor is 1, so 10 bytes get a 10-char buffer.
        CharBuffer out = CharBuffer.allocate((int) (len * d.maxCharsPerByte()));
        try {
            CoderResult cr = d.decode(in, out, true);
            if (!cr.isUnderflow()) cr.throwException();
            cr = d.flush(out);
            if (!cr.isUnderflow()) cr.throwException();
        } catch (CharacterCodingException x) {
            throw new Error(x);           // should not throw
        }
        return new String(out.array(), 0, out.position());
    }

    public final int encode(String s, byte[] buf, int start) {
        if (s.length() == 0) return 0;
        CharsetEncoder e = encoder.get();
        e.reset();
        // The buffer runs from start to the end of the array, and its position begins at start.
        // With start 4 and 6 bytes written, the method returns 10 - 4 = 6. If there is too little
        // room, throwException raises BufferOverflowException, which is not caught here.
        ByteBuffer out = ByteBuffer.wrap(buf, start, buf.length - start);
        CharBuffer in = CharBuffer.wrap(s);
        try {
            CoderResult cr = e.encode(in, out, true);
            if (!cr.isUnderflow()) cr.throwException();
            cr = e.flush(out);
            if (!cr.isUnderflow()) cr.throwException();
        } catch (CharacterCodingException x) {
            throw new Error(x);           // should not throw
        }
        return out.position() - start;
    }

    public byte[] getBytes(String s) {
        if (s.length() == 0) return Empty.BYTE_ARRAY;
        CharsetEncoder e = encoder.get();
        e.reset();
        // Sized for the worst case, so in UTF-8 "abc" gets 9 bytes; then only the w bytes actually
        // written are copied out.
        byte[] b = new byte[(int) (s.length() * e.maxBytesPerChar())];
        int w = encode(s, b, 0);
        byte[] res = new byte[w];
        System.arraycopy(b, 0, res, 0, w);
        return res;
    }
}
