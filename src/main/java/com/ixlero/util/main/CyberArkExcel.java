/*
 * Checks the users in a tim users text file against the first sheet of an Excel workbook, marks
 * each spreadsheet row in place, and writes a text report. The text file's names are loaded into a
 * sorted set first. Then each sheet row's name is looked up in that set, and a mark is written
 * into one column. The workbook is saved over the file it was read from. Users that matched no row
 * are left in the set after removal and listed in the report. The report writer is opened before
 * the text file is read, so single-name lines can be reported as they are met.
 */
package com.ixlero.util.main;

import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.LineNumberReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Collection;
import java.util.Iterator;
import java.util.TreeSet;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.MissingOptionException;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.log4j.Logger;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class CyberArkExcel
{

	/**
	 * Both parts are lowercased on construction, so matching ignores case, and ordering compares
	 * the concatenation of first and last name.
	 */
	private static class UserName implements Comparable<UserName>
	{
		private String first;
		private String last;
		public UserName ( String first, String last)
		{
			this.first = first == null ? null : first.toLowerCase();
			this.last = last == null ? null : last.toLowerCase();
		}

		public String getFirst () { return first; }
		public String getLast () { return last; }

		public String toString() { return first + " " + last; }
		public int compareTo( UserName o ){ return (first + last).compareTo(o.getFirst() + o.getLast()); }

		/**
		 * The scan loop below calls this directly; TreeSet membership and removeAll use compareTo
		 * instead.
		 */
		public boolean equals( UserName other ) {
			if( this.first.equals( other.getFirst() ) && this.last.equals( other.getLast() ) ) {
				return true;
			} else {
				return false;
			}
		}

		@Override
		public int hashCode() {
			// Hashes the lowercased first and last parts together.
			int hashCode = new HashCodeBuilder(17, 37).append(first).append(last).build();
			return hashCode;
		}
	}

	/** Logger for this class. */
	private static final Logger logger = Logger.getLogger(CyberArkExcel.class);

	private static final String EXCEL_FILE_OPTION = "excel-file";
	private static final String TIM_USERS_FILE_OPTION = "tim-users-file";
	private static final String REPORT_FILE_OPTION = "report-file";

	private static final String MARK_ADDED = "+";
	private static final String MARK_REMOVED = "-";
	private static final String MARK_MISSING = "";
	private static final String MARK_ALREADY_MARKED = "x";

	/** Column where first name is located */
	private static final int FIRST_NAME_COLUMN = 1;

	/** Column where last name is located */
	private static final int LAST_NAME_COLUMN = 2;

	/** Column where mark is placed or removed */
	private static final int MARK_COLUMN = 7;
	
	public static void main (String[] args)
	{
		
		// Logging is configured before the first logger call.
		SimpleLog4jConfig.doIt();
		
		//
		// Handle command line args
		//
		
		Options options = new Options();
		options.addOption (Option.builder().longOpt(EXCEL_FILE_OPTION).required().hasArg().build());
		options.addOption (Option.builder().longOpt(TIM_USERS_FILE_OPTION).required().hasArg().build());
		options.addOption (Option.builder().longOpt(REPORT_FILE_OPTION).required().hasArg().build());
		CommandLineParser parser = new DefaultParser();
		

		StringWriter helpStringWriter = new StringWriter();
		HelpFormatter formatter = new HelpFormatter();
		// The help text is rendered once into a buffer, so every usage-error branch below can log
		// it.
		formatter.printHelp (new PrintWriter (helpStringWriter), 120,
				 "Collect WAS Session Data", null, options, 0, 0, null);
		

		CommandLine line = null;
		try
		{
			line = parser.parse( options, args );
		}
		catch (MissingOptionException ex)
		{
			logger.info (helpStringWriter);
			logger.error ("Missing option"
				      + (ex.getMissingOptions().size() == 1 ? "" : "s")
				      + ": " + ex.getMissingOptions());
			System.exit (1);
			return;
		}
		catch (ParseException ex)
		{
			logger.info (helpStringWriter);
			logger.error ("Unexpected error parsing command line options: " + ex);
			System.exit (1);
			return;
		}

		if (line.hasOption ("help"))
		{
			logger.info (helpStringWriter);
			System.exit (1);
			return;
		}

		try { helpStringWriter.close(); } catch (IOException ex) { /* Ignore this */ }
		
		String excelFile = line.getOptionValue (EXCEL_FILE_OPTION);
		String timUserFile = line.getOptionValue (TIM_USERS_FILE_OPTION);
		String reportFile = line.getOptionValue (REPORT_FILE_OPTION);
		
		//
		// Open tim users file
		//
		
		LineNumberReader timUsersIn = null;
		try
		{
			// A LineNumberReader is used so that report lines and errors can cite the line being
			// read.
			timUsersIn = new LineNumberReader (new FileReader (timUserFile));
		}
		catch (FileNotFoundException ex)
		{
			logger.error ("Tim users file " + timUserFile + " not found" );
			return;
		}
		
		
		//
		// Read tim user file into a collection for id
		//
			
		Collection<UserName> timUsers = new TreeSet<UserName>();

		// Collects every tim user that was found in the excel file. Those are
		// later removed from the tim users; any remaining tim users are not
		// in the excel file.
		Collection<UserName> excelUsers = new TreeSet<UserName>();

		boolean firstLineFlag = true;
		BufferedWriter out = null;

		// This outer try closes the report writer on every exit below, including the early
		// returns.
		try
		{

		try
		{
			out = new BufferedWriter (new FileWriter (reportFile));
		}
		catch (IOException ex)
		{
			logger.error ("Opening report file " + reportFile, ex);
			return;
		}


		try
		{
			String timUserline;
			while ((timUserline = timUsersIn.readLine()) != null )
			{
			    	// The first line of the tim users file is skipped as a header.
			    	if (firstLineFlag)
				{
					firstLineFlag = false;
					continue;
				}
				// Quotes, parenthesised text and everything from the first comma on are dropped,
				// then spaces are collapsed. For example "John  Q Smith (Temp), HR" becomes "John
				// Q Smith".
				String fullName = timUserline.replace ("\"", "")
					        .replaceAll("\\(.*?\\)","")
					        .replaceAll(",.*","")
					        .replaceAll(" +", " ")
					        .trim()
					;
			
				String[] names = fullName.split(" ");
			
				// An empty line splits to a single empty string, so it is also reported here as a
				// single name.
				if (names.length < 2)
				{
					try
					{
						out.write ("Tim users file " + timUserFile + ", line "
							   + timUsersIn.getLineNumber() + ", single name found. First and last expected: " + fullName);
						out.newLine();
					}
					catch (IOException ex)
					{
						logger.error ("Writing report file " + reportFile, ex);
						return;
					}
				}
				else
				{
					// Middle names are dropped: "John Q Smith" is stored as john smith.
					timUsers.add (new UserName (names[0], names[names.length - 1]));
				}
			}
			timUsersIn.close();
		}
		catch (IOException ex )
		{
			logger.error ("Reading tim users file " + timUserFile
				      + ", line " + timUsersIn.getLineNumber(), ex);
			return;
		}

		//
		// Open Excel spreadsheet
		//
		
		InputStream ExcelFileToRead = null;
		XSSFWorkbook wb = null;

		try
		{		
			ExcelFileToRead = new FileInputStream(excelFile);
		}
		catch (FileNotFoundException ex)
		{
			logger.error ("Excel file "  + excelFile + " not found");
			return;
		}

		try
		{
			// XSSFWorkbook reads the .xlsx format.
			wb = new XSSFWorkbook (ExcelFileToRead);
		}
		catch (IOException ex)
		{
			logger.error ("Reading Excel file " + excelFile + " not found", ex);
			return;			
		}

		try
		{
			// Only the first sheet is scanned.
			Sheet sheet = wb.getSheetAt(0);

			Row row;
			Cell cellFirst;
			Cell cellLast;
			Cell cellMark;

			// First row is header, second row is sample. getLastRowNum is the index of the last
			// row, so it is read too.
			for (int rowCounter = 2; rowCounter <= sheet.getLastRowNum(); rowCounter++)
			{
				row = sheet.getRow (rowCounter);
				// A blank row, which the sheet does not hold, ends the data too (see below).
				if (row == null)
				{
					break;
				}
				cellFirst = row.getCell (FIRST_NAME_COLUMN);
				cellLast = row.getCell (LAST_NAME_COLUMN);
				cellMark = row.getCell (MARK_COLUMN);

				// The first row missing either name cell ends the scan, even if later rows hold
				// data.
				if (
					cellFirst == null
					||
					cellLast == null
					)
				{
					break;
				}
				
				// toString is used instead of getStringCellValue so that numeric or blank name
				// cells yield text rather than failing.
				String firstName = cellFirst.toString();
				String lastName = cellLast.toString();

				UserName excelUser = new UserName (firstName, lastName);

				// Any non-empty mark other than "-" counts as marked. So "x", "+" or any other
				// text counts as marked, while "-" counts as unmarked, and a previously removed
				// user who is found again gets "+".
				boolean marked = 
						(
						cellMark != null
						&&
						cellMark.getStringCellValue() != null
						&&
						!cellMark.getStringCellValue().isEmpty()
						&&
						!cellMark.getStringCellValue().equals(MARK_REMOVED)
						);

				if (cellMark == null)
				{
					// A missing mark cell is created so that every scanned row receives a mark,
					// possibly empty.
					cellMark = row.createCell (MARK_COLUMN);
				}
				
				// This is a linear scan over the tim users that stops at the first match.
				Iterator<UserName> itTim = timUsers.iterator();
				boolean found = false;

				while (
					!found
					&&
					itTim.hasNext()
					)
				{
					UserName timUser = itTim.next();

					if (timUser.equals(excelUser))
					{
						found = true;
						// Found and marked gives "x", found and unmarked gives "+". When not
						// found, marked gives "-" and unmarked gives empty.
						cellMark.setCellValue(marked ? MARK_ALREADY_MARKED : MARK_ADDED);
						// Matched users are collected so they can be subtracted from the tim users
						// after the scan.
						excelUsers.add(excelUser);
					}
				}

				if (!found)
				{
					cellMark.setCellValue (marked ? MARK_REMOVED : MARK_MISSING);
				}
			}
			
			//
			// Write changes back to spreadsheet
			//

			try
			{
				// The workbook is written back over the same file it was read from, while it is
				// still open; try-with-resources closes the output stream.
				try (FileOutputStream fileOut =
					new FileOutputStream(excelFile))
				{
					wb.write(fileOut);
				}
			}
			catch (IOException ex)
			{
				logger.error ("Writing Excel file " + excelFile, ex);
				return;	
			}		
		}
		finally
		{
			// The workbook is closed whether the write succeeded or returned early.
			if (wb != null)
			{
				try
				{
					wb.close();
				}
				catch (IOException ex ) { /* Ignore this exception */ }
			}
		}
		
		// Whatever remains in the set had no matching row. For example, 10 tim users with 8
		// matched leaves 2 to report.
		timUsers.removeAll(excelUsers);
		boolean anyNotFound = !timUsers.isEmpty();

		if (anyNotFound)
		{
					
			try
			{
				out.write ("TIM users not found in Excel spreadsheet:");
				out.newLine();
			}
			catch (IOException ex)
			{
				logger.error ("Writing report file " + reportFile, ex);
				return;
			}
			
			// Users are listed in the set's order, sorted by lowercase first-plus-last name.
			Iterator<UserName> itTim = timUsers.iterator();
			while (itTim.hasNext())
			{
				UserName timUser = itTim.next();

				try
				{
					out.write (timUser.toString());
					out.newLine();
				}
				catch (IOException ex)
				{
					logger.error ("Writing report file " + reportFile, ex);
					return;
				}
			}
		}
		else
		{
			try
			{
				out.write ("All TIM users found in Excel spreadsheet:");
				out.newLine();
			}
			catch (IOException ex)
			{
				logger.error ("Writing report file " + reportFile, ex);
				return;
			}
		}

		}
		finally
		{
			// The writer may be null here only if opening it failed; otherwise closing it flushes
			// the buffered report.
			if (out != null)
			{
				try
				{
					out.close();
				}
				catch (IOException ignore) { }
			}
		}
		logger.info ("Done");
	}
}
