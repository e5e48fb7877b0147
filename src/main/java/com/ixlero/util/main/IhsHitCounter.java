/*
 * Counts how many log lines fall in each second from a start time to an end time, and writes one
 * "yyyy-MM-dd HH:mm:ss,count" row per second. main reads four required options, parses and checks
 * the two times, opens the output and then the input, and reads the first line before looping. It
 * then makes one pass through the log while a Calendar steps forward one second at a time. A line
 * stamped after the current second is held back for a later second, so counts are only right if
 * the log lines are in ascending time order.
 */
package com.ixlero.util.main;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.GnuParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.MissingOptionException;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.log4j.Logger;

/**
 * Takes IHS logs and counts all lines with the same timestamp
 * Outputs timestamp, count to CSV
 * Useful for plotting TPS
 */
public class IhsHitCounter {
	private static final Logger logger = Logger.getLogger(IhsHitCounter.class);
	private static final String INPUT_FILE_OPT = "input-file";
	private static final String OUTPUT_FILE_OPT = "output-file";
	private static final String START_TIME_OPT = "start-time";
	private static final String END_TIME_OPT = "end-time";
	
	/**
	 * The trailing Z means both option values must carry a numeric zone offset, such as +0000.
	 */
	private static final String TIME_FORMAT_OPTION_STRING = "yyyy-MM-dd HH:mm:ss Z";
	private static final String TIME_FORMAT_IHS_STRING = "dd/MMM/yyyy:HH:mm:ss Z";
	/**
	 * There is no zone field, so rows are printed in the JVM's default time zone.
	 */
	private static final String TIME_FORMAT_OUTPUT_STRING = "yyyy-MM-dd HH:mm:ss";
	
	/**
	 * The whole line must match, and group 1 takes the text from the first " - - [" up to the next
	 * "]".
	 */
	private static final Pattern ihsTimePattern = Pattern.compile(".*? - - \\[(.*?)\\].*");
	
	/**
	 * Main entry point for application
	 * @param args Arguments passed to program
	 */
	@SuppressWarnings("static-access")
	public static void main(String[] args) {
		// Initialise log4j
		SimpleLog4jConfig.doIt();
		
		// Initialise command line arguments
		Options options = new Options();
		options.addOption(new Option("help", "print this message"));
		
		OptionBuilder.withLongOpt(INPUT_FILE_OPT);
		OptionBuilder.hasArg();
		OptionBuilder.isRequired();
		OptionBuilder.withArgName("input file");
		OptionBuilder.withDescription("Input file");
		OptionBuilder.withType(String.class);
		options.addOption(OptionBuilder.create());
		
		OptionBuilder.withLongOpt(OUTPUT_FILE_OPT);
		OptionBuilder.hasArg();
		OptionBuilder.isRequired();
		OptionBuilder.withArgName("output file");
		OptionBuilder.withDescription("Output file");
		OptionBuilder.withType(String.class);
		options.addOption(OptionBuilder.create());
		
		OptionBuilder.withLongOpt(START_TIME_OPT);
		OptionBuilder.hasArg();
		OptionBuilder.isRequired();
		OptionBuilder.withArgName("start time");
		OptionBuilder.withDescription(TIME_FORMAT_OPTION_STRING);
		OptionBuilder.withType(String.class);
		options.addOption(OptionBuilder.create());
		
		OptionBuilder.withLongOpt(END_TIME_OPT);
		OptionBuilder.hasArg();
		OptionBuilder.isRequired();
		OptionBuilder.withArgName("end time");
		OptionBuilder.withDescription(TIME_FORMAT_OPTION_STRING);
		OptionBuilder.withType(String.class);
		options.addOption(OptionBuilder.create());
		
		// Only continue if command line arguments pass
		CommandLineParser parser = new GnuParser();
		CommandLine line;
		// Setup help formatter
		StringWriter helpStringWriter = new StringWriter();
		HelpFormatter formatter = new HelpFormatter();
		// The help text is rendered once, before parsing, so that every failure branch and --help
		// can log the same text.
		formatter.printHelp(
			new PrintWriter(helpStringWriter),
			120, "Parse iostat data", null, options, 0, 0, null);
		try {
			line = parser.parse(options, args);
		}
		catch (MissingOptionException ex) {
			logger.info(helpStringWriter);
			logger.error(new StringBuilder("Missing option")
				.append(ex.getMissingOptions().size() == 1 ? "" : "s")
				.append(": ").append(ex.getMissingOptions()).toString());
			// The return is unreachable at run time, but the compiler needs it to treat line as
			// definitely assigned after the try.
			System.exit(1);
			return;
		}
		catch (ParseException ex) {
			logger.info(helpStringWriter);
			logger.error(new StringBuilder(
				"Unexpected error parsing command line options: ").append(ex).toString());
			System.exit(1);
			return;
		}
		if (line.hasOption("help")) {
			logger.info(helpStringWriter);
			// Passing --help on its own fails the required-option check first, so the
			// missing-option branch prints the help in that case.
			System.exit(1);
			return;
		}
		try {
			helpStringWriter.close();
		}
		catch (IOException e1) {
			logger.error(
				new StringBuilder("Unexpected error closing help string writer: ")
					.append(e1).toString());
			return;
		}
		
		// Read command line arguments
		String inputFile = line.getOptionValue(INPUT_FILE_OPT);
		String outputFile = line.getOptionValue(OUTPUT_FILE_OPT);
		String startTimeString = line.getOptionValue(START_TIME_OPT);
		String endTimeString = line.getOptionValue(END_TIME_OPT);
		Date startTime, endTime;
		try {
			startTime = new SimpleDateFormat(TIME_FORMAT_OPTION_STRING).parse(startTimeString);
		}
		catch (java.text.ParseException e1) {
			logger.error(new StringBuilder("Start time '").append(startTimeString)
				.append("' format incorrect, expected '").append(TIME_FORMAT_OPTION_STRING).append("'").toString());
			return;
		}
		try {
			endTime = new SimpleDateFormat(TIME_FORMAT_OPTION_STRING).parse(endTimeString);
		}
		catch (java.text.ParseException e1) {
			logger.error(new StringBuilder("End time '").append(endTimeString)
				.append("' format incorrect, expected '").append(TIME_FORMAT_OPTION_STRING).append("'").toString());
			return;
		}
		// An equal start and end time is allowed and produces exactly one row.
		if (startTime.after(endTime)) {
			logger.error("Start time is after end time");
			return;
		}
		
		// Open streams
		BufferedReader in = null;
		BufferedWriter out = null;
		try {
			out = new BufferedWriter(outputFile == null ? new OutputStreamWriter(System.out)
				: new FileWriter(outputFile));
		}
		catch (IOException e) {
			logger.error(
				new StringBuilder("Opening output file ").append(outputFile).toString(), e);
			return;
		}
		try {
			in = new BufferedReader(new FileReader(inputFile));
		}
		catch (FileNotFoundException e) {
			logger.error(
				new StringBuilder("Input file ").append(inputFile).append(" not found").toString());
			return;
		}
		
		// Process input file
		try {
			// First read the first line so we detect if its empty
			String ihsLine;
			try {
				// Reading here both detects an empty file and primes ihsLine, because the inner
				// do-while handles the line it already holds before it reads another.
				if ((ihsLine = in.readLine()) == null) {
					logger.error(
						new StringBuilder("Input file ").append(inputFile).append(" is empty").toString());
					return;
				}
			}
			catch (IOException e1) {
				logger.error(
					new StringBuilder("Reading first line of input file ").append(inputFile).toString(), e1);
				return;
			}
			Date currentTime = startTime;
			Calendar cal = new GregorianCalendar();
			cal.setTime(currentTime);
			// Seconds after the end of the input get no row, and lines after endTime are never
			// read.
			while(!currentTime.after(endTime) && ihsLine != null) {
				long hitCounter = 0;
				try {
					// The first pass uses the line held over from the previous second or from the
					// priming read.
					do {
						// Lines that don't match are consumed without being counted.
						Matcher matcher = ihsTimePattern.matcher(ihsLine);
						if (matcher.matches()) {
							String currentTimeIHSString = matcher.group(1);
							Date currentTimeIHS;
							try {
								// The offset in the log timestamp is honoured, and the month
								// abbreviation is matched in English, as the log writes it.
								currentTimeIHS = new SimpleDateFormat(TIME_FORMAT_IHS_STRING, Locale.ENGLISH).parse(currentTimeIHSString);
							}
							catch (java.text.ParseException e) {
								logger.error(
									new StringBuilder("Invalid time format in log '").append(currentTimeIHSString)
										.append("', expected format '").append(TIME_FORMAT_IHS_STRING).append("'").toString());
								// A bad timestamp ends the run, but the finally block still closes
								// the output, so rows already written are kept.
								return;
							}
							// Line belongs to a later second, keep it for the next iteration
							if (currentTime.before(currentTimeIHS)) {
								// Breaking before the next readLine keeps this line for the next
								// second. For example, with the current second at 10:00:00 and a
								// line stamped 10:00:02, rows for 00 and 01 are written, and the
								// line is counted under 02.
								break;
							}
							// Both sides have whole-second precision, so equal instants mean the
							// same second. Lines earlier than the current second are consumed and
							// not counted.
							if (!currentTime.after(currentTimeIHS)) {
								hitCounter++;
							}
						}
					} while ((ihsLine = in.readLine()) != null);
				}
				catch (IOException e) {
					logger.error(
						new StringBuilder("Reading input file ").append(inputFile).toString(), e);
					return;
				}
				try {
					// The row is written after the inner loop ends, so a second with no hits still
					// gets a row with a count of 0.
					out.write(new StringBuilder(new SimpleDateFormat(TIME_FORMAT_OUTPUT_STRING).format(currentTime))
						.append(",").append(hitCounter).toString());
					out.newLine();
				}
				catch (IOException e) {
					logger.error(
						new StringBuilder("Writing output file ").append(outputFile).toString(), e);
					return;
				}
				// Calendar.add carries the second into the minute, hour and day fields as needed.
				cal.add(Calendar.SECOND, 1);
				currentTime = cal.getTime();
			}
		}
		// Finish
		finally {
			try {
				in.close();
			}
			catch (IOException e) {
				logger.error(
					new StringBuilder("Closing input file ").append(inputFile).toString(), e);
				return;
			}
			try {
				// Closing the buffered writer flushes the rows still held in its buffer.
				out.close();
			}
			catch (IOException e) {
				logger.error(
					new StringBuilder("Closing output file ").append(outputFile).toString(), e);
				return;
			}
		}
	}

}
