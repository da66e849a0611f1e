/*
 * Checks static UrlUtils calls that build, strip and read query strings, build a base path from a
 * request, and detect absolute URLs.
 */
package dk.au.hum.imv.web.utils;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dk.au.hum.imv.util.Parameter;

import java.lang.reflect.Proxy;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.junit.jupiter.api.Test;

public class UrlUtilsTest {

	@Test
	public void buildsQueryStringFromParameters() {
		// By default parameters are joined with &amp;, a null value drops its parameter, and
		// values are form-encoded, so a space becomes + and & becomes %26.
		assertEquals("/page?a=1&amp;c=x+y%26z",
				UrlUtils.applyParametersToUrl("/page", Parameter.with("a", 1), Parameter.with("b", null),
						Parameter.with("c", "x y&z")));
		// With false, parameters are joined with a plain & and appended to the existing query. %E6
		// is the single Latin-1 byte for the letter, not its two UTF-8 bytes.
		assertEquals("/page?x=1&a=%E6",
				UrlUtils.applyParametersToUrl("/page?x=1", false, Parameter.with("a", "\u00e6")));
	}

	@Test
	public void removesParameters() {
		assertEquals("/p?b=2", UrlUtils.removeParameter("/p?a=1&b=2&a=3", "a"));
		assertEquals("/p", UrlUtils.removeParameter("/p?a=1", "a"));
		assertEquals("/p?b=2", UrlUtils.removeParameters("/p?a=1&b=2&c=3", new String[] { "a", "c" }));
		assertEquals("/p", UrlUtils.removeAllParameters("/p?a=1&b=2"));
		// Names must match whole, so xa stays when a is removed. Separators written as &amp; are
		// also read, and the result uses a plain &.
		assertEquals("/p?xa=1", UrlUtils.removeParameter("/p?xa=1&a=2", "a"));
		assertEquals("/p?b=2", UrlUtils.removeParameter("/p?a=1&amp;b=2&amp;a=3", "a"));
	}

	@Test
	public void readsParameters() {
		String url = "/p?a=1&a=2&b=3&c";
		assertEquals("1", UrlUtils.getParameter(url, "a"));
		// A missing parameter reads as an empty string, not null, and so does c, which has no
		// equals sign.
		assertEquals("", UrlUtils.getParameter(url, "z"));
		assertArrayEquals(new String[] { "1", "2" }, UrlUtils.getParameterValues(url, "a"));
		Parameter[] params = UrlUtils.getParameters(url);
		assertEquals(4, params.length);
		assertEquals("b", params[2].getKey());
		assertEquals("3", params[2].getValue());
		assertEquals("", params[3].getValue());
		assertEquals("a=1&a=2&b=3&c", UrlUtils.getParameterString(url));
		assertEquals("", UrlUtils.getParameterString("/p"));
	}

	@Test
	public void stripsContextPathAndQuery() {
		assertEquals("/img/pic", UrlUtils.getEndPath("/ctx", "/ctx/img/pic?x=1"));
		assertEquals("/img/pic", UrlUtils.getEndPath("/ctx", "/ctx/img/pic"));
	}

	@Test
	public void buildsBasePathWithSchemeAndPublicPort() {
		Map<String, Object> values = Map.of("getScheme", "https", "getServerName", "example.org", "getServerPort", 443,
				"getLocalPort", 8443, "getContextPath", "/ctx");
		// The proxy answers each call by its method name from the map, so a primitive-returning
		// method missing from the map would fail unboxing null. The expected path has no port,
		// although getLocalPort reports 8443.
		HttpServletRequest req = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { HttpServletRequest.class }, (proxy, method, args) -> values.get(method.getName()));
		assertEquals("https://example.org/ctx", UrlUtils.getHttpBasePath(req));
	}

	@Test
	public void tellsAbsoluteUrls() {
		assertTrue(UrlUtils.isAbsolute("http://example.org/p"));
		assertFalse(UrlUtils.isAbsolute("/p"));
		// A space is not allowed in a URI, so the check is expected to throw instead of answering
		// false.
		assertThrows(IllegalArgumentException.class, () -> UrlUtils.isAbsolute("a b"));
	}
}
