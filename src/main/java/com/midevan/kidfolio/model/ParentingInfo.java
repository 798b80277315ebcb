/*
 * Works out a child's age between two dates as four counts: whole years, then the remaining whole
 * months, then the remaining whole weeks, and finally the total whole weeks since birth. Each
 * count comes from stepping a Calendar forward from the birth date one unit at a time until it
 * passes the later date. The Date overloads strip the time of day through SlipDateUtils and
 * delegate to the Calendar overload. friendlyBabyAge formats only the total-weeks count into a
 * display string.
 */
package com.midevan.kidfolio.model;

import android.content.Context;

import com.midevan.community.util.SlipDateUtils;
import com.midevan.kidfolio.R;

import java.util.Calendar;
import java.util.Date;

public class ParentingInfo {
	
    public static final String TAG = ParentingInfo.class.getSimpleName();

    public static int[] getAge(Context aContext, Date aBirthDate) {
    	Calendar currentCal = SlipDateUtils.getCalendarWithoutTime();
    	Calendar birthDateCal = SlipDateUtils.getCalendarWithoutTime(aBirthDate);
    	return getAge(aContext, birthDateCal, currentCal);
    } 
    
    public static int[] getAge(Context aContext, Date aBirthDate, Date aLaterDate) {
    	Calendar laterDateCal = SlipDateUtils.getCalendarWithoutTime(aLaterDate);
    	Calendar birthDateCal = SlipDateUtils.getCalendarWithoutTime(aBirthDate);
    	return getAge(aContext, birthDateCal, laterDateCal);
    }
    
    /**
     * Each loop finds the largest n such that the start plus n units is not after the later date:
     * it adds units until temp passes the later date, then steps the count back by one. For a
     * birth on 1 Jan and a later date of 20 Mar the next year, the result is 1 year; then from 1
     * Jan, 1 Feb and 1 Mar fit but 1 Apr passes, giving 2 months; then from 1 Mar, the 8th and
     * 15th fit but the 22nd passes, giving 2 weeks.
     */
    public static int[] getAge(Context aContext, Calendar aBirthDateCal, Calendar aLaterDateCal) {
    	
    	int dYears = 0;
    	int dMonths = 0;
    	int dWeeks = 0;
    	int dWeeksSinceBirth = 0;
    	int[] returnValues = null;
    	// after is strict, so equal dates take the else branch and yield {0,0,0,0}. A later birth
    	// date swaps the arguments and negates all four counts.
    	if (aBirthDateCal.after(aLaterDateCal)) {		
    		int[] otherValues = getAge(aContext, aLaterDateCal, aBirthDateCal);
    		returnValues = new int[]{-otherValues[0], -otherValues[1], -otherValues[2], -otherValues[3]};
    	} else {
			Calendar temp = SlipDateUtils.getCalendar();
			temp.setTime(aBirthDateCal.getTime());
			do {
				dYears++;
				temp.add(Calendar.YEAR, 1);
			} while (temp.after(aLaterDateCal) == false);
			dYears--;
	
			dMonths = 0;
			temp.setTime(aBirthDateCal.getTime());
			// temp is rebuilt from the birth date rather than reused, because the year loop left
			// it one year past the later date. Adding months clamps the day, so 31 Jan plus one
			// month lands on the last day of February.
			temp.add(Calendar.YEAR, dYears);
			do {
				dMonths++;
				temp.add(Calendar.MONTH, 1);
			} while (temp.after(aLaterDateCal) == false);
			dMonths--;
	
			dWeeks = 0;
			temp.setTime(aBirthDateCal.getTime());
			temp.add(Calendar.YEAR, dYears);
			temp.add(Calendar.MONTH, dMonths);			
			do {
				dWeeks++;
				temp.add(Calendar.DAY_OF_MONTH, 7);
			} while (temp.after(aLaterDateCal) == false);
			dWeeks--;
			
			dWeeksSinceBirth = 0;
			// Counted from the birth date itself, independent of the year and month counts above.
			temp.setTime(aBirthDateCal.getTime());
			do {
				dWeeksSinceBirth++;
				temp.add(Calendar.DAY_OF_MONTH, 7);
			} while (temp.after(aLaterDateCal) == false);
			dWeeksSinceBirth--;
		
			returnValues = new int[]{dYears, dMonths, dWeeks, dWeeksSinceBirth};
    	}
    	
    	return returnValues;
    	    
    }

    public static String friendlyBabyAge(Context aContext, Date aBirthDate) {
    	
    	String friendlyBabyAge = "";
    	// Only index 3, the total weeks since birth, is used for display.
    	int[] cdata = getAge(aContext, aBirthDate, new Date());

    	int displayedWeek = cdata[3];
    	
        if (displayedWeek == 0) {
            // birth week
        	friendlyBabyAge = aContext.getString(R.string.birth_date);
        } else
        if (displayedWeek == 1) {
            friendlyBabyAge = displayedWeek + " " + aContext.getString(R.string.week);
        } else
        if (displayedWeek <= 52) {
            friendlyBabyAge = displayedWeek + " " + aContext.getString(R.string.weeks);
        } else{
            	// For example, 63 weeks gives 63 / 52 = 1 year and 63 % 52 = 11, formatted as the
            	// year_cap string, then ", ", the week string and "11".
            	int numYears = displayedWeek / 52;
                int numWeeks = displayedWeek % 52;
                if (numYears == 1) {
                	friendlyBabyAge = numYears + " " + aContext.getString(R.string.year_cap);
                } else {
                	friendlyBabyAge = numYears + " " + aContext.getString(R.string.years_cap);
                }
                if (numWeeks > 0) {
                	friendlyBabyAge += ", " + aContext.getString(R.string.week) + " " + numWeeks;
                }      
        }

        return friendlyBabyAge;
    	
    }
    
    /**
     * Calls getAge for 600 consecutive birth dates, one day apart and starting on 1 January of a
     * fixed year, and discards every result.
     */
    public static void test(Context aContext) {
    	Calendar birthCal = SlipDateUtils.getCalendar();
    	birthCal.set(Calendar.YEAR, 2011);
    	birthCal.set(Calendar.MONTH, 0);
    	birthCal.set(Calendar.DAY_OF_MONTH, 1);

    	for (int i=0; i < 600; i++) {
    		
    		getAge(aContext, birthCal.getTime());
    		
    		birthCal.add(Calendar.DAY_OF_MONTH, 1);
    	}    	
    	
    }

}
