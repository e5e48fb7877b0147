package com.ixlero.util.main;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.GnuParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.MissingOptionException;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.log4j.Logger;

/**
 * Parses iostat logs to generate CSV
 * Takes an iostat log as input, generates an output file
 */
public class IostatParser {
	private static final Logger logger = Logger.getLogger(IostatParser.class);
	private static final String INPUT_FILE_OPT = "input-file";
	private static final String OUTPUT_FILE_OPT = "output-file";
	
	/**
	 * A 12-hour clock with an AM/PM marker, used both to parse "Time:" lines and to print
	 * timestamps. Only the time of day is kept, so samples taken at the same clock time on
	 * different days get equal timestamps.
	 */
	private static final DateFormat dateFormat = new SimpleDateFormat("hh:mm:ss aa");
	
	/**
	 * Iostat parsing section
	 */
	private enum InputFileSection {
		/**
		 * Parsing moves from DATE_TIME to CPU on an "avg-cpu:" line, from CPU to DEVICE on a
		 * "Device:" line, and from DEVICE back to DATE_TIME on the next "Time:" line.
		 */
		DATE_TIME,
		CPU,
		DEVICE
	}
	
	/**
	 * Value object representing a particular instance of CPU statistics
	 */
	private class Cpu implements Comparable<Cpu> {
		/**
		 * Identity, hash and ordering all use only the timestamp. In the TreeSet, a later sample
		 * with an equal timestamp is not added, and output comes out in time order.
		 */
		private Date timestamp;
		// Read %user
		private BigDecimal user;
		// Read %nice
		private BigDecimal nice;
		// Read %system
		private BigDecimal system;
		// Read %iowait
		private BigDecimal iowait;
		// Read %steal
		private BigDecimal steal;
		// Read %idle
		private BigDecimal idle;

		/**
		 * Default constructor
		 * @param timestamp Timestamp of this VO
		 * @param user %user field
		 * @param nice %nice field
		 * @param system %system field
		 * @param iowait %iowait field
		 * @param steal %steal field
		 * @param idle %idle field
		 */
		public Cpu(Date timestamp, BigDecimal user, BigDecimal nice,
			BigDecimal system, BigDecimal iowait, BigDecimal steal, BigDecimal idle) {
			this.timestamp = timestamp;
			this.user = user;
			this.nice = nice;
			this.system = system;
			this.iowait = iowait;
			this.steal = steal;
			this.idle = idle;
		}
		
		/**
		 * Method to print data in CSV format
		 * @return Data in CSV format
		 */
		public String toCsv() {
			StringBuilder result = new StringBuilder();
			result.append(dateFormat.format(timestamp)).append(",");
			result.append(user).append(",");
			result.append(nice).append(",");
			result.append(system).append(",");
			result.append(iowait).append(",");
			result.append(steal).append(",");
			result.append(idle);
			return result.toString();
		}
		
		/**
		 * Override of standard equals
		 * @param o Object to be compared
		 * @return {@code true} if objects are equal, {@code false} otherwise
		 */
		@Override
		public boolean equals(Object o) {
			if (o == null) {
				return false;
			}
			if (!(o instanceof Cpu)) {
				return false;
			}
			return new EqualsBuilder().append(timestamp, ((Cpu)o).timestamp).isEquals(); 
		}
		
		/**
		 * Override of standard hashCode
		 * @return Generated hashCode
		 */
		@Override
		public int hashCode() {
			return new HashCodeBuilder().append(timestamp).hashCode();
		}
		
		/**
		 * Override of standard compareTo
		 * @param o Object to be compared
		 * @return Result of compare
		 */
		@Override
		public int compareTo(Cpu o) {
			// A null argument sorts before this object.
			return o == null ? 1 : timestamp.compareTo(o.timestamp);
		}
	}
	
	/**
	 * Value object representing a particular instance of device statistics
	 */
	private class DeviceStats implements Comparable<DeviceStats>  {
		/**
		 * Identity is the pair of device name and timestamp. A repeated pair is not added to the
		 * TreeSet.
		 */
		private Date timestamp;
		private String deviceName;
		// Read rrqm/s
		private BigDecimal rrqmPerS;
		// Read wrqm/s
		private BigDecimal wrqmPerS;
		// Read r/s
		private BigDecimal rPerS;
		// Read w/s
		private BigDecimal wPerS;
		// Read rkB/s
		private BigDecimal rKBPerS;
		// Read wkB/s
		private BigDecimal wKBPerS;
		// Read avgrq-sz
		private BigDecimal avgRqS;
		// Read avgqu-sz
		private BigDecimal avgQuS;
		// Read await
		private BigDecimal await;
		// Read svctm
		private BigDecimal svctm;
		// Read %util
		private BigDecimal util;

		/**
		 * Default constructor
		 * @param timestamp Timestamp of this VO
		 * @param deviceName Name of the device measured
		 * @param rrqmPerS rrqm/s field
		 * @param wrqmPerS wrqm/s field
		 * @param rPerS r/s field
		 * @param wPerS w/s field
		 * @param rKBPerS rkB/s field
		 * @param wKBPerS wkb/s field
		 * @param avgRqS avgrq-sz field
		 * @param avgQuS avgqu-sz field
		 * @param await await field
		 * @param svctm svctm field
		 * @param util %util field
		 */
		public DeviceStats(Date timestamp, String deviceName,
			BigDecimal rrqmPerS, BigDecimal wrqmPerS,
			BigDecimal rPerS, BigDecimal wPerS,
			BigDecimal rKBPerS, BigDecimal wKBPerS,
			BigDecimal avgRqS, BigDecimal avgQuS,
			BigDecimal await, BigDecimal svctm, BigDecimal util) {
			this.timestamp = timestamp;
			this.deviceName = deviceName;
			this.rrqmPerS = rrqmPerS;
			this.wrqmPerS = wrqmPerS;
			this.rPerS = rPerS;
			this.wPerS = wPerS;
			this.rKBPerS = rKBPerS;
			this.wKBPerS = wKBPerS;
			this.avgRqS = avgRqS;
			this.avgQuS = avgQuS;
			this.await = await;
			this.svctm = svctm;
			this.util = util;
		}
		
		/**
		 * Method to display data as CSV
		 * @return Data in CSV format
		 */
		public String toCsv() {
			StringBuilder result = new StringBuilder();
			result.append(dateFormat.format(timestamp)).append(",");
			result.append(deviceName).append(",");
			result.append(rrqmPerS).append(",");
			result.append(wrqmPerS).append(",");
			result.append(rPerS).append(",");
			result.append(wPerS).append(",");
			result.append(rKBPerS).append(",");
			result.append(wKBPerS).append(",");
			result.append(avgRqS).append(",");
			result.append(avgQuS).append(",");
			result.append(await).append(",");
			result.append(svctm).append(",");
			result.append(util);
			return result.toString();
		}
		
		/**
		 * Override of standard equals method
		 * @return {@code true} if the objects are equal, {@code false} otherwise
		 */
		@Override
		public boolean equals(Object o) {
			if (o == null) {
				return false;
			}
			if (!(o instanceof DeviceStats)) {
				return false;
			}
			return new EqualsBuilder()
				.append(timestamp, ((DeviceStats)o).timestamp)
				.append(deviceName, ((DeviceStats)o).deviceName)
				.isEquals(); 
		}
		
		/**
		 * Override of standard hashCode method
		 * @return Generated hashCode
		 */
		@Override
		public int hashCode() {
			return new HashCodeBuilder().append(timestamp).append(deviceName).hashCode();
		}
		
		/**
		 * Override of standard compareTo method
		 * @param o Object to be compared
		 * @return Result of compare
		 */
		@Override
		public int compareTo(DeviceStats o) {
			// Orders by device name, then by time, so each device's rows are grouped together,
			// e.g. sda 10:00, sda 10:01, sdb 10:00.
			return o == null ? 1 : deviceName.compareTo(o.deviceName) == 0 ?
				timestamp.compareTo(o.timestamp) : deviceName.compareTo(o.deviceName);
		}
	}
	
	/**
	 * Main entry point to application
	 * @param args Command line arguments
	 */
	public static void main(String[] args) {
		(new IostatParser()).process(args);
	}
	
	/**
	 * Main processing logic for parser
	 * @param args Command line arguments
	 */
	@SuppressWarnings("static-access")
	private void process(String[] args) {
		// Initialise log4j
		SimpleLog4jConfig.doIt();
		
		// Initialise command line arguments
		Options options = new Options();
		// process is an instance method because Cpu and DeviceStats are inner classes and need an
		// enclosing instance.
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
		
		// Only continue if command line arguments pass
		CommandLineParser parser = new GnuParser();
		CommandLine line;
		// Setup help formatter
		StringWriter helpStringWriter = new StringWriter();
		HelpFormatter formatter = new HelpFormatter();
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
			// Help exits with status 1, like a parse failure.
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
		
		// Open streams
		BufferedReader in;
		try {
			in = new BufferedReader(new FileReader(inputFile));
		}
		catch (FileNotFoundException ex) {
			logger.error(new StringBuilder("Input File '")
				.append(inputFile).append("' not found").toString());
			return;
		}
		
		// Initialise structures for storing data
		Set<Cpu> cpuData = new TreeSet<Cpu>();
		// Both sets sort on insert. Nothing is written until the whole input has been read.
		Set<DeviceStats> deviceStats = new TreeSet<DeviceStats>();
	
		// Process input file
		String inputLine = "";
		// Samples seen before the first "Time:" line are stamped with epoch zero.
		Date dateCurrent = new Date(0);
		// DATE_TIME = parsing timestamp section
		// CPU = parsing CPU section
		// DEVICE = parsing device section
		InputFileSection inputFileSectionCurrent = InputFileSection.DATE_TIME;
		try {
			while (inputLine != null && (inputLine = in.readLine()) != null) {
				// The "Linux" banner and blank lines are skipped in every state, so blank lines
				// never end a section.
				if (inputLine.startsWith("Linux")
					|| inputLine.trim().isEmpty()) {
					continue;
				}
				if (inputFileSectionCurrent.equals(InputFileSection.DATE_TIME)) {
					// substring(5) drops the "Time:" prefix. Other lines in this state are ignored
					// until "avg-cpu:" appears.
					if (inputLine.startsWith("Time:")) {
						try {
							dateCurrent = dateFormat.parse(inputLine.substring(5));
						}
						catch (java.text.ParseException e) {
							logger.error(
								new StringBuilder("Field '").append(inputLine.substring(5))
									.append("' not in correct time format").toString());
							return;
						}
					}
					if (inputLine.startsWith("avg-cpu:")) {
						inputFileSectionCurrent = InputFileSection.CPU;
						// The continue is needed because the state checks below run in the same
						// pass. Without it, the header line would be parsed as CPU values.
						continue;
					}
				}
				if (inputFileSectionCurrent.equals(InputFileSection.CPU)) {
					if (inputLine.startsWith("Device:")) {
						inputFileSectionCurrent = InputFileSection.DEVICE;
						// The continue keeps the "Device:" header from being parsed as a device
						// row in the check below.
						continue;
					}
					// Expects at least six numeric columns in header order: %user %nice %system
					// %iowait %steal %idle. Fewer columns or a non-numeric value throws an
					// unchecked exception out of process.
					String[] tokens = inputLine.trim().split("\\s+");
					cpuData.add(new Cpu(dateCurrent,
						new BigDecimal(tokens[0]),
						new BigDecimal(tokens[1]),
						new BigDecimal(tokens[2]),
						new BigDecimal(tokens[3]),
						new BigDecimal(tokens[4]),
						new BigDecimal(tokens[5])));
				}
				if (inputFileSectionCurrent.equals(InputFileSection.DEVICE)) {
					// A "Time:" line both closes the device block and starts the next sample.
					if (inputLine.startsWith("Time:")) {
						inputFileSectionCurrent = InputFileSection.DATE_TIME;
						try {
							dateCurrent = dateFormat.parse(inputLine.substring(5));
						}
						catch (java.text.ParseException e) {
							logger.error(
								new StringBuilder("Field '").append(inputLine.substring(5))
									.append("' not in correct time format").toString());
							return;
						}
						continue;
					}
					// Expects the device name followed by eleven numeric columns, in the order of
					// the device header written below.
					String[] tokens = inputLine.trim().split("\\s+");
					deviceStats.add(new DeviceStats(
						dateCurrent, tokens[0],
						new BigDecimal(tokens[1]),
						new BigDecimal(tokens[2]),
						new BigDecimal(tokens[3]),
						new BigDecimal(tokens[4]),
						new BigDecimal(tokens[5]),
						new BigDecimal(tokens[6]),
						new BigDecimal(tokens[7]),
						new BigDecimal(tokens[8]),
						new BigDecimal(tokens[9]),
						new BigDecimal(tokens[10]),
						new BigDecimal(tokens[11])));
				}
			}
		}
		catch (IOException ex) {
			// On a read error, nothing is written and no output file is created. The finally block
			// still closes the input.
			logger.error(
				new StringBuilder("Reading file ").append(inputFile).append(": ").append(ex).toString());
			return;
		}
		finally {
			if (in != null) {
				try {
					in.close();
				}
				catch (IOException e) {
					logger.error(
						new StringBuilder("Closing input file ").append(inputFile)
							.append(": ").append(e).toString());
					return;
				}
			}
			// This is logged in finally, so it also appears after a failed read.
			logger.info("Done");
		}
		
		// Write CSV output file
		BufferedWriter out = null;
		try {
			try {
				// The output is opened only after parsing succeeds. An existing file is
				// overwritten.
				out = new BufferedWriter(new FileWriter(outputFile));
			}
			catch (IOException ex) {
				logger.error(
					new StringBuilder("Opening output file ").append(outputFile)
						.append(": ").append(ex).toString());
				return;
			}
			// Write CPU data
			try {
				out.write("time,%user,%nice,%system,%iowait,%steal,%idle");
				out.newLine();
			}
			catch (IOException ex) {
				logger.error(
					new StringBuilder("Writing CPU header to output file ").append(outputFile)
						.append(" :").append(ex).toString());
				return;
			}
			// TreeSet iteration follows compareTo, so CPU rows come out in time order.
			for (Iterator<Cpu> itCpuData = cpuData.iterator(); itCpuData.hasNext();) {
				Cpu cpuDataCurrent = itCpuData.next();
				try {
					out.write(cpuDataCurrent.toCsv());
					out.newLine();
				}
				catch (IOException ex) {
					logger.error(
						new StringBuilder("Writing CPU data to output file ").append(outputFile)
							.append(" :").append(ex).toString());
					return;
				}
			}
			// Output newlines to separate different data section
			for (int i = 0; i < 2; i++) {
				try {
					out.newLine();
				}
				catch (IOException ex) {
					logger.error(
						new StringBuilder("Writing new line to output file ").append(outputFile)
							.append(" :").append(ex).toString());
					return;
				}
			}
			// Write device statistics
			try {
				out.write(
					"time,device,rrqm/s,wrqm/s,r/s,w/s,rkB/s,wkB/s,avgrq-sz,avgqu-sz,await,svctm,%util");
				out.newLine();
			}
			catch (IOException ex) {
				logger.error(
					new StringBuilder("Writing CPU header to output file ").append(outputFile)
						.append(" :").append(ex).toString());
				return;
			}
			// Device rows come out grouped by device name, with each group in time order.
			for (Iterator<DeviceStats> itDeviceStats = deviceStats.iterator(); itDeviceStats.hasNext();) {
				DeviceStats deviceStatsCurrent = itDeviceStats.next();
				try {
					out.write(deviceStatsCurrent.toCsv());
					out.newLine();
				}
				catch (IOException ex) {
					logger.error(
						new StringBuilder("Writing CPU data to output file ").append(outputFile)
							.append(" :").append(ex).toString());
					return;
				}
			}
		}
		finally {
			// out stays null when opening failed. Closing it flushes the buffered rows.
			if (out != null) {
				try {
					out.close();
				}
				catch (IOException e) {
					logger.error(
						new StringBuilder("Closoutg output file ").append(outputFile)
							.append(": ").append(e).toString());
					return;
				}
			}
		}
	}

}
