/*
 * Holds a calendar date as a plain year, 1-based month and day, with no time of day or zone. It
 * converts the date to and from Calendar, Date, Parcel and several string forms. The compact form
 * is yyyyMMdd digits, written by toString and read by the String constructor. The static parse
 * helpers catch the constructor's or SimpleDateFormat's exceptions and return null instead. The
 * setters and the int constructor do not range-check the fields.
 */
package com.zalnevia.base;

import android.os.Parcel;
import android.os.Parcelable;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class TDate implements Parcelable, Comparable<TDate> {

	protected static final String TAG = TDate.class.getName();

	/**
	 * month is 1-based, unlike Calendar.MONTH, so every Calendar conversion adds or subtracts one.
	 */
	private int year, month, day;

	public static final Parcelable.Creator<TDate> CREATOR = new Parcelable.Creator<TDate>() {
		@Override
		public TDate createFromParcel(Parcel in) {
			return new TDate(in);
		}

		@Override
		public TDate[] newArray(int size) {
			return new TDate[size];
		}
	};

	public TDate() {
		Calendar cal = Calendar.getInstance();
		
		this.year = cal.get(Calendar.YEAR);
		// Calendar.MONTH counts January as 0, so the +1 stores it as 1.
		this.month = cal.get(Calendar.MONTH) + 1;
		this.day = cal.get(Calendar.DATE);
	}

	public TDate(Date d) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(d);

		this.year = cal.get(Calendar.YEAR);
		this.month = cal.get(Calendar.MONTH) + 1;
		this.day = cal.get(Calendar.DATE);
	}
	
	public TDate(Calendar cal) {
		this.year = cal.get(Calendar.YEAR);
		this.month = cal.get(Calendar.MONTH) + 1;
		this.day = cal.get(Calendar.DATE);
	}
	
	/**
	 * Reads in the same year, month, day order that writeToParcel writes; changing one order
	 * without the other scrambles the fields.
	 */
	public TDate(Parcel in) {
		setYear(in.readInt());
		setMonth(in.readInt());
		setDay(in.readInt());
	}

	public static TDate parseDate(String ds) {
		TDate date = null;

		if (ds != null) {
			ds = ds.trim();
			// Requires exactly eight characters after trimming, because the String constructor
			// would turn shorter input into year 1970, month 1, day 1 instead of failing.
			if (ds.length() == 8) {
				try {
					date = new TDate(ds);
				} catch (Exception e) {
					// if any value not integer or separator expected
				}
			}
		}

		return date;
	}
	
	public static TDate parseDeloTime(String time) {
		TDate date = null;
		
		try {
			// Takes the first ten characters, splits them on runs of non-digits and reverses the
			// first three parts, so "dd.MM.yyyy" becomes "yyyyMMdd". Null, shorter input or fewer
			// than three parts throw and yield null; parts shorter than expected give under eight
			// characters, which the String constructor turns into year 1970, month 1, day 1.
			String parts[] = time.substring(0,10).split("[^0-9]+");
			date = new TDate(parts[2]+parts[1]+parts[0]);
		}
		catch (Exception e) {}
		
		return date;
	}
	
	/**
	 * Same checks as parseDate, but returns the date re-formatted through toString.
	 */
	public static String parseDateToString(String ds) {
		String s = null;

		if (ds != null) {
			ds = ds.trim();
			if (ds.length() == 8) {
				try {
					s = new TDate(ds).toString();
				} catch (Exception e) {
					// if any value not integer or separator expected
				}
			}
		}

		return s;
	}
	
	
	public Calendar getCalendar() {
		Calendar cal = Calendar.getInstance();
		// Only the date fields are set, so the hour, minute, second and millisecond keep the
		// current time from getInstance; toDate behaves the same.
		cal.set(year, month-1, day);
		return cal;
	}

	/**
	 * Shorter input falls back to year 1970, month 1, day 1. Characters past the eighth are
	 * ignored. Any of the first eight characters that is not a digit, a sign included, throws
	 * NumberFormatException.
	 */
	public TDate(String date) {
		if (date.length() < 8) {
			day = 1;
			month = 1;
			year = 1970;
		} else {
			if (!date.substring(0, 8).matches("[0-9]+")) {
				throw new NumberFormatException(date);
			}
			this.year = Integer.valueOf(date.substring(0, 4));
			this.month = Integer.valueOf(date.substring(4, 6));
			this.day = Integer.valueOf(date.substring(6, 8));
		}
	}

	public Date toDate() {
		// make calendar instance
		Calendar c = Calendar.getInstance();

		// set month, year and day of month
		c.set(year, month - 1, day);

		return c.getTime();
	}

	public TDate(int year, int month, int day) {
		this.year = year;
		this.month = month;
		this.day = day;
	}

	/**
	 * Check, if date matches current system date.
	 */
	public boolean isToday() {
		Calendar c = Calendar.getInstance();

		// Compares field by field against today in the default time zone.
		return c.get(Calendar.YEAR) == year && (c.get(Calendar.MONTH) + 1) == month
				&& c.get(Calendar.DATE) == day;
	}

	@Override
	public String toString() {
		// Day and month are padded to two digits but the year is not, so year 999 gives the seven
		// characters "9990101", which parseDate rejects.
		String d = String.valueOf(day);

		if (d.length() == 1) {
			d = "0" + d;
		}

		String m = String.valueOf(month);

		if (m.length() == 1) {
			m = "0" + m;
		}

		return String.valueOf(year) + m + d;
	}

	public String toOutString() {
		String d = String.valueOf(day);

		if (d.length() == 1) {
			d = "0" + d;
		}

		String m = String.valueOf(month);

		if (m.length() == 1) {
			m = "0" + m;
		}

		// Produces the dd.MM.yyyy form that parseOutDate reads.
		return d + "." + m + "." + year;
	}

	public int getYear() {
		return year;
	}

	public void setYear(int year) {
		this.year = year;
	}

	public int getMonth() {
		return month;
	}

	public void setMonth(int month) {
		this.month = month;
	}

	public int getDay() {
		return day;
	}

	public void setDay(int day) {
		this.day = day;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		parcel.writeInt(getYear());
		parcel.writeInt(getMonth());
		parcel.writeInt(getDay());
	}

	@Override
	public int compareTo(TDate another) {
		// Year decides first, then month, then day only on ties; the result is the first differing
		// field's difference, e.g. months 5 and 3 in the same year give 2.
		int delta = year - another.year;
		delta = (delta == 0) ? (month - another.month) : delta;
		delta = (delta == 0) ? (day - another.day) : delta;
		return delta;
	}

	@Override
	public boolean equals(Object other) {
		// instanceof already rejects null; the cast hands over to the typed overload, so both
		// compare the same fields.
		return (other != null) && (other instanceof TDate) ? equals((TDate) other) : false;
	}

	public boolean equals(TDate o) {
		return (o != null) && (this.year == o.year) && (this.month == o.month)
				&& (this.day == o.day);
	}

	@Override
	public int hashCode() {
		// Built from the same three fields as equals; year 1, month 1, day 1 gives (12 + 1) * 31 +
		// 1 = 404.
		return (year * 12 + month) * 31 + day;
	}

	public static TDate parseRequestDate(String dateStr) {
		TDate date = null;
		if (dateStr != null) {
			// Strips every non-digit, so "yyyy-MM-dd" is accepted once eight digits remain;
			// SimpleDateFormat is lenient by default, so month 13 rolls into the next year.
			String s = dateStr.trim().replaceAll("[^0-9]", "");
			if (s.length() == 8) {
				try {
					SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd");
					date = new TDate(df.parse(s));
				} catch (Exception e) {
					// if any value not integer or separator expected
				}
			}
		}

		return date;
	}

	public static TDate parseOutDate(String dateStr) {
		TDate date = null;
		if (dateStr != null) {
			String s = dateStr.trim();
			if (s.length() != 0) {
				try {
					SimpleDateFormat df = new SimpleDateFormat("dd.MM.yyyy");
					// Each whitespace, dot or hyphen becomes a dot, so "dd-MM-yyyy" also parses;
					// parse reads from the start and may ignore trailing text.
					date = new TDate(df.parse(s.replaceAll("[\\s\\.\\-]", ".")));
				} catch (Exception e) {
					// if any value not integer or separator expected
				}
			}
		}

		return date;
	}
	
	public static TDate parseOutDate(GregorianCalendar gregorianCalendar) {
		// A null calendar yields null; the month is shifted to 1-based.
		return gregorianCalendar != null ? new TDate(gregorianCalendar.get(GregorianCalendar.YEAR), gregorianCalendar
				.get(GregorianCalendar.MONTH) + 1, gregorianCalendar.get(GregorianCalendar.DATE)) : null;
	}

}
