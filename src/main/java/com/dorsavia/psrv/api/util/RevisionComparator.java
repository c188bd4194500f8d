/*
 * Orders version strings such as "1.9" and "1.10" by walking both strings character by character
 * until they diverge. At that point the whole digit run is compared numerically, or, for
 * non-digits, the strings are ranked by a pre-release marker found anywhere in them. compare puts
 * the shorter string first, compare0 does the walk using getStartDigit, parseNumber and
 * getPreReleaseWeight, and normalize folds the result to -1, 0 or 1.
 */
package com.dorsavia.psrv.api.util;

import java.util.Comparator;

/**
 * Util to help compare versions.
 */
public class RevisionComparator implements Comparator<String> {
    @SuppressWarnings("NullableProblems")
    @Override
    public int compare(String o1, String o2) {
        int len1 = o1.length();
        int len2 = o2.length();
        // compare0 needs its first string to be no longer than its second, so a longer o1 is
        // swapped and the sign flipped: for "1.10" vs "1.9" compare0("1.9", "1.10") gives -1,
        // which is negated to 1.
        if (len1 <= len2) {
            return normalize(compare0(o1, len1, o2, len2));
        } else {
            return -normalize(compare0(o2, len2, o1, len1));
        }
    }


    /**
     * SAME holds while the prefixes match and DIFF after the first mismatch; the SAME case falls
     * through into DIFF.
     */
    enum State {
        SAME, DIFF
    }
    private int compare0(String o1, int len1, String o2, int len2) {
        State state = State.SAME;
        int i = 0;
        int startDigit1 = -1;
        int startDigit2 = -1;


        while (true) {
            char c1 = i < len1 ? o1.charAt(i) : END;
            char c2 = i < len2 ? o2.charAt(i) : END;

            boolean isDigit1 = isDigit(c1);
            boolean isDigit2 = isDigit(c2);
            // Run starts are tracked on every step, even while the strings are equal, so a
            // mismatch inside a number still parses it from its first digit: for "1.12" vs "1.13"
            // both starts are 2 when '2' and '3' differ.
            startDigit1 = getStartDigit(isDigit1, startDigit1, i);
            startDigit2 = getStartDigit(isDigit2, startDigit2, i);


            i++;


            switch (state) {
                case SAME:
                    if (c1 == c2) {
                        if (c1 == END) {
                            return 0;
                        }
                        continue;
                    } else {
                        // The strings are lowercased once they diverge, so the marker search
                        // matches "SNAPSHOT" as well as "snapshot".
                        o1 = o1.toLowerCase();
                        o2 = o2.toLowerCase();
                        // Here the shorter string is a prefix of the longer. "1.1" vs "1.10" gives
                        // -1 and "1.2" vs "1.2.3" gives -1. "1.2" vs "1.2.rc" gives 1 because no
                        // number follows the dot, and "1.0" vs "1.0-SNAPSHOT" gives 1 because the
                        // marked suffix ranks lower.
                        if (c1 == END) {
                            if (isDigit(c2)) {
                                return -1;
                            } else if (c2 == DOT) {
                                if (parseNumber(o2, i, len2) >= 0) {
                                    return -1;
                                } else {
                                    return 1;
                                }
                            }
                            return getPreReleaseWeight(o2) > 0 ? 1 : -1;
                        }
                        state = State.DIFF;
                    }
                    // fall through
                case DIFF:
                    int rc1;
                    // This point is reached only when both strings are used up after mismatches of
                    // equal weight: equal lengths compare equal, otherwise the shorter string
                    // ranks lower.
                    if (c2 == END) {
                        return len1 == len2 ? 0 : -1;
                    }
                    // A digit beats a non-digit at the same position, and two digits compare the
                    // full numbers from their run starts.
                    if (isDigit1) {
                        if (isDigit2) {
                            return parseNumber(o1, startDigit1, len1) - parseNumber(o2, startDigit2, len2);
                        }
                        return 1;
                    } else if (isDigit2) {
                        return -1;
                    }
                    // Weights come from the whole lowercased strings, so they stay the same on
                    // every later step, and equal weights move on to the next position where a
                    // digit can decide. In this branch an unmarked string (weight 0) ranks below
                    // any marked one.
                    rc1 = getPreReleaseWeight(o1);
                    int rc2 = getPreReleaseWeight(o2);
                    if (rc1 == rc2) {
                        continue;
                    }
                    return rc1 - rc2;
            }
        }
    }

    /**
     * Returns the index where the current digit run began, keeping the earlier start while the run
     * continues and returning -1 on a non-digit: for "10.2" it gives 0, 0, -1, 3.
     */
    private static int getStartDigit(boolean isDigit1, int startDigit1, int i) {
        if (isDigit1) {
            if (startDigit1 < 0) {
                startDigit1 = i;
            }
        } else {
            startDigit1 = -1;
        }
        return startDigit1;
    }

    private static boolean isDigit(char c) {
        return c >= '0' && c <= '9';
    }

    /**
     * The checks run in order, so a string holding both "dev" and "rc" weighs 2.
     */
    private static int getPreReleaseWeight(String s) {
        if (s.contains("snapshot")) {
            return 1;
        } else if (s.contains("dev")) {
            return 2;
        } else if (s.contains("alpha")) {
            return 3;
        } else if (s.contains("rc")) {
            return 4;
        }
        return 0;
    }

    /**
     * Reads digits from pos up to the first non-digit or len: "12-" gives 12, an immediate
     * non-digit gives -1, and pos already at len gives 0.
     */
    private static int parseNumber(String s, int pos, int len) {
        int r = 0;
        while (pos < len) {
            char c = s.charAt(pos++);
            if (!isDigit(c)) {
                return r == 0 ? -1 : r;
            }
            r = r * 10 + (c - '0');
        }
        return r;
    }

    private static int normalize(int r) {
        return Integer.compare(r, 0);
    }

    private static final char END = '\0';
    private static final char DOT = '.';
    public static final RevisionComparator INSTANCE = new RevisionComparator();
    /**
     * Sorts newest first.
     */
    public static final Comparator<String> REVERSED = (o1, o2) -> -INSTANCE.compare(o1, o2);


    public boolean isNewer(String a, String b) {
        return compare(a, b) > 0;
    }
    public boolean isOlder(String a, String b) {
        return compare(a, b) < 0;
    }
}
