/*
 * Wraps a GregorianCalendar and a flag telling whether the time of day counts. Parsing tries four
 * patterns in a fixed order, and saving writes the pattern with a zone offset along with the flag.
 * Equality compares seconds when both dates carry a time and calendar days otherwise, while
 * display formats come from the preferences.
 */
package com.taltevex.clientmanager.model;

import com.taltevex.clientmanager.ClientManager;
import com.taltevex.clientmanager.store.ObjectData;
import com.taltevex.clientmanager.store.Savable;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class SimpleDate
	implements Savable, Comparable
{
	/**
	 * Twelve-hour pattern with an AM/PM marker; it is tried first when parsing.
	 */
	private static SimpleDateFormat _oldFilenameDF = new SimpleDateFormat("yyyy-MM-dd-a-KK-mm-ss");
	/**
	 * Twenty-four-hour pattern with a zone offset, written by toFilename and saveData.
	 */
	private static SimpleDateFormat _filenameDF = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss-Z");
	/**
	 * Month-first pattern with a twelve-hour clock and AM/PM marker.
	 */
	private static SimpleDateFormat _directorDF = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss a");
	/**
	 * Date-only fallback; unlike the others it is not set lenient.
	 */
	private static SimpleDateFormat _shortFilenameDF = new SimpleDateFormat("yyyy-MM-dd");
	
	private GregorianCalendar		_cal;
	private boolean					_useTime;
	
	static {
		// Lenient parsing lets out-of-range fields roll over instead of failing.
		_oldFilenameDF.setLenient(true);
		_filenameDF.setLenient(true);
		_directorDF.setLenient(true);
	}
	
	public SimpleDate()
	{
		this(new Date(), true);
	}
	
	public SimpleDate(Calendar c, boolean useTime)
	{
		this(c.getTime(), useTime);
	}

	public SimpleDate(Date d, boolean useTime)
	{
		GregorianCalendar g = new GregorianCalendar();

		g.setTime(d);
		_cal = g;
		_useTime = useTime;
	}

	public SimpleDate(int m, int d, int y)
	{
		_cal = new GregorianCalendar(y, m-1, d);
		_useTime = false;
	}

	public SimpleDate(int m, int d, int y, int h, int i, int s)
	{
		_cal = new GregorianCalendar(y, m-1, d, h, i, s);
		_useTime = true;
	}

	public SimpleDate(String s)
		throws ParseException
	{
		_useTime = true;
		_parse(s);
	}
	
	/**
	 * The order matters. A string from toFilename fails the first pattern at the AM/PM field and
	 * matches the second, and a bare "yyyy-MM-dd" fails the first three and matches the last,
	 * which clears _useTime.
	 */
	private void _parse(String s)
		throws ParseException
	{
		s = s.trim();
		
		_cal = new GregorianCalendar();
		
		try
		{
			_cal.setTime(_oldFilenameDF.parse(s));
		}
		catch (ParseException e)
		{
			try
			{
				_cal.setTime(_filenameDF.parse(s));
			}
			catch (ParseException e2)
			{
				try
				{
					_cal.setTime(_directorDF.parse(s));
					// With "yyyy", a two-digit year is read literally, so "05" becomes year 5;
					// adding 2000 turns it into 2005.
					if (_cal.get(Calendar.YEAR) < 1900)
						_cal.set(Calendar.YEAR, _cal.get(Calendar.YEAR) + 2000);
				}
				catch (ParseException e3)
				{
					// If this last pattern also fails, its ParseException reaches the caller.
					_cal.setTime(_shortFilenameDF.parse(s));
					_useTime = false;
				}
			}
		}
	}
	
	public int getYear()
	{
		return _cal.get(Calendar.YEAR);
	}
	
	public int getMonth()
	{
		// Zero-based, as Calendar.MONTH is, so January is 0.
		return _cal.get(Calendar.MONTH);
	}
	
	public int getDay()
	{
		return _cal.get(Calendar.DAY_OF_MONTH);
	}
	
	public int getHour()
	{
		// Twelve-hour value from 0 to 11; getAMPM gives the half of the day.
		return _cal.get(Calendar.HOUR);
	}
	
	public int getMinute()
	{
		return _cal.get(Calendar.MINUTE);
	}
	
	public int getSecond()
	{
		return _cal.get(Calendar.SECOND);
	}
	
	public String getAMPM()
	{
		if (_cal.get(Calendar.AM_PM) == Calendar.AM)
			return "AM";
		else
			return "PM";
	}
	
	public boolean hasTime()
	{
		return _useTime;
	}

	public String getDOTW()
	{
		switch (_cal.get(Calendar.DAY_OF_WEEK))
		{
			case Calendar.SUNDAY: return "Sunday";
			case Calendar.MONDAY: return "Monday";
			case Calendar.TUESDAY: return "Tuesday";
			case Calendar.WEDNESDAY: return "Wednesday";
			case Calendar.THURSDAY: return "Thursday";
			case Calendar.FRIDAY: return "Friday";
			case Calendar.SATURDAY: return "Saturday";
			default: return "";
		}
	}
	
	public String toFilename()
	{
		return _filenameDF.format(_cal.getTime());
	}
	
	public String toString()
	{
		return toDateString() + (_useTime ? " " + toTimeString() : "");
	}
	
	public String toDateString()
	{
		DateFormat df = new SimpleDateFormat(ClientManager.getPrefs().getDateFormat());

		return df.format(_cal.getTime());
	}
	
	public String toTimeString()
	{
		DateFormat df = new SimpleDateFormat(ClientManager.getPrefs().getTimeFormat());

		return df.format(_cal.getTime());
	}
	
	public Calendar toCalendar()
	{
		return (GregorianCalendar)_cal.clone();
	}
	
	public Calendar toCalendarDay()
	{
		// getMonth() is already zero-based
		return new GregorianCalendar(getYear(), getMonth(), getDay());
	}

	public Date toDate()
	{
		return _cal.getTime();
	}
	
	public boolean sameDay(SimpleDate d)
	{
		return ((this.getYear() == d.getYear()) &&
				(this.getMonth() == d.getMonth()) &&
				(this.getDay() == d.getDay()));
	}
	
	/**
	 * When either date lacks a time, only the calendar day is compared, so a date-only value
	 * equals every time on that day.
	 */
	public boolean equals(Object o)
	{
		SimpleDate s = (SimpleDate)o;
		if (_useTime && s._useTime)
			return compareTo(o) == 0;
		else
			return compareDayTo(o) == 0;
	}
	
	public int compareTo(Object o)
	{
		SimpleDate s = (SimpleDate)o;
	
		// Compare times with one second resolution
		long d1 = toDate().getTime() / 1000;
		// The seconds are compared directly rather than by an int difference, so dates any
		// distance apart give the right sign.
		long d2 = s.toDate().getTime() / 1000;
		
		return (d1 < d2) ? -1 : ((d1 > d2) ? 1 : 0);
	}
	
	public int compareDayTo(Object o)
	{
		SimpleDate s = (SimpleDate)o;
		
		Date d1 = toCalendarDay().getTime();
		Date d2 = s.toCalendarDay().getTime();
		
		return d1.compareTo(d2);
	}
	

	public void saveData(ObjectData f)
	{
		f.put("dateTime", toFilename());
		f.put("useTime", _useTime);
	}
	
	public void loadData(ObjectData f)
	{
		// The stored flag is set first, but a date-only parse in _parse overrides it to false.
		_useTime = f.get("useTime", true);
		try
		{
			if (f.hasField("dateTime"))
			{
				_parse(f.getString("dateTime", ""));
			}
			else
			{
				// Without "dateTime", the value is read from the "directorDate" key instead; a
				// parse failure becomes an unchecked exception.
				_parse(f.getString("directorDate", ""));
			}
		}
		catch (ParseException e)
		{
			RuntimeException ex = new RuntimeException("Invalid SimpleDate format");
			ex.initCause(e);
			throw (ex);
		}
	}
}
