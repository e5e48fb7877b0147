package com.ixlero.util.main;

import com.jayway.jsonpath.InvalidJsonException;
import com.jayway.jsonpath.InvalidPathException;
import com.jayway.jsonpath.JsonPath;
import com.ixlero.util.exception.PpsException;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.SortedSet;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minidev.json.JSONObject;

/**
 * Data structure used to determine if a date falls into a time range.  Format of a time range is provided in Json format and
 * looks like as follows:
 * <hr><pre>
 * {
 *	"timeZone" : "&lt;valid java time zone&gt;"
 *	"ranges"   : [{
 *		"years"    : "&lt;valid expression&gt;",
 * 		"months"   : "&lt;valid expression&gt;"
 * 		"daysOfMonth"   : "&lt;valid expression&gt;"
 *		"daysOfWeek"     : "&lt;valid expression&gt;"
 *		"start"    : "&lt;time&gt;"
 *		"end"      : "&lt;time&gt;"
 *	}]
 * }
 * </pre>
 *
 * <hr>
 *
 * <strong>timeZone</strong>
 * Operations are done in the specified time zone.  If it is not specified, the default time zone is used.
 * <hr>
 *
 * <strong>ranges</strong>
 * List of range elements.  Incoming dates are considered to be in the range if they are inside any one of the range elements.
 * <hr>
 *
 * <strong>years, months, daysOfMonth, daysOfWeek</strong>
 * <hr>
 *
 * <ul><li> fields - Calander.getInstance().get(*) such as
 * <ul><li>Calendar.YEAR
 * <li>Calendar.MONTH      - 0-based (first month is 0)
 * <li>Calendar.DATE       - Same as 'days of month'
 * <li>Calendar.DAY_OF_WEEK - 1-based within week (Sunday=1)
 * </ul>
 *
 * <li>values - appropriate values for field
 * <ul><li> Calendar.YEAR     - a 4-digit year
 * <li>Calendar.MONTH     - a value from 0 to 11.
 * <li>Calendar.DATE      - a value from 1 to 31.
 * <li>Calendar.DAY_OF_WEEK - a value from 1 to 7.
 * </ul>
 *
 * <li>reserved words - '*' or comma-separated list
 * <ul><li>field absent - field is not specified and will always match
 * <li>* - indicates that this field can be anything and will always match
 * <li>comma-separated list - can be a set of values or range(s) of values.  This complex definition is utilized for
 * Calender.MONTH in order to support the ability to specify a time range such as: Dec 1 - Feb 28 (which would be
 * specified as 11,0-1).
 * </ul>
 * </ul>
 *
 * <hr>
 * <strong>start, end</strong>
 * Defines the start and end times of a time range within a day.  A time matches if it is neither before the start
 * nor after the end.  Times do not wrap around midnight, so a range such as 21:00 to 06:00 has to be specified as
 * two range elements.  If not specified, start is "00:00:00.000" and end is "23:59:59.999".
 * Remember, if you're going to specify milliseconds, those will only be seen if you second are specified.
 * Formats accepted are "HH:mm:ss.S","HH:mm:ss","HH:mm","HH"
 * <hr>
 *
 * <p>Example Json - match 9am - 5pm on Sunday through Thursday in the America/New_York time zone
 * <pre>
 * {
 * 	"timeZone" : "America/New_York",
 * 	"ranges"   : [
 * 		{
 *			"daysOfWeek" :  "1-5",
 *			"start" :  "09:00",
 *			"end"   :  "17:00"
 *		}
 *	]
 * }
 * </pre>
 *
 */

public class TimeRangeManager
{
private TimeZone					timeZone;
private static final Pattern		singleNumber							= Pattern.compile("\\d+");
private static final Pattern		rangeOfNumbers							= Pattern.compile("(\\d+)-(\\d+)");
private final SimpleDateFormat[]	timeFormats								= {
																	new SimpleDateFormat("HH:mm:ss.S"),
																	new SimpleDateFormat("HH:mm:ss"),
																	new SimpleDateFormat("HH:mm"),
																	new SimpleDateFormat("HH")
															};
private Collection<RangeHolder>		ranges;

public TimeRangeManager(String strJson) throws PpsException
{
init(strJson);
}

/**
 * The time zone must be set before any RangeHolder is built, because the RangeHolder constructor
 * reads the outer timeZone to shift start and end.
 */
private void init(String strJson) throws PpsException
{
// Allocate data structure
ranges = new LinkedHashSet<RangeHolder>();

// Parse to get overall time zone
String strTimeZone;
try
	{
	// JsonPath reports an absent key as InvalidPathException, and that is how every optional field
	// here falls back to its default.
	strTimeZone = getJsonValue(strJson, "$.timeZone");
	}
catch (InvalidPathException ex)
	{
	strTimeZone = TimeZone.getDefault().getID();
	}
// TimeZone.getTimeZone returns GMT for an unknown ID instead of failing, so the ID is checked
// against the known list first.
if (!Arrays.asList(TimeZone.getAvailableIDs()).contains(strTimeZone)) throw new PpsException("Specified time zone " + strTimeZone + " is not a valid time zone");
timeZone = TimeZone.getTimeZone(strTimeZone);
// Start and end times are read in the configured time zone.
for (SimpleDateFormat curTimeFormat : timeFormats)
	{
	curTimeFormat.setTimeZone(timeZone);
	}

// Parse individual ranges
List<Object> listRanges = getJsonValues(strJson, "$.ranges");
// The "ranges" lookup above has no fallback, so a missing key leaves the constructor as the
// unchecked InvalidPathException. An empty list gives a manager that matches nothing.
for (Object objRange : listRanges)
	{
	if (!(objRange instanceof JSONObject)) throw new PpsException("Json: " + strJson + ", filter: $.ranges, expected List<JSONObject>, found " + objRange.getClass().getName());
	// Each range object is written back to Json text so the same single-value lookup can read its
	// fields.
	String curRangeJson = ((JSONObject) objRange).toJSONString();

	Collection<Integer> years;
	try
		{
		years = processValue(getJsonValue(curRangeJson, "$.years"));
		}
	catch (InvalidPathException ex)
		{
		// An empty set means the field is not constrained.
		years = new TreeSet<Integer>();
		}

	Collection<Integer> months;
	try
		{
		months = processValue(getJsonValue(curRangeJson, "$.months"));
		}
	catch (InvalidPathException ex)
		{
		months = new TreeSet<Integer>();
		}

	Collection<Integer> daysOfMonth;
	try
		{
		daysOfMonth = processValue(getJsonValue(curRangeJson, "$.daysOfMonth"));
		}
	catch (InvalidPathException ex)
		{
		daysOfMonth = new TreeSet<Integer>();
		}

	Collection<Integer> daysOfWeek;
	try
		{
		daysOfWeek = processValue(getJsonValue(curRangeJson, "$.daysOfWeek"));
		}
	catch (InvalidPathException ex)
		{
		daysOfWeek = new TreeSet<Integer>();
		}

	Date start = null;
	String strStart;
	try
		{
		strStart = getJsonValue(curRangeJson, "$.start");
		}
	catch (InvalidPathException ex)
		{
		// The defaults cover the whole day, and "00:00:00.000" parses with the first format.
		strStart = "00:00:00.000";
		}
	for (SimpleDateFormat curTimeFormat : timeFormats)
		{
		try
			{
			start = curTimeFormat.parse(strStart);
			// Stop at the first format that parses, because later, shorter formats would drop
			// trailing fields.
			break;
			}
		catch (ParseException ex)
			{
			// Try the next one
			}
		}
	if (start == null) throw new PpsException("Start time specified as '" + strStart + "', expected time format");

	Date end = null;
	String strEnd;
	try
		{
		strEnd = getJsonValue(curRangeJson, "$.end");
		}
	catch (InvalidPathException ex)
		{
		strEnd = "23:59:59.999";
		}
	for (SimpleDateFormat curTimeFormat : timeFormats)
		{
		try
			{
			end = curTimeFormat.parse(strEnd);
			break;
			}
		catch (ParseException ex)
			{
			// Try the next one
			}
		}
	if (end == null) throw new PpsException("end time specified as '" + strEnd + "', expected time format");

	// Identical ranges are both kept, since RangeHolder does not override equals. The
	// LinkedHashSet only preserves the Json order.
	RangeHolder curRange = new RangeHolder(years, months, daysOfMonth, daysOfWeek, start, end);
	ranges.add(curRange);
	}
}

/**
 * Turns "*" or a comma list of numbers and ascending ranges into a sorted set without duplicates,
 * so "11,0-1" gives {0, 1, 11}. An empty result means any value. Values are not checked against
 * the field's limits, and signs are not accepted, so "-1" is rejected.
 */
private static Collection<Integer> processValue(String strAttribute) throws PpsException
{
// Empty tokens are skipped, so "1,,2" gives {1, 2} and an empty string gives the empty, match-all
// set.
StringTokenizer st = new StringTokenizer(strAttribute, ",");
Collection<Integer> results = new TreeSet<Integer>();
while (st.hasMoreTokens())
	{
	String curToken = st.nextToken().trim();
	// A "*" anywhere discards values already collected, so "3,*" also means any value.
	if ("*".equals(curToken)) return new TreeSet<Integer>();
	Matcher rangeOfNumbersMatcher = rangeOfNumbers.matcher(curToken);
	if (singleNumber.matcher(curToken).matches())
		{
		results.add(Integer.parseInt(curToken));
		}
	else if (rangeOfNumbersMatcher.matches())
		{
		// Range of numbers
		int startRange = Integer.parseInt(rangeOfNumbersMatcher.group(1));
		int endRange = Integer.parseInt(rangeOfNumbersMatcher.group(2));
		// A descending range such as "5-3" is rejected rather than wrapped. A wrap such as
		// December to February is written as "11,0-1".
		if (startRange > endRange) throw new PpsException("Start of range cannot be higher than end of range, found: " + strAttribute);
		for (int i = startRange; i <= endRange; i++)
			{
			results.add(i);
			}
		}
	else
		{
		throw new PpsException("Expected single integer or range of integers, found: " + curToken);
		}
	}
return results;
}

/**
 * Returns true as soon as any range element matches, and false when there are no elements.
 */
public boolean isInRange(Date date)
{
// The date is in range if any one of the range holders contains it
for (RangeHolder curRange : ranges)
	{
	if (curRange.isInRange(date)) return true;
	}
return false;
}

/**
 * Get a single value from a Json string
 *
 * @param jsonString Json string to get values from
 * @param jsonPath JsonPath string to get values for
 * @return string value for jsonPath in jsonString
 * @throws PpsException thrown when invalid Json
 */
@SuppressWarnings("unchecked")
public String getJsonValue(String jsonString, String jsonPath) throws PpsException
{
try
	{
	// The result is cast to String on return, so a non-string Json value such as a number fails
	// with ClassCastException, not PpsException.
	return JsonPath.read(jsonString, jsonPath);
	}
catch (InvalidJsonException ex)
	{
	throw new PpsException("Json: " + jsonString + ": " + ex);
	}
}

/**
 * Get a list of values from a Json string
 *
 * @param jsonString Json string to get values from
 * @param jsonPath JsonPath string to get values for
 * @return list of values for jsonPath in jsonString
 * @throws PpsException thrown when invalid Json
 */
@SuppressWarnings("unchecked")
public List<Object> getJsonValues(String jsonString, String jsonPath) throws PpsException
{
try
	{
	return JsonPath.read(jsonString, jsonPath);
	}
catch (InvalidJsonException ex)
	{
	throw new PpsException("Json: " + jsonString + ": " + ex);
	}
}

@Override
public String toString()
{
StringBuilder result = new StringBuilder();
result.append("Timezone:\t").append(timeZone.getDisplayName()).append('\n');
for (RangeHolder rangeHolder : ranges)
	{
	result.append(rangeHolder.toString());
	}
return result.toString();
}

/**
 * One element of "ranges". Start and end are kept as milliseconds since midnight so that only the
 * time of day is compared.
 */
private class RangeHolder
{

private Collection<Integer>	years, months, daysOfMonth, daysOfWeek;
private Date				start, end;

public RangeHolder(Collection<Integer> years, Collection<Integer> months, Collection<Integer> daysofMonth, Collection<Integer> daysOfWeek, Date start, Date end)
	{
	super();
	this.years = (null == years ? new TreeSet<Integer>() : years);
	this.months = (null == months ? new TreeSet<Integer>() : months);
	this.daysOfMonth = (null == daysofMonth ? new TreeSet<Integer>() : daysofMonth);
	this.daysOfWeek = (null == daysOfWeek ? new TreeSet<Integer>() : daysOfWeek);
	// Shift by the zone offset and reduce modulo 86,400,000 ms (one day) to a time of day. A null
	// start means midnight.
	this.start = (null == start ? new Date(0) : new Date((start.getTime() + timeZone.getOffset(start.getTime())) % (24L * 60 * 60 * 1000)));
	// A null end becomes 86,399,999 ms, which is 23:59:59.999.
	this.end = (null == end ? new Date((24L * 60 * 60 * 1000) - 1) : new Date((end.getTime() + timeZone.getOffset(end.getTime())) % (24L * 60 * 60 * 1000)));
	}	// End Constructor

public boolean isInRange(Date date)
	{
	// Use strategy of: "Does the input parameter have to comply and if so does it?"
	// For example if the days of week are not specified then it doesn't matter if it was Saturday
	// However if '2-6' are specified (Monday-Friday) then Saturday won't comply

	// Shift the date into the configured time zone and keep only the time-of-day portion
	Long adjustedMilliseconds = date.getTime() + timeZone.getOffset(date.getTime());
	// Time of day in the configured zone: 14:00 UTC with an offset of -4 h (-14,400,000 ms) gives
	// 10:00. The calendar below uses the same zone for the date fields.
	Date time = new Date(adjustedMilliseconds % (24L * 60 * 60 * 1000));

	// Get date/time in our timezone
	Calendar cal = Calendar.getInstance(timeZone);
	cal.setTime(date);

	// Each field restricts the match only when its set is non-empty.
	if (!years.isEmpty() && !years.contains(cal.get(Calendar.YEAR))) return false;
	if (!months.isEmpty() && !months.contains(cal.get(Calendar.MONTH))) return false;
	if (!daysOfMonth.isEmpty() && !daysOfMonth.contains(cal.get(Calendar.DATE))) return false;
	if (!daysOfWeek.isEmpty() && !daysOfWeek.contains(cal.get(Calendar.DAY_OF_WEEK))) return false;
	// Time does not have wraparound
	if (time.before(start)) return false;
	// Both bounds are inclusive, so a time equal to start or end matches.
	if (time.after(end)) return false;

	return true;
	}	// End public boolean isInRange(Date date)

@Override
public String toString()
	{
	StringBuilder result = new StringBuilder();
	if (!years.isEmpty()) result.append("years:\t").append(makePrintableRanges(years)).append('\n');
	if (!months.isEmpty()) result.append("months:\t").append(makePrintableRanges(months)).append('\n');
	if (!daysOfMonth.isEmpty()) result.append("days of month:\t").append(makePrintableRanges(daysOfMonth)).append('\n');
	if (!daysOfWeek.isEmpty()) result.append("days of week:\t").append(makePrintableRanges(daysOfWeek)).append('\n');
	DateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");
	// start and end already hold a shifted time of day, so formatting in GMT prints them without a
	// second shift.
	timeFormat.setTimeZone(TimeZone.getTimeZone("GMT"));		// Want to display time as-is, no matter where you are in the world
	result.append("start:\t").append(timeFormat.format(start)).append('\n');
	result.append("end:\t").append(timeFormat.format(end)).append('\n');
	return result.toString();
	}

/**
 * Builds a compact text of the numbers, joining consecutive runs of three or more into "start-end"
 *
 * @param collection non-empty collection of numbers
 * @return comma-separated numbers and ranges
 */
private StringBuilder makePrintableRanges(Collection<Integer> collection)
	{
	// Create a sorted set from our collection
	SortedSet<Integer> numbers = new TreeSet<Integer>(collection);
	// Both stay null only until the first number, and the run then grows while numbers are
	// consecutive. For example, {1,2,3,5,7,8} prints "1-3,5,7,8". An empty collection would leave
	// them null for the final checks, so callers test isEmpty first.
	Integer startRange = null, endRange = null;
	StringBuilder result = new StringBuilder();
	for (Integer num : numbers)
		{
		if ((startRange == null) || (endRange == null))
			{
			startRange = endRange = num;
			}
		else
			{
			// num - 1 is computed as an int and boxed, so equals compares values, not identity.
			if (endRange.equals(num - 1))
				{
				// Okay, at least two consectutive numbers
				endRange = num;
				}
			else
				{
				// Not consecutive
				if (startRange.equals(endRange))
					{
					result.append(startRange).append(",");
					}
				else if (startRange.equals(endRange - 1))
					{
					// Don't put "1-2" but instead:  "1,2"
					result.append(startRange).append(",").append(endRange).append(",");
					}
				else
					{
					result.append(startRange).append("-").append(endRange).append(",");
					}
				startRange = num;
				endRange = num;
				}
			}
		}
	// Put out last number(s)
	if (startRange.equals(endRange))
		{
		result.append(startRange);
		}
	else if (startRange.equals(endRange - 1))
		{
		// Don't put "1-2" but instead:  "1,2"
		result.append(startRange).append(",").append(endRange);
		}
	else
		{
		result.append(startRange).append("-").append(endRange);
		}
	return result;
	}    // End private StringBuilder makePrintableRanges(Collection<Integer> collection)
}    // End private class RangeHolder

public static void main(String[] args)
{
// "1-5" for daysOfWeek is Sunday through Thursday, with Calendar's Sunday=1.
String Json = "{" + "\"timeZone\" : \"America/New_York\", " + "\"ranges\" : [ " + "{"
		+ "\"daysOfWeek\" : \"1-5\", "
		+ "\"start\" : \"09:00\", " + "\"end\" : \"17:00:10\"}] " + "}";
System.out.println("Json: " + Json);
TimeRangeManager manager;
try
	{
	manager = new TimeRangeManager(Json);
	}
catch (PpsException ex)
	{
	System.err.println(ex.getMessage());
	return;
	}
System.out.println(manager);
// Have our manager now
DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd-HH:mm:ss");
Collection<String> dateStrings = new ArrayList<String>();
dateStrings.add("2013-08-25-10:00:00");
dateStrings.add("2013-08-26-10:00:00");
for (String curDateString : dateStrings)
	{
	Date testDate;
	try
		{
		// Test dates are parsed in the JVM default zone and then evaluated in America/New_York.
		testDate = dateFormat.parse(curDateString);
		}
	catch (ParseException ex)
		{
		System.err.println("Error parsing date string " + curDateString + ": " + ex);
		return;
		}
	System.out.println("Date: " + curDateString + ", in range: " + manager.isInRange(testDate));
	}
} // End Method main
}
