/*
 * Splits one ",,"-delimited web log line into a timestamp, a session id and a client string when
 * the object is constructed. The timestamp is the text before the first delimiter, the client
 * string is the text after the last one, and the session id is cut from the text between them. A
 * line without ",," or whose middle field has no colon makes the constructor throw
 * IllegalArgumentException.
 */
package com.ixlero.util.comparefiles;

//sample record
//21/Feb/2010:08:55:36 -0500,,0001GwA8JcZrZQ5CWsZVIIrhWch:11efeukhu,,Mozilla/5.0 (Windows; U; Windows NT 5.1; en-US; rv:1.9.1.8) Gecko/20100202 Firefox/3.5.8 (.NET CLR 3.5.30729)
public class WebLogRecord {
    private String delim = ",,";
    private String jsessionid;
    private String weblogJSessionid;
    private String timeStamp;
    private String browser;
    
	public WebLogRecord(String recordString) {
		this.jsessionid = extractSessionId(recordString);
		this.timeStamp = extractTimestamp(recordString);
		this.browser = extractBrowser(recordString);
	}
    public String getJsessionid() {
		return jsessionid;
	}
    
    public void setJsessionid(String sessionid){
        this.jsessionid = sessionid;
    }
	public String getBrowser() {
		return browser;
	}
	public String getTimeStamp() {
		return timeStamp;
	}
    
    private String extractTimestamp(String recordString) {
        int delimPos = getFirstDelim(recordString);
        String ts = recordString.substring(0, delimPos);
        return ts;
    }
    private String extractBrowser(String recordString) {
        int delimPos = getLastDelim(recordString);
        // Because the last delimiter is used, the client string never contains ",,"; any extra
        // delimiter ends up inside the session id field.
        String browser = recordString.substring(delimPos + delim.length());
        return browser;
    }
    
    private String extractSessionId(String recordString) {
        int delimPos = getFirstDelim(recordString);
        int lastDelimPos = getLastDelim(recordString);
        // Needs two separate delimiters; with only one, the start index is past the end index and
        // substring throws.
        String jsessionid = recordString.substring(delimPos + delim.length(), lastDelimPos).trim();
        weblogJSessionid = jsessionid;
        int colonPos = jsessionid.indexOf(":");
        if (colonPos < 0) {
            throw new IllegalArgumentException("Invalid jsessionid. jsessionid must contain ':':\n" + jsessionid);
        }
        
        // Drops the first four characters and everything from the colon on, so
        // "0001GwA8JcZrZQ5CWsZVIIrhWch:11efeukhu" yields "GwA8JcZrZQ5CWsZVIIrhWch"; a colon before
        // index 4 makes substring throw.
        jsessionid = jsessionid.substring(4, colonPos);
        
        return jsessionid;
    }
    
    private int getLastDelim(String line) {
        int delimPos = line.lastIndexOf(delim);
        if (delimPos < 0) {
            throw new IllegalArgumentException("Invalid web log record. The record must contain ',,':\n" + line);
        }
        return delimPos;
    }
    private int getFirstDelim(String line) {
        int delimPos = line.indexOf(delim);
        if (delimPos < 0) {
            throw new IllegalArgumentException("Invalid web log record. The record must contain ',,':\n" + line);
        }
        return delimPos;
    }
    
    @Override
    public String toString() {
        return "" + timeStamp + "\t" + jsessionid + "\t" + browser;
    }
}
