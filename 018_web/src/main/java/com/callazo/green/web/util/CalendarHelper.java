/*
 * Builds the day cells of a month grid as Calendar objects and turns Calendar field values into
 * display text. getDays pads the month with days of the previous month so the grid starts on the
 * calendar's first day of week, and it ends the grid with days of the next month. The other
 * methods map month and weekday numbers to static English names, which then serve as keys for
 * lookups in the locale's "main" resources.
 */
package com.callazo.green.web.util;

import com.callazo.green.common.PropertyResource;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

public class CalendarHelper {

  /**
   * Keys are Calendar.MONTH values as strings, "0" for January through "11"; days uses DAY_OF_WEEK
   * values, "1" for Sunday through "7".
   */
  private static HashMap months = new HashMap();
  private static HashMap days;
  private static HashMap fullMonths;
  private Locale locale;

  static{
    months.put("0", "Jan");
    months.put("1", "Feb");
    months.put("2", "Mar");
    months.put("3", "Apr");
    months.put("4", "May");
    months.put("5", "Jun");
    months.put("6", "Jul");
    months.put("7", "Aug");
    months.put("8", "Sep");
    months.put("9", "Oct");
    months.put("10", "Nov");
    months.put("11", "Dec");

    days = new HashMap();
    days.put("2", "Mon");
    days.put("3", "Tue");
    days.put("4", "Wed");
    days.put("5", "Thu");
    days.put("6", "Fri");
    days.put("7", "Sat");
    days.put("1", "Sun");

    fullMonths = new HashMap();
    fullMonths.put("0", "January");
    fullMonths.put("1", "February");
    fullMonths.put("2", "March");
    fullMonths.put("3", "April");
    fullMonths.put("4", "May");
    fullMonths.put("5", "June");
    fullMonths.put("6", "July");
    fullMonths.put("7", "August");
    fullMonths.put("8", "September");
    fullMonths.put("9", "October");
    fullMonths.put("10", "November");
    fullMonths.put("11", "December");
  }

  public CalendarHelper(Locale locale) {
    this.locale = locale;
  }

  public Iterator getDays(Calendar month){
    ArrayList returnList = new ArrayList();
    // Moves the caller's Calendar to the 1st; every cell is a clone of it.
    month.set(Calendar.DAY_OF_MONTH, 1);
    int blankDays;

    // Cells needed before the 1st: with Monday (2) as the first day and the 1st on a Sunday (1), 7
    // + 1 - 2 = 6.
    if(month.get(Calendar.DAY_OF_WEEK) < month.getFirstDayOfWeek()){
      blankDays = 7 + month.get(Calendar.DAY_OF_WEEK) - month.getFirstDayOfWeek();
    } else {
      blankDays = month.get(Calendar.DAY_OF_WEEK) - month.getFirstDayOfWeek();
    }

    int count = 0;
    while(blankDays > 0 ){
      blankDays--;
      Calendar cal = (Calendar)month.clone();
      // With a lenient Calendar, day 0 is the previous month's last day and negative days count
      // back from it; for 3 blank days the loop sets -2, -1, 0, so the cells come out in date
      // order.
      cal.set(Calendar.DAY_OF_MONTH, -blankDays);
      returnList.add(cal);
      count++;
    }

    for(int x = 1; x <= month.getActualMaximum(Calendar.DAY_OF_MONTH); x++){
      Calendar cal = (Calendar)month.clone();
      cal.set(Calendar.DAY_OF_MONTH, x);
      returnList.add(cal);
      count++;
    }

    int leftOver = count % 7;
    for(int x = 1; x <= 7 - leftOver; x++){
        Calendar cal = (Calendar)month.clone();
        // For December, the month value 12 rolls into January of the next year under lenient
        // fields.
        cal.set(Calendar.MONTH, cal.get(Calendar.MONTH) + 1);
        cal.set(Calendar.DAY_OF_MONTH, x);
        returnList.add(cal);
    }
    return returnList.iterator();
  }

  public String parseDate(Calendar cal){
    // The month abbreviation goes in as quoted literal text and stays English, while EEE uses the
    // default locale, not the locale field; month 2 gives "EEE d 'Mar' yyyy".
    StringBuffer exp = new StringBuffer("EEE d '");
    exp.append(months.get(cal.get(Calendar.MONTH)+""));
    exp.append("' yyyy");
    SimpleDateFormat format = new SimpleDateFormat(exp.toString());
    return format.format(cal.getTime());
  }

  public String getLocaleDayOfWeek(int day){
    PropertyResource langResource = new PropertyResource(locale, "main");
    // The English name is the lookup key; day values outside 1 to 7 return null.
    String theDay = (String)days.get(day+"");
    if (theDay != null)
      return langResource.lookup(theDay);
    else
      return null;
  }

  public String getLocaleMonth(int month){
    PropertyResource langResource = new PropertyResource(locale, "main");
    String theMonth = (String)fullMonths.get(month+"");
    if(theMonth != null)
      return langResource.lookup(theMonth);
    else
      return null;
  }

  public String getLocaleShortMonth(int month){
    PropertyResource langResource = new PropertyResource(locale, "main");
    String theMonth = (String)months.get(month+"");
    if(theMonth != null)
      return langResource.lookup(theMonth);
    else
      return null;
  }

}
