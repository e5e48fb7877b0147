/*
 * JUnit 3 tests that parse a single web log line, and that load a weblog resource into
 * WebLogRecordContainer and look a record up by session id.
 */
package com.ixlero.util.comparefiles;

import com.ixlero.util.main.SimpleLog4jConfig;

import junit.framework.TestCase;

public class WebLogRecordContainerTest extends TestCase{
	public void testJSessionIDExtraction() throws Exception{
		String testRecord = "21/Feb/2010:08:55:36 -0500,,0001GwA8JcZrZQ5CWsZVIIrhWch:11efeukhu,,Mozilla/5.0 (Windows; U; Windows NT 5.1; en-US; rv:1.9.1.8) Gecko/20100202 Firefox/3.5.8 (.NET CLR 3.5.30729)";
		WebLogRecord r = new WebLogRecord(testRecord);
		assertEquals("GwA8JcZrZQ5CWsZVIIrhWch",r.getJsessionid());
        assertEquals("21/Feb/2010:08:55:36 -0500",r.getTimeStamp());
        assertEquals("Mozilla/5.0 (Windows; U; Windows NT 5.1; en-US; rv:1.9.1.8) Gecko/20100202 Firefox/3.5.8 (.NET CLR 3.5.30729)",r.getBrowser());
	}
	
	/**
	 * Loads the small weblog file shipped in the test resources, which holds the record looked up.
	 */
	public void testLoading() throws Exception{
        SimpleLog4jConfig.doIt();
        WebLogRecordContainer wlc = new WebLogRecordContainer();
        // The resource is turned into a file path through its URI, so the test needs it on the
        // file system rather than inside a jar.
        wlc.load(new java.io.File(getClass().getResource("/weblog.csv").toURI()).getPath());
        String jsi = "GwA8JcZrZQ5CWsZVIIrhWch";
        WebLogRecord wlr = wlc.findRecord("GwA8JcZrZQ5CWsZVIIrhWch");
        System.out.println(wlr);
        assertEquals(jsi, wlr.getJsessionid());
        // getSize adds up the record lines loaded, which excludes blank lines and lines starting
        // with "#" or "-", so the resource must hold exactly two such lines.
        assertEquals(2, wlc.getSize());
    }

    
    /**
     * The leading underscore keeps JUnit 3 from running this method, since it runs only public
     * methods whose names start with "test".
     */
    public void _testSplit() {
        String str = "_gMag986YVp_z4yuJ6YsWT1,2010-03-03 16:44:29.0,323505603,16b1b04bcc2ee9e17a52f5a19ed6c7c09fdd2ae4";
        String[] strArr = str.split(",");
        assertEquals(strArr[0], "_gMag986YVp_z4yuJ6YsWT1");
        assertEquals(strArr[1], "2010-03-03 16:44:29.0");
        assertEquals(strArr[2], "323505603");
   }
	
}
