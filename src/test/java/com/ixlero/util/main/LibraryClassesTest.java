/*
 * Unit checks for small library classes: StackableProperties' layered values, HandleException's
 * rebuilt exceptions, and BrDetect's browser certification and key size rules, the last driven by
 * a dynamic proxy request that answers only isSecure, getAttribute and getHeader.
 */
package com.ixlero.util.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.StringReader;
import java.lang.reflect.Proxy;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

import org.junit.Test;

import com.ixlero.util.comparefiles.BrDetect;

public class LibraryClassesTest {
	@Test
	public void stackablePropertiesPopRestoresThePreviousValue() throws Exception {
		Properties defaults = new Properties();
		defaults.setProperty("a", "0");
		StackableProperties properties = new StackableProperties(defaults);
		properties.setProperty("a", "1");
		properties.load(new StringReader("a=2\nb=x\n"));
		// Each setProperty or load of a key pushes a value, and popProperty returns the value left
		// beneath: 2 pops to 1, then to the default 0, which stays on further pops, while b, with
		// no default, pops to null.
		assertEquals("2", properties.getProperty("a"));
		assertEquals("1", properties.popProperty("a"));
		assertEquals("0", properties.popProperty("a"));
		assertEquals("0", properties.popProperty("a"));
		assertNull(properties.popProperty("b"));
	}

	/**
	 * Has only a message constructor, so report must rebuild the exception from that alone and
	 * still end up with the original cause.
	 */
	public static class MessageOnlyException extends Exception {
		private static final long serialVersionUID = 1L;

		public MessageOnlyException(String message) {
			super(message);
		}
	}

	@Test
	public void handleExceptionReturnsTheSameTypeWithTheMessage() {
		Exception cause = new IllegalStateException("root");
		Exception ex = new java.io.IOException("disk", cause);
		// report returns a new exception of the same class whose message is the prefix, ": " and
		// the old message, keeping the cause; a null prefix returns the very same exception.
		Exception reported = HandleException.report(ex, "Reading x");
		assertEquals(java.io.IOException.class, reported.getClass());
		assertEquals("Reading x: disk", reported.getMessage());
		assertSame(cause, reported.getCause());
		assertSame(ex, HandleException.report(ex, (String) null));

		Exception messageOnly = new MessageOnlyException("m");
		messageOnly.initCause(cause);
		reported = HandleException.report(messageOnly, "Prefix");
		assertEquals(MessageOnlyException.class, reported.getClass());
		assertEquals("Prefix: m", reported.getMessage());
		assertSame(cause, reported.getCause());
	}

	@Test
	public void brDetectCertifiesBrowserAndSystemPairs() {
		// Certification depends on the browser and Windows NT version together: MSIE 8 passes on
		// NT 6.1 but not 5.1, MSIE 6 passes on 5.1, MSIE 7 fails on 5.1, and an AOL token between
		// the two does not spoil a match; other browsers, blanks and null fail.
		assertTrue(BrDetect.isCertified("Mozilla/4.0 (compatible; MSIE 8.0; Windows NT 6.1; Trident/4.0)"));
		assertFalse(BrDetect.isCertified("Mozilla/4.0 (compatible; MSIE 8.0; Windows NT 5.1)"));
		assertTrue(BrDetect.isCertified("Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.1)"));
		assertFalse(BrDetect.isCertified("Mozilla/4.0 (compatible; MSIE 7.0; Windows NT 5.1)"));
		assertFalse(BrDetect.isCertified("Mozilla/4.0 (compatible; MSIE 5.5; Windows NT 5.0)"));
		assertTrue(BrDetect.isCertified("Mozilla/4.0 (compatible; MSIE 7.0; AOL 9.0; Windows NT 6.0)"));
		assertFalse(BrDetect.isCertified("Opera/9.80 (Windows NT 6.1)"));
		assertFalse(BrDetect.isCertified("  "));
		assertFalse(BrDetect.isCertified(null));
	}

	private static HttpServletRequest request(boolean secure, Integer keySize, String header) {
		return (HttpServletRequest) Proxy.newProxyInstance(LibraryClassesTest.class.getClassLoader(),
				new Class<?>[] {HttpServletRequest.class}, (proxy, method, args) -> {
					// Any other request method throws, so the test fails loudly if isKeySizeOK
					// begins reading more of the request.
					switch (method.getName()) {
					case "isSecure": return secure;
					case "getAttribute": return "javax.servlet.request.key_size".equals(args[0]) ? keySize : null;
					case "getHeader": return "HTTPS_KEYSIZE".equals(args[0]) ? header : null;
					default: throw new UnsupportedOperationException(method.getName());
					}
				});
	}

	@Test
	public void brDetectKeySize() {
		// Over a secure connection, a 256-bit key attribute passes and 40 fails; a header of 56
		// with no attribute fails, and a header that does not parse fails even beside a good
		// attribute, while a request that is not secure passes whatever its sizes.
		assertTrue(BrDetect.isKeySizeOK(request(true, 256, null)));
		assertFalse(BrDetect.isKeySizeOK(request(true, 40, null)));
		assertFalse(BrDetect.isKeySizeOK(request(true, null, "56")));
		assertFalse(BrDetect.isKeySizeOK(request(true, 256, "strong")));
		assertTrue(BrDetect.isKeySizeOK(request(false, 40, "40")));
	}
}
