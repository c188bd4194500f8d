package com.dorsavia.psrv.util.delta.cli;

import java.util.function.Consumer;

public class GenUtil {
  /**
   * will choose the shortest output from 'gen1' and 'gen2'
   * @param out the out.
   * @param gen1 first generator, preferred on equal length
   * @param gen2 second generator
   */
  public static void appendShortest(StringBuilder out, Consumer<StringBuilder> gen1, Consumer<StringBuilder> gen2) {
    StringBuilder s1 = new StringBuilder();
    StringBuilder s2 = new StringBuilder();
    gen1.accept(s1);
    gen2.accept(s2);
    // Both generators run fully into scratch builders, and only the winning text reaches out.
    out.append(s1.length() <= s2.length() ? s1 : s2);
  }

}
