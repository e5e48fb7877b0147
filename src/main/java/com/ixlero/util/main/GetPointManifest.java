/*
 * Prints the report blocks from an input file whose start line matches any regular expression in
 * an expression file, one pattern per line. After a matching line, the following non-blank lines
 * are printed up to a line starting with "Error End." or the end of the file. The matching line
 * itself is never printed. Scanning for the next match then resumes after that terminator line.
 */
package com.ixlero.util.main;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GetPointManifest {
    public static void main(String[] args) {
        String strInputFile = null;
        String strExpressionFile = null;
        GetOpt go = new GetOpt(args, "?e:i:");
        int ch = -1;
        // Running with no arguments shows the usage text, as does "?" or a missing -e or -i value.
        boolean bUsagePrint = args.length == 0;
        while ((ch = go.getopt()) != -1) {
            if ((char) ch == '?') {
                bUsagePrint = true;
            }
            else if ((char) ch == 'e'){
                strExpressionFile = go.optArgGet();
            }
            else if ((char) ch == 'i'){
                strInputFile = go.optArgGet();
            }
        }
        if (bUsagePrint || strExpressionFile == null || strInputFile == null) {
            System.err.println("Usage: java com.ixlero.util.main.GetPointManifest -e <expression file> -i <input file>");
            return;
        }
        BufferedReader brExpression = null;
        try {
        	brExpression = new BufferedReader(new FileReader(strExpressionFile));
		} catch (FileNotFoundException ex) {
           	System.out.println("File '" + strExpressionFile + "' not found");
           	return;		}
		ArrayList<Pattern> alExpression = new ArrayList<>();
		String strExpressionLine = null;
		try {
			while ((strExpressionLine = brExpression.readLine()) != null) {
				// Each line becomes one pattern, and find() is used later, so a pattern may match
				// anywhere in a line; an empty line matches every input line.
				alExpression.add(Pattern.compile(strExpressionLine));
			}
			brExpression.close();
		} catch (IOException ex) {
			// After a read error, scanning goes on with the patterns already compiled.
			System.out.println("Error reading expression file '" + strExpressionFile + "': " + ex.getMessage());
		}
		BufferedReader brIn = null;
		String strInputLine;
		try {
			brIn = new BufferedReader(new FileReader(strInputFile));
			// Starting non-null lets the outer loop begin; it only turns null when the inner loop
			// reaches end of file.
			strInputLine = "";
		} catch (FileNotFoundException ex) {
	       	System.out.println("Input File '" + strInputFile + "' not found");
           	return;
		}
		try {
			// The null check stops the loop once the inner loop has hit end of file, so readLine
			// is not called again.
			while (strInputLine != null && (strInputLine = brIn.readLine()) != null) {
				boolean bExpressionFound = false;
				for (int iCounter = 0; iCounter < alExpression.size(); ++iCounter) {
					Matcher m = alExpression.get(iCounter).matcher(strInputLine);
					if (m.find()) {
						bExpressionFound = true;
						break;
					}
				}
				if (bExpressionFound) {
					// The "Error End." line is consumed here and is never tested against the
					// patterns.
					while((strInputLine = brIn.readLine()) != null && (!strInputLine.startsWith("Error End."))) {
						if (strInputLine.trim().length() > 0) {
							System.out.println(strInputLine);
						}
					}
				}
			}
			brIn.close();
		} catch (IOException ex) {
       		System.out.println("Error reading input file '" + strInputFile + "': " + ex.getMessage());
		}
	}
}
