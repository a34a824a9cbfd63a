/*
 * Maps Calendar day-of-week and month constants to Slovenian names through static lookup tables
 * that are filled once when the class loads. getWeekDay picks one of four day tables by its short
 * and uppercase flags, and getMonth picks one of two month tables. Both return an empty string for
 * a key that has no entry.
 */
package com.zalnevia.helpers;

import android.util.SparseArray;

import java.util.Calendar;

public class LangUtils {

    /**
     * Keys are Calendar.SUNDAY to Calendar.SATURDAY, which run from 1 to 7; the 7 is only the
     * initial capacity.
     */
    protected static final SparseArray<String> DAYS_OF_WEEK = new SparseArray<>(7);
    protected static final SparseArray<String> DAYS_OF_WEEK_SHORT = new SparseArray<>(7);

    protected static final SparseArray<String> DAYS_OF_WEEK_UPPERCASE = new SparseArray<>(7);
    protected static final SparseArray<String> DAYS_OF_WEEK_SHORT_UPPERCASE = new SparseArray<>(7);

    static {
        // Static initializers run in textual order, and naming a table before its declaration is
        // an illegal forward reference, so this block must stay below the four day-table
        // declarations.
        DAYS_OF_WEEK.put(Calendar.SUNDAY, "nedelja");
        DAYS_OF_WEEK_SHORT.put(Calendar.SUNDAY, "ned");

        DAYS_OF_WEEK_UPPERCASE.put(Calendar.SUNDAY, "Nedelja");
        DAYS_OF_WEEK_SHORT_UPPERCASE.put(Calendar.SUNDAY, "Ned");

        DAYS_OF_WEEK.put(Calendar.MONDAY, "ponedeljek");
        DAYS_OF_WEEK_SHORT.put(Calendar.MONDAY, "pon");

        DAYS_OF_WEEK_UPPERCASE.put(Calendar.MONDAY, "Ponedeljek");
        DAYS_OF_WEEK_SHORT_UPPERCASE.put(Calendar.MONDAY, "Pon");

        DAYS_OF_WEEK.put(Calendar.TUESDAY, "torek");
        DAYS_OF_WEEK_SHORT.put(Calendar.TUESDAY, "tor");

        DAYS_OF_WEEK_UPPERCASE.put(Calendar.TUESDAY, "Torek");
        DAYS_OF_WEEK_SHORT_UPPERCASE.put(Calendar.TUESDAY, "Tor");

        DAYS_OF_WEEK.put(Calendar.WEDNESDAY, "sreda");
        DAYS_OF_WEEK_SHORT.put(Calendar.WEDNESDAY, "sre");

        DAYS_OF_WEEK_UPPERCASE.put(Calendar.WEDNESDAY, "Sreda");
        DAYS_OF_WEEK_SHORT_UPPERCASE.put(Calendar.WEDNESDAY, "Sre");

        DAYS_OF_WEEK.put(Calendar.THURSDAY, "četrtek");
        DAYS_OF_WEEK_SHORT.put(Calendar.THURSDAY, "čet");

        DAYS_OF_WEEK_UPPERCASE.put(Calendar.THURSDAY, "Četrtek");
        DAYS_OF_WEEK_SHORT_UPPERCASE.put(Calendar.THURSDAY, "Čet");

        DAYS_OF_WEEK.put(Calendar.FRIDAY, "petek");
        DAYS_OF_WEEK_SHORT.put(Calendar.FRIDAY, "pet");

        DAYS_OF_WEEK_UPPERCASE.put(Calendar.FRIDAY, "Petek");
        DAYS_OF_WEEK_SHORT_UPPERCASE.put(Calendar.FRIDAY, "Pet");

        DAYS_OF_WEEK.put(Calendar.SATURDAY, "sobota");
        DAYS_OF_WEEK_SHORT.put(Calendar.SATURDAY, "sob");

        DAYS_OF_WEEK_UPPERCASE.put(Calendar.SATURDAY, "Sobota");
        DAYS_OF_WEEK_SHORT_UPPERCASE.put(Calendar.SATURDAY, "Sob");
    }

    /**
     * Keys are zero-based, from Calendar.JANUARY as 0 to Calendar.DECEMBER as 11, the same values
     * Calendar.get(Calendar.MONTH) returns.
     */
    protected final static SparseArray<String> MONTHS = new SparseArray<>(12);
    protected final static SparseArray<String> MONTHS_SHORT = new SparseArray<>(12);

    static {
        MONTHS.put(Calendar.JANUARY, "januar");
        MONTHS_SHORT.put(Calendar.JANUARY, "jan");

        MONTHS.put(Calendar.FEBRUARY, "februar");
        MONTHS_SHORT.put(Calendar.FEBRUARY, "feb");

        MONTHS.put(Calendar.MARCH, "marec");
        MONTHS_SHORT.put(Calendar.MARCH, "mar");

        MONTHS.put(Calendar.APRIL, "april");
        MONTHS_SHORT.put(Calendar.APRIL, "apr");

        MONTHS.put(Calendar.MAY, "maj");
        // The short and full names are the same for this month.
        MONTHS_SHORT.put(Calendar.MAY, "maj");

        MONTHS.put(Calendar.JUNE, "junij");
        MONTHS_SHORT.put(Calendar.JUNE, "jun");

        MONTHS.put(Calendar.JULY, "julij");
        MONTHS_SHORT.put(Calendar.JULY, "jul");

        MONTHS.put(Calendar.AUGUST, "avgust");
        MONTHS_SHORT.put(Calendar.AUGUST, "avg");

        MONTHS.put(Calendar.SEPTEMBER, "september");
        // This short name has four letters while the others have three, so fixed-width layouts
        // cannot assume three.
        MONTHS_SHORT.put(Calendar.SEPTEMBER, "sept");

        MONTHS.put(Calendar.OCTOBER, "oktober");
        MONTHS_SHORT.put(Calendar.OCTOBER, "okt");

        MONTHS.put(Calendar.NOVEMBER, "november");
        MONTHS_SHORT.put(Calendar.NOVEMBER, "nov");

        MONTHS.put(Calendar.DECEMBER, "december");
        MONTHS_SHORT.put(Calendar.DECEMBER, "dec");
    }

    /**
     * For example, getMonth(Calendar.MARCH, true) gives "mar", while getMonth(12, false) gives ""
     * because 12 is past Calendar.DECEMBER, so a one-based month number is off by one.
     */
    public static String getMonth(int month, boolean shortFormat) {
        return (shortFormat ? MONTHS_SHORT : MONTHS).get(month, "");
    }

    /**
     * The uppercase tables only capitalise the first letter. For example,
     * getWeekDay(Calendar.THURSDAY, true, true) gives "Čet", and a weekDay of 0 gives "".
     */
    public static String getWeekDay(int weekDay, boolean shortFormat, boolean uppercase) {
        return (uppercase ? (shortFormat ? DAYS_OF_WEEK_SHORT_UPPERCASE : DAYS_OF_WEEK_UPPERCASE) : (shortFormat ? DAYS_OF_WEEK_SHORT : DAYS_OF_WEEK)).get(weekDay, "");
    }

}
