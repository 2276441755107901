/*
 * Checks whether a date satisfies a constraint that is either a from/to range or one exact day,
 * chosen by isRange, which starts false. Callers set the bounds through the setters, then call
 * qualifies with a GregorianCalendar, a java.util.Date or a year-month-day string, which is turned
 * into a GregorianCalendar and passed to fallsWithinRange or isTheSameAs.
 */
package com.taldaro.util;

import java.util.Date;
import java.util.GregorianCalendar;

import org.apache.log4j.Logger;

public class DateConstraint {
	protected final Logger logger = Logger.getLogger(DateConstraint.class);

	public DateConstraint() {
	      isRange = false;
	}	
	
	/**
	 * Read only by fallsWithinRange, so both must be set before qualifies runs with isRange true.
	 */
	private GregorianCalendar from = null;
	private GregorianCalendar to   = null;
	private GregorianCalendar limitDate  = null;
	 
	private GregorianCalendar exactDate = null;
	
	private boolean isRange = false;
	
	/**
	 * When false, isTheSameAs accepts a date whose day differs from exactDate.
	 */
	private boolean validDate = true;
	
	public boolean isValidDate() {
		return validDate;
	}

	public void setValidDate(boolean validDate) {
		this.validDate = validDate;
	}

	/**
	 * From is exclusive and to is inclusive: a date equal to from fails and one equal to to
	 * passes. The comparison uses the full instant, not just the day.
	 */
	public boolean fallsWithinRange(GregorianCalendar date) {
	   if(from.compareTo(date) < 0 && to.compareTo(date) > -1) return true;
	   else return false;
   }
   
   public boolean dateIsBeforeLimitDate(GregorianCalendar date) {
	   if(limitDate.compareTo(date) == 1) return true;
	   else return false;
   }
   
   /**
    * Changes both calendars in place: minute, second and the 12-hour HOUR field are zeroed and the
    * era set to AD, then day, month and year are compared. If those differ, validDate false still
    * returns true, and last the two times are compared as Date.toString text, which has one-second
    * resolution.
    */
   public boolean isTheSameAs(GregorianCalendar date) {
		exactDate.set(GregorianCalendar.MINUTE,0);
		exactDate.set(GregorianCalendar.SECOND,0);
		exactDate.set(GregorianCalendar.HOUR,0);
		exactDate.set(GregorianCalendar.ERA,GregorianCalendar.AD);
		
		int dateExact = exactDate.get(GregorianCalendar.DATE);
		int monthExact = exactDate.get(GregorianCalendar.MONTH);
		int yearExact = exactDate.get(GregorianCalendar.YEAR);
		
		date.set(GregorianCalendar.MINUTE,0);
		date.set(GregorianCalendar.SECOND,0);
		date.set(GregorianCalendar.HOUR,0);
		date.set(GregorianCalendar.ERA,GregorianCalendar.AD);
		
		int dateDate = date.get(GregorianCalendar.DATE);
		int monthDate = date.get(GregorianCalendar.MONTH);
		int yearDate = date.get(GregorianCalendar.YEAR);
		
		if(
				(dateExact==dateDate) &&
				(monthExact==monthDate) &&
				(yearExact==yearDate)
		)
		{
			return true;
		}
		
		//Bypass the check when the constraint has no valid date
		if(false == isValidDate()) return true;
		
		if(exactDate.getTime().toString().equalsIgnoreCase(date.getTime().toString()))
		{
			return true;
		}
		
	   return false;
   }

   
	public boolean qualifies(GregorianCalendar date) {	
		if(isRange)  return fallsWithinRange(date);
		return isTheSameAs(date);
	}	
	
	public boolean qualifies(String dateString) {	
		GregorianCalendar date = extractDate(dateString);
		if(isRange)  return fallsWithinRange(date);
		return isTheSameAs(date);
	}
	
	public boolean qualifies(Date pdate) {	
		GregorianCalendar date = extractDate(pdate);
		if(isRange)  return fallsWithinRange(date);
		return isTheSameAs(date);
	}
	
	public GregorianCalendar extractDate(String dateString) {
		// Only the text before the first space is parsed, so a trailing time is dropped; the rest
		// must be year-month-day joined by '-'.
		String	splited[] = dateString.split("[ ]");
		String dateStr = splited[0];
	
		String components[] = dateStr.split("[-]");
		int year  = Integer.valueOf(components[0]);
		int month = Integer.valueOf(components[1]);
		int dayOfMonth = Integer.valueOf(components[2]);
		// Starts at the current time, so the time of day is now. The one-based month in the text
		// is shifted to Calendar's zero-based index, e.g. 3 becomes 2.
		GregorianCalendar gregorianCalendar = new GregorianCalendar();
		gregorianCalendar.set(GregorianCalendar.DAY_OF_MONTH,dayOfMonth);
		gregorianCalendar.set(GregorianCalendar.MONTH,month-1);
		gregorianCalendar.set(GregorianCalendar.YEAR,year);
		return gregorianCalendar;
	}

	public GregorianCalendar extractDate(Date date) {
		GregorianCalendar gregorianCalendar = new GregorianCalendar();
		gregorianCalendar.setTimeInMillis(date.getTime());
		return gregorianCalendar;
	}
	
	public String addOrSubtractADays(String date,int dayOffset) {
		GregorianCalendar gc = extractDate(date);
		gc.add(GregorianCalendar.DATE, dayOffset);
		int dateExact = gc.get(GregorianCalendar.DATE);
		int monthExact = gc.get(GregorianCalendar.MONTH)+1;
		int yearExact = gc.get(GregorianCalendar.YEAR);
		
		// Month and day get a leading zero below 10 while the year is printed as is. For example,
		// day 28 of a 30-day month with offset 5 becomes day 03 of the next month.
		return ""+yearExact+"-"+(monthExact>9?"":"0")+monthExact+"-"+(dateExact>9?"":"0")+dateExact;
	}
	
	   
	public GregorianCalendar getExactDate() {
		return exactDate;
	}
	public void setExactDate(GregorianCalendar exactDate) {
		this.exactDate = exactDate;
	}
	
	public GregorianCalendar getFrom() {
		return from;
	}
	public void setFrom(GregorianCalendar from) {
		this.from = from;
	}
	public boolean isRange() {
		return isRange;
	}
	public void setRange(boolean isRange) {
		this.isRange = isRange;
	}
	public GregorianCalendar getTo() {
		return to;
	}
	public void setTo(GregorianCalendar to) {
		this.to = to;
	}

	public GregorianCalendar getLimitDate() {
		return limitDate;
	}

	public void setLimitDate(GregorianCalendar limitDate) {
		this.limitDate = limitDate;
	}
	
	public void validDate(boolean b)
	{
		this.validDate = b;
	}
	
	public boolean isTheSameAs(String gameTime) {
		return isTheSameAs(extractDate(gameTime));
	}	
	
	public void setExactDate(String ut) {
		setExactDate(this.extractDate(ut));
	}	
	
	
}
