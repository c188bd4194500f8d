package com.dorsavia.util;

import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;

import java.util.Arrays;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TimeZoneChecker {

    private static final Log log = Logging.get(TimeZoneChecker.class);

    /**
     * All the available ids as a sorted array from {@code TimeZone.getAvailableIDs()}.
     */
    private static final String[] IDS = TimeZone.getAvailableIDs();

    /**
     * Regex to match custom timezone ids, e.g. GMT+HH:MM
     */
    private static final Pattern CUSTOM = Pattern.compile("^GMT[+-](?:(\\d{1,2}):(\\d\\d)|(\\d{3,4})|(\\d{1,2}))$");

    static {
        // binarySearch needs a sorted array. This runs after IDS is assigned in textual order.
        Arrays.sort(IDS);
    }

    public static boolean isValidTimezone(String tz) {
        // Compare to the sorted array;
        if(Arrays.binarySearch(IDS, tz) >= 0) {
            return true;
        }

        // check if it is a custom id.
        return isCustomTZ(tz);
    }

    /**
     * Checks if a give time zone id is a valid custom timezone which is given as
     * {@code GMT[+-]HH:MM}.
     *
     * @param tz the time zone ID
     *
     * @return true if it matches.
     */
    public static boolean isCustomTZ(String tz) {
        boolean debug = log.isDebugEnabled();

        // we use a regex to match the format.
        Matcher m = CUSTOM.matcher(tz);

        if(!m.matches()) {
            if(debug) {
                log.debug("Timezone '%s' does not match custom timezone format.", tz);
            }
            return false;
        }

        // The regex accepts values like GMT+99 or GMT+1275; the range check below rejects them.
        int hours = 0;
        int minutes = 0;

        String h = Python.or(m.group(1), m.group(4));

        if(h != null) { // Hours given separately, otherwise hours and minutes are merged.
            hours = Integer.parseInt(h);
        }
        else {
            // Three or four digits mean HHMM: GMT+530 gives 5 hours 30 minutes, GMT+0930 gives 9
            // and 30.
            int hm = Integer.parseInt(m.group(3));
            hours = hm / 100;
            minutes = hm % 100;
        }

        // In the H:MM form this sets the minutes after group 1 has set the hours.
        if(m.group(2) != null) {
            // hours and minutes specified
            minutes = Integer.parseInt(m.group(2));
        }

        // Check values
        if(hours > 23 || minutes > 59) {
            if(debug) {
                log.debug("Timezone '%s' has invalid hours(%d) or minutes(%d).", tz, hours, minutes);
            }
            return false;
        }

        // Assume valid.
        return true;
    }

}
