/*
 * Prints the moment exactly 24 hours before now, formatted with the SimpleDateFormat pattern given
 * by -f.
 */
package com.ixlero.util.main;

import java.text.SimpleDateFormat;
import java.util.Date;

public class GetYesterday {
	public static void main(String[] args) {
		String strFormat = null;
		GetOpt go = new GetOpt(args, "?f:");
		int ch = -1;
		boolean bUsagePrint = args.length == 0;
		while ((ch = go.getopt()) != -1) {
			if ((char) ch == '?') {
				bUsagePrint = true;
			} else if ((char) ch == 'f') {
				strFormat = go.optArgGet();
			}
		}

		if (bUsagePrint || strFormat == null) {
			System.err.println("Usage: java com.ixlero.util.main.GetYesterday -f <SimpleDateFormat pattern>");
			return;
		}
		long lDate = new Date().getTime();
		// Subtracts 86,400,000 ms, a fixed 24 hours rather than a calendar day.
		lDate -= (60l * 60 * 24 * 1000);
		SimpleDateFormat sdf = new SimpleDateFormat(strFormat);
		System.out.println(sdf.format(new Date(lDate)));
	}
}
