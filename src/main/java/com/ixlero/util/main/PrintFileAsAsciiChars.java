package com.ixlero.util.main;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

public class PrintFileAsAsciiChars {
	
	static {
		// Logs the jar information once, when this class is first loaded.
		JarInfo.logOnce();
	}

	/**
	*	PrintFileAsAsciiChars Method
	*
	*	@param	inputFile - Input file
	*	@param	outputFile - Output file name
	*	@param	bHex - If true, output is as hex, otherwise the integer representation of the char
	*
	*/
	public void process(String inputFile, String outputFile, boolean bHex) throws IOException {
		BufferedReader brIn = new BufferedReader(new FileReader(inputFile));
		BufferedWriter bwOut = new BufferedWriter(new FileWriter(outputFile));
		
		int iChar = 0;
		// Starts true so the first item on each line has no leading space.
		boolean bNewLine = true;
		while ((iChar = brIn.read()) != -1) {
			// Carriage returns are dropped, so CRLF and LF input both give one output line per
			// input line.
			if (iChar == '\r') continue;
			if (iChar == '\n') {
				bwOut.newLine();
				bNewLine = true;
				continue;
			}
			if (!bNewLine) {
				bwOut.write(' ');	// Put space between items on a line
			}
			bNewLine = false;
			if (bHex) {
				// Two hex digits per char, e.g. 'A' (65) gives 65/16=4 and 65%16=1, so "41". A
				// char above 255 gives a first digit of 'x'.
				bwOut.write(translateToHex(iChar / 16));
				bwOut.write(translateToHex(iChar % 16));
			} else {
				// Decimal form, e.g. 'A' is written as "65".
				bwOut.write(Integer.toString(iChar));
			}
			
		}
		brIn.close();
		bwOut.close();
	}
	
	/**
	*	TranslateToHex Method
	*
	*	@param	iIn - Integer to translate (0-15) to hex
	*
	*	@return	- Hex format ('x' if error)
	*/
	private char translateToHex(int iIn) {
		char cOut = ' ';
		switch (iIn) {
			case 0: cOut = '0'; break;
			case 1: cOut = '1'; break;
			case 2: cOut = '2'; break;
			case 3: cOut = '3'; break;
			case 4: cOut = '4'; break;
			case 5: cOut = '5'; break;
			case 6: cOut = '6'; break;
			case 7: cOut = '7'; break;
			case 8: cOut = '8'; break;
			case 9: cOut = '9'; break;
			case 10: cOut = 'a'; break;
			case 11: cOut = 'b'; break;
			case 12: cOut = 'c'; break;
			case 13: cOut = 'd'; break;
			case 14: cOut = 'e'; break;
			case 15: cOut = 'f'; break;
			default: cOut = 'x';
		}
		return cOut;
	}
	
	/**
	*	main Method
	*
	*	@param	args - Command line args
	*/
	public static void main(String[] args) {
		String strInputFile = null;
		String strOutputFile = null;
		boolean bHex = false;
		// 'h' takes no argument and selects hex. 'i' and 'o' need a file name.
		GetOpt go = new GetOpt(args, "?hi:o:");
		int ch = -1;
		boolean bUsagePrint = (args.length == 0);
		while ((ch = go.getopt()) != -1) {
			if ((char) ch == '?') {
				bUsagePrint = true;
			} else
			if ((char) ch == 'h') {
				bHex = true;
			} else
			if ((char) ch == 'i') {
				strInputFile = go.optArgGet();
			} else
			if ((char) ch == 'o') {
				strOutputFile = go.optArgGet();
			}
		}
		if (bUsagePrint || strInputFile == null || strOutputFile == null) {
			System.err.println("Usage error.");
			// Exits with status 0 here as well.
			System.exit(0);
		}
		
		PrintFileAsAsciiChars printFileAsAsciiChars = new PrintFileAsAsciiChars();
		try {
			printFileAsAsciiChars.process(strInputFile, strOutputFile, bHex);
		} catch (IOException e) {
			System.err.println("Error: " + e.getMessage());
			System.exit(1);
		}
		
		System.out.println("Wrote " + strInputFile + " to " + strOutputFile + " as ascii");
	}
}
