/*
 * Defines the string codes used in browser detection: OS codes are numeric strings from "-1" to
 * "10", and browser codes are family prefixes joined to a version.
 */
package com.ixlero.util.comparefiles;

public interface BrDetectInterface {

	/**
	 * BrDetect keeps these codes as members of its per-browser sets, so each must differ from the
	 * others for the lookup to tell systems apart.
	 */
	public static final String UNSUPPORTED_OS = "-1";
	public static final String MAC9 = "0";
	public static final String MAC10 = "1";
	public static final String WIN31 = "2";
	public static final String WIN95 = "3";
	public static final String WINNT = "4";
	public static final String WIN98 = "5";
	public static final String WIN2000 = "6";
	public static final String WINME = "7";
	public static final String WINXP = "8";
	public static final String WINVISTA = "9";
	public static final String WIN7 = "10";

	/**
	 * Family prefixes from which the versioned codes below are built; UNSUPPORTED_BRW is what
	 * getBrowser returns for any agent it does not recognise.
	 */
	public static final String NN = "NN";
	public static final String MSIE = "MSIE";
	public static final String AOL = "AOL";
	public static final String AOLEXP = "AOLEXP";
	public static final String FIREFOX = "FIREFOX";
	public static final String UNSUPPORTED_BRW = "UNSUPPORTED_BRW";

	/**
	 * Concatenation gives, for example, AOL + "9" = "AOL9" and AOLEXP + "1_5" = "AOLEXP1_5".
	 */
	public static final String AOL5 = AOL + "5";
	public static final String AOL6 = AOL + "6";
	public static final String AOL7 = AOL + "7";
	public static final String AOL8 = AOL + "8";
	public static final String AOL9 = AOL + "9";
	public static final String AOLEXP1_2 = AOLEXP + "1_2";
	public static final String AOLEXP1_5 = AOLEXP + "1_5";
	public static final String IE5 = "IE5";
	public static final String IE501 = "IE501";
	public static final String IE55 = "IE55";
	public static final String IE6 = "IE6";
	public static final String IE7 = "IE7";
	public static final String IE8 = "IE8";
	/**
	 * Netscape codes nest: NN6 is "NN6", NN62 is "NN62" and NN621 is "NN621".
	 */
	public static final String NN6 = NN + "6";
	public static final String NN62 = NN6 + "2";
	public static final String NN621 = NN62 + "1";
	public static final String NN622 = NN62 + "2";
	public static final String NN623 = NN62 + "3";
	public static final String NN701 = NN + "701";
	public static final String NN702 = NN + "702";
	public static final String NN71 = NN + "71";
	public static final String NN72 = NN + "72";
	public static final String NN802 = NN + "802";
	public static final String NN804 = NN + "804";
	public static final String NN81 = NN + "81";
	public static final String FIREFOX1_5 = FIREFOX + "1_5";
	public static final String FIREFOX2 = FIREFOX + "2";
	public static final String FIREFOX3_5 = FIREFOX + "3_5";
	public static final String SAFARI3_1 = "SAFARI3_1";
	public static final String SAFARI4 = "SAFARI4";
}
