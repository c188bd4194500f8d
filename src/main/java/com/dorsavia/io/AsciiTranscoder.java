/*
 * Makes the codec package's AsciiTranscoder available here without changing its behaviour.
 */
package com.dorsavia.io;

public class AsciiTranscoder extends com.dorsavia.util.codec.AsciiTranscoder {

  public AsciiTranscoder(String str) {
    super(str);
  }

  public AsciiTranscoder() {}
}
