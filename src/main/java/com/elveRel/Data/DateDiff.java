package com.elveRel.Data;

import java.util.Date;

/**
 * Splits the absolute difference between two dates into days, hours, minutes and seconds.
 */
public class DateDiff {
	private long seconds = 0;  
	private long minutes = 0;  
	private long hours = 0;  
	private long days = 0; 
	
	/**
	 * Absolute difference between two dates, in either order
	 * @param start
	 * @param end
	 */
	public DateDiff(Date start, Date end) {
		//Date calc
		long dateOne, dateTwo;
		if (start.before(end)) {
			dateTwo = end.getTime();  
			dateOne = start.getTime();  
		} else {
			dateTwo = start.getTime();  
			dateOne = end.getTime();  
		}
		// Example: a diff of 93,784,000 ms gives days 1, hours 2, minutes 3 and seconds 4.
		long diff = dateTwo - dateOne;
		
		this.seconds = diff/1000 % 60;
		this.minutes = diff/(60*1000) % 60;
		// Hours range from 0 to 23 because whole days are counted separately.
		this.hours = diff/(60*60*1000) % 24;
		this.days = diff/(24*60*60*1000);
	}

	/**
	 * @param local
	 * @return difference between now and local
	 */
	public static DateDiff getInstance(Date local) {
		// Argument order does not matter, since the constructor takes the absolute difference.
		return new DateDiff(new Date(), local);
	}

	/**
	 * @param local time in milliseconds
	 * @return difference between now and local
	 */
	public static DateDiff getInstance(long local) {
		Date end = new Date();
		end.setTime(local);
		return getInstance(end);
	}
	
	/**
	 * @return Second difference
	 */
	public long getSeconds() {
		return seconds;
	}

	/**
	 * @return Minutes difference not including seconds difference
	 */
	public long getMinutes() {
		return minutes;
	}

	/**
	 * @return Total minutes difference
	 */
	public String getMinutesString() {
		// Days are included: for 1 day 2 h 3 min this returns "1563".
		return String.format("%d", getMinutes() + (getHours() * 60) + (getDays() * 24 * 60));
	}

	/**
	 * @return Hours difference not including minutes difference
	 */
	public long getHours() {
		return hours;
	}

	/**
	 * @return Days difference not including hours difference
	 */
	public long getDays() {
		return days;
	}
	
	/**
	 * @return Same as HH:mm
	 */
	public String getHHMM() {
		return String.format("%02d:%02d", hours, minutes);
	}

	/**
	 * @return Same as HH:mm:SS
	 */
	public String getHHMMSS() {
		return String.format("%s:%02d", getHHMM(), seconds);
	}

	/**
	 * @return Same as DD:HH:mm:SS
	 */
	public String getDDMMHHSS() {
		return String.format("%02d:%s", days, getHHMMSS());
	}
	
}
