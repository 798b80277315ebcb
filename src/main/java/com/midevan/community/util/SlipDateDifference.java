package com.midevan.community.util;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * Splits the span between two dates into years, months and days, borrowing like subtraction by
 * hand. Only calendar fields in the default time zone are used, so time of day is ignored.
 */
public class SlipDateDifference {

    private int year;
    private int month;
    private int day;
    // Days of the month before the month at each index (index 0 is December).
    private int[] monthDay = { 31, 31, -1, 31, 30, 31, 30,
                                31, 31, 30, 31, 30, 31 };

    // When Feb, it contains -1 as the right value will
    // be decided based on if a year has February contains
    // 28 days or 29 days

    private Calendar fromCal, toCal;
    private Date fromDate, toDate;


    public SlipDateDifference(Date d1, Date d2) {
        // Ordering the dates makes argument order irrelevant. Equal dates give zero in every
        // field.
        if (d1.getTime() > d2.getTime()) {
            fromDate = d2;
            toDate = d1;
        } else {
            fromDate = d1;
            toDate = d2;
        }

        fromCal = Calendar.getInstance();
        fromCal.setTime(fromDate);
        toCal = Calendar.getInstance();
        toCal.setTime(toDate);

        int increment = 0;

        // if the day of month of the final date is less than
        // that of the from date, we need the number of
        // days in the month before toDate's month

        if (fromCal.get(Calendar.DAY_OF_MONTH) >
                toCal.get(Calendar.DAY_OF_MONTH)) {
            // Calendar.MONTH is 0-based, so this index gives the length of the month before
            // toDate's month. Example: 2023-03-20 to 2024-02-10 has to-month 1, giving 31 for
            // January, so day = 10 + 31 - 20 = 21.
            increment = monthDay[toCal.get(Calendar.MONTH)];
        }

        // if that month is February
        if (increment == -1) {
            GregorianCalendar gregCal = (GregorianCalendar) GregorianCalendar.getInstance();
            // Uses toDate's year, which is the year of the February before a March toDate.
            if (gregCal.isLeapYear(toCal.get(Calendar.YEAR))) {
                // leap year have 29 days in February
                increment = 29;
            } else {
                increment = 28;
            }
        }
        // if we get value from above, so update days
        // and increase month count by 1
        if (increment != 0) {
            day = toCal.get(Calendar.DAY_OF_MONTH) +
                    Math.max(increment - fromCal.get(Calendar.DAY_OF_MONTH), 0);
            // Increment now means one month borrowed.
            increment = 1;
        }
        // the case when the from day is not after the to day
        else {
            day = toCal.get(Calendar.DAY_OF_MONTH)-
                    fromCal.get(Calendar.DAY_OF_MONTH);
        }
        // borrow a year when the from month plus the carried
        // month is after the to month
        if ((fromCal.get(Calendar.MONTH) + increment) >
                toCal.get(Calendar.MONTH)) {

            // 12 is added for 12 months in a year
            month = (toCal.get(Calendar.MONTH) + 12) -
                    (fromCal.get(Calendar.MONTH) + increment);
            // Increment now means one year borrowed. In the example, month = 1 + 12 - (2 + 1) = 10
            // and year = 2024 - (2023 + 1) = 0.
            increment = 1;
        }

        // no need to increase year by 1
        else {
            month = toCal.get(Calendar.MONTH) -
                    (fromCal.get(Calendar.MONTH) + increment);
            increment = 0;
        }
        year = toCal.get(Calendar.YEAR) -
                (fromCal.get(Calendar.YEAR) + increment);
    }

    public int getYear() {
        return year;
    }
    public int getMonth() {
        return month;
    }
    public int getDay() {
        return day;
    }
}
