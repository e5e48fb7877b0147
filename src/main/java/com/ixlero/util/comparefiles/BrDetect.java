/*
 * Decides whether a user-agent string names a certified browser and operating-system pair, and
 * separately whether a secure servlet request uses a key of at least 128 bits. A static block
 * fills one shared map from browser code to the set of OS codes allowed for it. isCertified trims
 * the agent, turns it into a browser code with getBrowser and an OS code with getOS, then looks
 * the pair up in that map. The codes are the string constants of the implemented interface.
 */
package com.ixlero.util.comparefiles;

import java.util.HashMap;
import java.util.HashSet;

import javax.servlet.http.HttpServletRequest;

public class BrDetect implements BrDetectInterface {

	/**
	 * Value is the HashSet of string os codes
	 */
	protected static HashMap<String,HashSet<String>> m_hmBrowsers = new HashMap<String,HashSet<String>>(30);
	
	static {
		HashSet<String> results;

		// IE6
		results = new HashSet<String>();
		results.add(WINXP);
		results.add(WINVISTA);
		results.add(WIN7);
		m_hmBrowsers.put(IE6, results);

		// Copying IE6's set before removing Windows XP leaves IE6's own entry intact, so IE7
		// allows only Vista and Windows 7.
		results = new HashSet<String>(results); //inherit from IE6 then...
		results.remove(WINXP);
		m_hmBrowsers.put(IE7,results);

		//IE8
		results = new HashSet<String>();
		results.add(WINVISTA);
		results.add(WIN7);
		m_hmBrowsers.put(IE8, results);

		// AOL8, AOLEXP
		results = new HashSet<String>();
		results.add(WINXP);
		results.add(WINVISTA);
		results.add(WIN7);
		// The four AOL keys share this one set object, so a change made to it through any of them
		// shows under all four.
		m_hmBrowsers.put(AOL8, results);
		m_hmBrowsers.put(AOL9, results);
		m_hmBrowsers.put(AOLEXP1_2, results);
		m_hmBrowsers.put(AOLEXP1_5, results);

		// FIREFOX
		results = new HashSet<String>();
		results.add(WINXP);
		results.add(WINVISTA);
		results.add(WIN7);
		results.add(MAC10);
		m_hmBrowsers.put(FIREFOX1_5, results);
		m_hmBrowsers.put(FIREFOX2, results);

		// FIREFOX3.5
		//the same as firefox 2 but not Windows XP
		results = new HashSet<String>();
		results.add(WINVISTA);
		results.add(WIN7);
		results.add(MAC10);
		m_hmBrowsers.put(FIREFOX3_5, results);
		
		// SAFARI
		results = new HashSet<String>();
		results.add(WINXP);
		results.add(MAC10);
		m_hmBrowsers.put(SAFARI3_1, results);

		// SAFARI
		results = new HashSet<String>();
		results.add(MAC10);
		m_hmBrowsers.put(SAFARI4, results);
	}

	public BrDetect() throws Exception	{
	}

	public static boolean isCertified(String userAgent) {

		if (userAgent == null ) {
			return false;
		}
		userAgent = userAgent.trim();
		if (userAgent.length() == 0 ) {
			return false;
		}
		boolean certified = false;

		String browser = getBrowser(userAgent);

		// Codes with no map entry, such as AOL5 to AOL7, IE5, IE501, IE55 and UNSUPPORTED_BRW, are
		// never certified. Example: "Mozilla/4.0 (compatible; MSIE 7.0; Windows NT 6.0)" gives IE7
		// and WINVISTA, which IE7's set holds, so the result is true; with "NT 5.1" it gives WINXP
		// and false.
		if (m_hmBrowsers.containsKey(browser)) {

			 HashSet<String> osCodes = m_hmBrowsers.get(browser);

			 String os = getOS(userAgent);

			 if (osCodes.contains(os)) {
				 certified = true;
 			 }
		}

		return certified;
	}

	/**
	 * Returns false when a secure request reports a key size
	 * below 128 bits; true otherwise or on any error.
	 */
	public static boolean isKeySizeOK(HttpServletRequest request) {
		boolean is128Bit = true;

		try {
			if (request.isSecure() ) {
				// An attribute value that is not an Integer throws ClassCastException here, which
				// the outer catch turns into true.
				Integer keySize = (Integer)request.getAttribute("javax.servlet.request.key_size");
				String httpsKeySize = request.getHeader("HTTPS_KEYSIZE");
				int httpsKeySizeValue = 0;

				// A header that is present but not a number becomes 0, so it fails the 128 test
				// below; HTTPS_KEYSIZE "abc" yields false.
				try {
					if (httpsKeySize != null) {
						httpsKeySizeValue = Integer.parseInt(httpsKeySize);
					}
				}
				catch(Exception e) {
					httpsKeySizeValue = 0;
				}

				// Either source alone can fail the check: attribute 256 with header "40" gives
				// false.
				if ( (keySize != null && keySize.intValue() < 128) ||
					 (httpsKeySize != null && httpsKeySizeValue < 128) ){
					is128Bit = false;
				} else {
					is128Bit = true;
				}

			} else {
				is128Bit = true;
			}
		}
		catch (Exception e) {
			is128Bit = true;
		}

		return is128Bit;

	}

	/**
	 * Requires "Mozilla" in the agent, then tests families in a fixed order, so an agent holding
	 * several markers takes the first one tested; one with both "AOL" and "MSIE" becomes an AOL
	 * code. Every path assigns a code, so the empty starting value is never returned.
	 */
	private static String getBrowser(String userAgent) {
		String browser = "";

		if (userAgent.indexOf("Mozilla") > -1) {
			// AOL
			if (userAgent.indexOf("AOL") > -1) {
				if (userAgent.indexOf("AOL 9.0") > -1) {
					browser = AOL9;
				} else if (userAgent.indexOf("AOL 8.0") > -1) {
					browser = AOL8;
				} else if (userAgent.indexOf("AOL 7.0") > -1) {
					browser = AOL7;
				} else if (userAgent.indexOf("AOL 6.0") > -1) {
					browser = AOL6;
				} else if (userAgent.indexOf("AOL 5.0") > -1) {
					browser = AOL5;
				} else {
					browser = UNSUPPORTED_BRW;
				}
			}
			// done with AOL
			// AOL Expr.Rev.
			else if (userAgent.indexOf("America Online Browser") > -1) {
				if (userAgent.indexOf("America Online Browser 1.1; rev1.5") > -1 ||
						userAgent.indexOf("America Online Browser 1.5") >  -1) {
					browser = AOLEXP1_5;
				} else if (userAgent.indexOf("America Online Browser 1.1; rev1.2") > -1 ||
						userAgent.indexOf("America Online Browser 1.2") >  -1) {
					browser = AOLEXP1_2;
				} else {
					browser = UNSUPPORTED_BRW;
				}
			}
			// done with AOL Exp.Rev.
			// Firefox
			else if (userAgent.indexOf("Firefox") > -1) {
				// Matching is by substring, so "Firefox/3.5.2" also gives FIREFOX3_5, while
				// "Firefox/3.0" falls to UNSUPPORTED_BRW.
				if (userAgent.indexOf("Firefox/3.5") > -1 ) {
					browser = FIREFOX3_5;
				} else if (userAgent.indexOf("Firefox/2.0") > -1 ) {
					browser = FIREFOX2;
				} else if (userAgent.indexOf("Firefox/1.5") > -1) {
					browser = FIREFOX1_5;
				} else {
					browser = UNSUPPORTED_BRW;
				}
			}
			// done with Firefox
			else if ( userAgent.indexOf("Safari") > -1) {
				if (userAgent.indexOf("Version/4.0") > -1) {
					browser = SAFARI4;
				}
				else if (userAgent.indexOf("Version/3.1") > -1) {
					browser = SAFARI3_1;
				}
				else {
					browser = UNSUPPORTED_BRW;
				}
			}
			else if (userAgent.indexOf("Netscape") > -1) //NETSCAPE
			{
					browser = UNSUPPORTED_BRW;
			}
			// done with Netscape
			else if (userAgent.indexOf("MSIE") > -1)  //IE
			{
				if (userAgent.indexOf("MSIE 8.0") > -1) {
					browser = IE8;
				} else if (userAgent.indexOf("MSIE 7.0") > -1) {
					browser = IE7;
				} else if (userAgent.indexOf("MSIE 6.0") > -1) {
					browser = IE6;
				} else if (userAgent.indexOf("MSIE 5.5") > -1) {
					browser = IE55;
				} else if (userAgent.indexOf("MSIE 5.01") > -1) {
					// "MSIE 5.01" is tested before "MSIE 5.0" because any agent containing "MSIE
					// 5.01" also contains "MSIE 5.0" and would otherwise get IE5.
					browser = IE501;
				} else if (userAgent.indexOf("MSIE 5.0") > -1) {
					browser = IE5;
				} else {
					browser = UNSUPPORTED_BRW;
				}
			}
			else {
				browser = UNSUPPORTED_BRW;
			}

		} else {
			//"Browser didn't match any supported Mozilla Agents"
			browser = UNSUPPORTED_BRW;
		}

		return browser;

	}

	/**
	 * Only agents containing "Win" or "Mac" get a specific code, and "Win" is tested first, so an
	 * agent with both is classed as Windows.
	 */
	private static String getOS(String userAgent) {

		String os = "";

		if (userAgent.indexOf("Win") > -1) {
			// The specific NT versions come before the bare "NT" test, since every one of them
			// also contains "NT".
			if (userAgent.indexOf("NT 6.1") > -1) {
				os = WIN7;
			}
			else if (userAgent.indexOf("NT 6.0") > -1) {
				os = WINVISTA;
			}
			else if (userAgent.indexOf("NT 5.1") > -1) {
				os = WINXP;
			} else if (userAgent.indexOf("NT 5.0") > -1) {
				os = WIN2000;
			} else if (userAgent.indexOf("NT") > -1) {
				os = WINNT;
			} else if (userAgent.indexOf("9x 4.90") > -1) {
				os = WINME;
			} else if (userAgent.indexOf("98") > -1) {
				os = WIN98;
			} else if (userAgent.indexOf("95") > -1) {
				os = WIN95;
			} else {
				os = UNSUPPORTED_OS;
			}
		} else if (userAgent.indexOf("Mac") > -1) {

			// A PowerPC agent that also reports "OS X" still counts as MAC10, because "OS X" is
			// tested first.
			if (userAgent.indexOf("OS X") > -1) {
				os = MAC10;
			} else if (userAgent.indexOf("PPC") > -1) {
			   os = MAC9;
			} else if (userAgent.indexOf("PowerPC") > -1) {
				os = MAC9;
			} else {
				os = UNSUPPORTED_OS;
			}
		} else {
			os = UNSUPPORTED_OS;
		}
		return os;
	}
}
