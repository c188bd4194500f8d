/*
 * Converts int-keyed maps to and from one line of space-separated fields of the form 0x, hex key,
 * =, value. Writing walks the map with one of several visitors, which may drop keys by exact value
 * or by their high 16 bits. appendField marks each value's type: D for dates, double quotes for
 * strings, L, d and f suffixes for long, double and float, single quotes for chars, plain text for
 * int and boolean. Reading splits the text with Shlex, and parseId and parseVal turn each
 * key=value token back into an entry.
 */
package com.dorsavia.io;

import com.dorsavia.io.ba.IntIO;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.util.IntArray;
import com.dorsavia.util.IntHashMap3;
import com.dorsavia.util.IntMap;
import com.dorsavia.util.StringUtils;

import java.util.ArrayList;
import java.util.Date;

public class IntMapIO {

  private static final Log log = Logging.get(IntIO.class);
  private static final char ESCAPE_CHAR = '\\';
  private static final IntMap.Visitor WRITER_VISITOR = new WriterVisitor();
  public static final IntMapIO INSTANCE = new IntMapIO();
  /**
   * Decides which entries convert and append write; the constructor fixes it once.
   */
  private final IntMap.Visitor visitor;

  public IntMapIO() {
    this.visitor = WRITER_VISITOR;
  }

  public IntMapIO(short excludedRange) {
    this.visitor = new ExcludedRangeVisitor(excludedRange);
  }

  /**
   * Excludes every key whose high 16 bits equal one of the given shorts.
   */
  public IntMapIO(short... excludedRanges) {
    this.visitor = new ExcludedRangesVisitor(excludedRanges);
  }

  /**
   * Excludes keys present in the given map, whatever their values.
   */
  public IntMapIO(IntMap<?> excludedFields) {
    this.visitor = new ExcludedFieldsVisitor(excludedFields);
  }

  public IntMapIO(IntArray excludedFields) {
    this.visitor = new ExcludedFieldsVisitor(excludedFields);
  }

  /**
   * A null or empty map gives null rather than an empty string.
   */
  public String convert(IntMap<?> map) {
    if (map == null || map.size() == 0) {
      return null;
    }
    final StringBuilder b = new StringBuilder(map.size() * 15);
    map.visit(visitor, b);
    return b.toString();
  }

  /**
   * Adds fields to an existing builder; if b already holds text, the first field added is preceded
   * by a space.
   */
  public StringBuilder append(final StringBuilder b, IntMap<?> map) {
    if (map != null && map.size() > 0) {
      map.visit(visitor, b);
    }
    return b;
  }

  /**
   * Parses into a new IntHashMap3; null or empty text gives null rather than an empty map.
   */
  public IntMap<?> convert(String s) {
    if (s == null || s.isEmpty()) {
      return null;
    }
    IntMap<Object> res = new IntHashMap3<>();
    fill0(res, s);
    return res;
  }

  public void fillFrom(IntMap map, String s) {
    if (s == null || s.isEmpty()) {
      return;
    }
    fill0(map, s);
  }

  /**
   * Tokens without '=' are ignored; otherwise the text after the first '=' is the value and the
   * text before it is the key.
   */
  private void fill0(IntMap map, final String s) {
    final ArrayList<SubString> args = Shlex.split(s);
    for (SubString arg : args) {
      final int pos = arg.indexOf('=');
      if (pos == -1) {
        continue;
      }
      final Object val = parseVal(arg.subString(pos + 1, arg.length()));
      map.put(parseId(arg, pos), val);
    }
  }

  /**
   * Parses the whole text on each call and returns the value of the first field whose key equals
   * key, or null when no field matches or its value is empty.
   */
  public Object getFrom(final int key, final String s) {
    final ArrayList<SubString> args = Shlex.split(s);
    for (SubString arg : args) {
      final int pos = arg.indexOf('=');
      if (pos == -1) {
        continue;
      }
      final int id = parseId(arg, pos);
      if (id != key) {
        continue;
      }
      return parseVal(arg.subString(pos + 1, arg.length()));
    }
    return null;
  }


  /**
   * Splits on spaces outside quotes. A token runs from its first non-space char to the next
   * unquoted space, and a quote opened inside a token ends only at the same quote char not
   * preceded by a backslash. Example: 0x1="a b" 0x2=3 gives two tokens, with the space kept inside
   * the first.
   */
  private enum Shlex {
    OUT, IN, QUOTED;

    public static ArrayList<SubString> split(String s) {
      final ArrayList<SubString> res = new ArrayList<>();

      int len = s.length();
      Shlex state = OUT;
      int start = 0, end = 0;
      char c, quote = 0, prev = 0;

      for (int i = 0; i < len; i++) {
        c = s.charAt(i);
        switch (state) {
          case OUT:
            if (c == ' ') {
              continue;
            }
            start = i;
            if (c == '"') {
              state = QUOTED;
              quote = c;
            }
            state = IN;
            break;
          case IN:
            end = i + 1;
            if (c == ' ') {
              state = OUT;
              res.add(new SubString(s, start, i));
              continue;
            }
            if (c == '"' || c == '\'') {
              state = QUOTED;
              quote = c;
            }
            break;
          case QUOTED:
            end = i + 1;
            if (c == quote && prev != '\\') {
              state = IN;
            }
        }
        prev = c;
      }
      // Adds the last token, which has no trailing space to close it.
      if (end > start) {
        res.add(new SubString(s, start, end));
      }

      return res;
    }
  }

  /**
   * Read-only view of s from start (inclusive) to end (exclusive), so the parser can slice tokens
   * and copy text only in toString.
   */
  private static final class SubString {
    private final String s;
    private final int start;
    private final int end;

    private SubString(String s, int start, int end) {
      if (start < 0 || s.length() < end) {
        throw new IndexOutOfBoundsException(String.format("Invalid SubString s=%s start=%s end=%s", s, start, end));
      }
      this.s = s;
      this.start = start;
      this.end = end;
    }

    /**
     * Here start and end are relative to ss, so views nest; for example, a view at 10..20 sliced
     * 2..5 covers 12..15 of s.
     */
    private SubString(SubString ss, int start, int end) {
      this.s = ss.s;
      this.start = ss.start + start;
      this.end = ss.start + end;
      if (this.start < 0 || s.length() < this.end) {
        throw new IndexOutOfBoundsException(String.format("Invalid Substring ss=%s start=%s end=%s", ss, start, end));
      }
    }

    /**
     * Searches the backing string from start and turns a hit into a position inside this view; a
     * hit at or past end gives -1.
     */
    public int indexOf(final char c) {
      final int indexOf = s.indexOf(c, start);
      if (indexOf < end) {
        return indexOf - start;
      }
      return -1;
    }

    public int length() {
      return end - start;
    }

    public char charAt(int index) {
      final int realIndex = index + start;
      if (realIndex >= end) {
        throw new IndexOutOfBoundsException(String.format("Cannot access to index %s in %s.", index, this));
      }
      return s.charAt(realIndex);
    }

    public SubString subString(int beginIndex, int endIndex) {
      return new SubString(this, beginIndex, endIndex);
    }

    public boolean isEmpty() {
      return start >= end;
    }

    @Override
    public String toString() {
      return s.substring(start, end);
    }
  }


  /**
   * A second char of x marks hex: the digits after 0x go through Long.parseLong and are cast to
   * int, so 0xFFFFFFFF comes back as -1. Otherwise the key is read as decimal.
   */
  private static int parseId(final SubString arg, final int pos) {
    final int id;
    if (arg.charAt(1) == 'x') {
      id = (int) Long.parseLong(arg.subString(2, pos).toString(), 16);
    } else {
      id = Integer.parseInt(arg.subString(0, pos).toString());
    }
    return id;
  }

  /**
   * The first char picks the type, reversing appendField. A double quote takes the text between
   * the outer quotes and removes every backslash, D is epoch milliseconds, f or t goes to
   * Boolean.valueOf, and anything else is a number. An empty value gives null.
   */
  private static Object parseVal(final SubString s) {
    if (s.isEmpty()) {
      return null;
    }
    switch (s.charAt(0)) {
      case '"':
        String string = s.subString(1, s.length() - 1).toString();
        return string.replace("\\", "");

      case '\'':
        // Length 4 is the form '\'' that appendField writes for an apostrophe; any other char sits
        // at index 1.
        if (s.length() == 4) {
          return '\'';
        }
        return s.charAt(1);

      case 'D':
        return new Date(Long.parseLong(s.subString(1, s.length()).toString()));

      case 'f':
      case 't':
        return Boolean.valueOf(s.toString());
      default:
        return parseNumber(s);
    }
  }

  /**
   * The last char picks the type: L for long, d for double, f for float, none for int. For
   * example, 12L gives Long 12 and 1.5f gives Float 1.5.
   */
  private static Object parseNumber(final SubString s) {
    switch (s.charAt(s.length() - 1)) {
      case 'L':
        return Long.parseLong(s.subString(0, s.length() - 1).toString());

      case 'd':
        return Double.parseDouble(s.subString(0, s.length() - 1).toString());

      case 'f':
        return Float.parseFloat(s.subString(0, s.length() - 1).toString());

      default:
        return Integer.parseInt(s.toString());
    }
  }

  /**
   * Puts a backslash before each backslash and before the separators =, comma and space.
   */
  private static StringBuilder addEscaped(final StringBuilder sb, String str) {
    char c;
    for (int i = 0; i < str.length(); i++) {
      c = str.charAt(i);
      if (c == ESCAPE_CHAR || isSeparator(c)) {
        sb.append(ESCAPE_CHAR);
      }
      sb.append(c);
    }
    return sb;
  }

  private static boolean isSeparator(final char c) {
    switch (c) {
      case '=':
      case ',':
      case ' ':
        return true;

      default:
        return false;
    }
  }

  private static StringBuilder appendHex(final StringBuilder s, int id) {
    s.append('0').append('x');
    StringUtils.appendHex(s, id);
    return s;
  }

  /**
   * Fields after the first are separated by one space. A null value leaves key= with nothing after
   * it, which parseVal reads back as null; an unsupported type logs a warning and leaves the same
   * empty value.
   */
  private static void appendField(StringBuilder s, int key, Object val) {
    if (s.length() > 0) {
      s.append(' ');
    }
    appendHex(s, key).append('=');
    if (val == null) {
      return;
    } else if (val instanceof Date) {
      s.append('D').append(((Date) val).getTime());
    } else if (val instanceof String) {
      addEscaped(s.append('"'), (String) val).append('"');
    } else if (val instanceof Integer) {
      s.append(val);
    } else if (val instanceof Long) {
      s.append(val).append('L');
    } else if (val instanceof Double) {
      s.append(val).append('d');
    } else if (val instanceof Float) {
      s.append(val).append('f');
    } else if (val instanceof Boolean) {
      s.append(val);
    } else if (val instanceof Character) {
      // An apostrophe is written as '\'', so the reader can recognise it by its length of 4.
      if ((Character) val == '\'') {
        s.append("'\\''");
      } else {
        s.append('\'').append(val).append('\'');
      }
    } else {
      log.warn("Unsupported type for %s: %s", val, val.getClass().getName());
    }
  }

  /**
   * Writes every entry; context must be the StringBuilder passed to IntMap.visit.
   */
  static class WriterVisitor implements IntMap.Visitor {

    @Override
    public void onEntry(int key, Object value, Object context) {
      final StringBuilder s = (StringBuilder) context;

      appendField(s, key, value);
    }

  }

  static class ExcludedRangesVisitor implements IntMap.Visitor {
    private final IntArray arr;

    /**
     * Each short is moved into the high 16 bits: range 3 is stored as 0x00030000, and onEntry
     * masks keys the same way, so key 0x00030007 is skipped. For -1 the sign bits shift out,
     * giving 0xFFFF0000.
     */
    public ExcludedRangesVisitor(short... ranges) {
      final IntArray arr = new IntArray(ranges.length);
      for (short s : ranges) {
        arr.add(s << 16);
      }
      this.arr = arr;
    }

    @Override
    public void onEntry(int key, Object value, Object context) {
      if (arr.contains(key & 0xffff0000)) {
        return;
      }
      final StringBuilder s = (StringBuilder) context;
      appendField(s, key, value);
    }
  }


  static class ExcludedRangeVisitor implements IntMap.Visitor {
    private final int excluded;

    /**
     * Single-range form of ExcludedRangesVisitor, with the same high-16-bit comparison.
     */
    public ExcludedRangeVisitor(short excluded) {
      this.excluded = excluded << 16;
    }

    @Override
    public void onEntry(int key, Object value, Object context) {
      if (excluded == (key & 0xffff0000)) {
        return;
      }
      final StringBuilder s = (StringBuilder) context;
      appendField(s, key, value);
    }
  }

  static class ExcludedFieldsVisitor implements IntMap.Visitor {
    private final IntMap<?> excluded;

    public ExcludedFieldsVisitor(IntMap<?> excluded) {
      this.excluded = excluded;
    }

    /**
     * Copies the array's values as keys into a map so onEntry can test them with containsKey.
     */
    public ExcludedFieldsVisitor(IntArray excluded) {
      IntHashMap3<Boolean> tmp = new IntHashMap3<Boolean>(excluded.length(), 1);
      for (int i : excluded.getArray()) {
        tmp.put(i, Boolean.TRUE);
      }
      this.excluded = tmp;
    }

    @Override
    public void onEntry(int key, Object value, Object context) {
      if (excluded.containsKey(key)) {
        return;
      }
      final StringBuilder s = (StringBuilder) context;
      appendField(s, key, value);
    }

  }


}
