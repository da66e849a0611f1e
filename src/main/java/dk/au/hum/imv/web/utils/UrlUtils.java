package dk.au.hum.imv.web.utils;

import dk.au.hum.imv.util.Parameter;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

/**
 * Various utility methods for dealing with URLs.
 */
public class UrlUtils {

    /**
     * Ampersand escaped (according to W3C recommendation)
     */
    public static final String ampersand = "&amp;";

    /**
     * Shared by every caller of this class and changed only through setDefaultEncoding. It is used
     * by encodeUrl and whenever a request gives no character encoding. It must be a charset name
     * the JVM supports.
     */
    private static String DEFAULT_ENCODING = "ISO-8859-1";

    /**
     * Set the default encoding
     * 
     * @param encoding
     */
    public static void setDefaultEncoding(final String encoding) {
        DEFAULT_ENCODING = encoding;
    }

    /**
     * @return the default encoding
     */
    public static String getDefaultEncoding() {
        return DEFAULT_ENCODING;
    }

    /**
     * Strips the servlet context path and app name from the actual path
     * 
     * @param req
     *            the request containing the path
     * @return the path without the app name and servlet context path
     */
    public static String getEndPath(
            final HttpServletRequest req) {
        // Uses the pre-forward URI, so after a RequestDispatcher forward this is the path the
        // client asked for. The path must start with the context path, because only its length is
        // cut off.
        final String endPath = getRequestedUrlPath(req).substring(req.getContextPath().length());
        return endPath;
    }

    /**
     * Strips the servlet context path from the actual path
     * 
     * @param req
     *            the request containing the path
     * @return the intern path in the context without the servlet context path
     */
    public static String getInternalEndPath(
            final HttpServletRequest req) {
        // Uses the URI of the current, possibly forwarded-to, request, cut by the length of the
        // context path.
        final String endPath = req.getRequestURI().substring(req.getContextPath().length());
        return endPath;
    }

    /**
     * Strips the servlet context path and app name from the actual path
     * 
     * @param req
     *            the request containing the path
     * @param path
     *            the path to remove the app name from
     * @return the path without the app name and servlet context path
     */
    public static String getEndPath(
            final HttpServletRequest req,
            final String path) {
        return getEndPath(req.getContextPath(), path);
    }

    /**
     * Strips the servlet context path from the given path
     * 
     * @param contextPath
     *            the context path to remove
     * @param path
     *            the path to remove the context path from
     * @return the path without the servlet context path
     */
    public static String getEndPath(
            final String contextPath,
            final String path) {
        // Cuts contextPath.length() characters without checking that they match, then drops
        // everything from the first '?'. Example: "/app" and "/app/x?y=1" give "/x".
        String cleanPath = path.substring(contextPath.length());
        final String[] split = cleanPath.split("\\?");
        if (split.length == 1) {
            return cleanPath;
        }
        cleanPath = split[0];
        return cleanPath;
    }

    /**
     * Appends the query string to an URL with parameters from the request matching the keys supplied
     * 
     * @param request
     *            The request containing the parameters
     * @param url
     *            the url to add queries to
     * @param keys
     *            keys for values to copy from the request to the URL
     * @return a URL with query string in it.
     */
    public static String applyParametersToUrl(
            final HttpServletRequest request,
            final String url,
            final String... keys) {
        return applyParametersToUrl(request, url, keys, true);
    }

    /**
     * Appends the query string to an URL with parameters from the request matching the keys supplied
     * 
     * @param request
     *            The request containing the parameters
     * @param url
     *            the url to add queries to
     * @param keys
     *            keys for values to copy from the request to the URL
     * @param escapeAmpersand
     *            if true, ampersand in the query string is escaped (according to W3C recommendation)
     * @return a URL with query string in it.
     */
    public static String applyParametersToUrl(
            final HttpServletRequest request,
            final String url,
            final String[] keys,
            final boolean escapeAmpersand) {
        // Values are encoded with the request's character encoding, falling back to the shared
        // default when the request gives none.
        String encoding = request.getCharacterEncoding();
        if (encoding == null) {
            encoding = DEFAULT_ENCODING;
        }
        final StringBuilder builder = new StringBuilder();
        builder.append(url);
        boolean firstParam = true;
        for (int i = 0; i < keys.length; i++) {
            // Keys absent from the request are skipped. A key with several values is appended once
            // per value, in the order the request returns them.
            final String[] values = request.getParameterValues(keys[i]);
            if (values != null)
                for (String value : values) {
                    try {
                        // Only the value is URL-encoded; the key is appended as given. Example:
                        // with request values page=2 and q="a b", "/list" becomes
                        // "/list?page=2&amp;q=a+b".
                        value = URLEncoder.encode(value, encoding);
                    } catch (final UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    // A '?' is added only for the first appended pair, and only when the url has
                    // none. If the url already holds a '?', every pair is preceded by a separator.
                    if (firstParam && !url.contains("?")) {
                        builder.append("?");
                        builder.append(keys[i] + "=" + value);
                    } else {
                        if (escapeAmpersand) {
                            builder.append(ampersand);
                        } else {
                            builder.append("&");
                        }
                        builder.append(keys[i] + "=" + value);
                    }
                    firstParam = false;
                }
        }
        return builder.toString();
    }

    /**
     * Appends the query string to an URL with the given key and value
     * 
     * @param request
     *            The request (may be null, this is used for getting encoding)
     * @param url
     *            the url to add queries to
     * @param key
     *            key of the parameter to add to the URL
     * @param value
     *            the value to add
     * @return a URL with query string in it.
     */
    public static String applyParameterToUrl(
            final HttpServletRequest request,
            final String url,
            final String key,
            final Object value) {
        return applyParameterToUrl(request, url, key, value, true);
    }

    /**
     * Appends the query string to an URL with the given key and value
     * 
     * @param request
     *            The request (may be null, this is used for getting encoding)
     * @param url
     *            the url to add queries to
     * @param key
     *            key of the parameter to add to the URL
     * @param value
     *            the value to add
     * @param escapeAmpersand
     *            if true, ampersand in the query string is escaped (according to W3C recommendation)
     * @return a URL with query string in it.
     */
    public static String applyParameterToUrl(
            final HttpServletRequest request,
            final String url,
            final String key,
            final Object value,
            final boolean escapeAmpersand) {
        // A null value leaves the url unchanged.
        return applyParametersToUrl(request, url, escapeAmpersand, Parameter.with(key, value));
    }

    /**
     * Appends the query string to an URL with a parameters supplied
     * 
     * @param url
     *            the url to add queries to
     * @param params
     *            the parameters to add
     * @return a URL with query string in it.
     */
    public static String applyParametersToUrl(
            final String url,
            final Parameter... params) {
        return applyParametersToUrl(null, url, true, params);
    }

    /**
     * Appends the query string to an URL with a parameters supplied
     * 
     * @param request
     *            The request (may be null, this is used for getting encoding)
     * @param url
     *            the url to add queries to
     * @param params
     *            the parameters to add
     * @return a URL with query string in it.
     */
    public static String applyParametersToUrl(
            final HttpServletRequest request,
            final String url,
            final Parameter... params) {
        return applyParametersToUrl(request, url, true, params);
    }

    /**
     * Appends the query string to an URL with a parameters supplied
     * 
     * @param url
     *            the url to add queries to
     * @param escapeAmpersand
     *            if true, ampersand in the query string is escaped (according to W3C recommendation)
     * @param params
     *            the parameters to add
     * @return a URL with query string in it.
     */
    public static String applyParametersToUrl(
            final String url,
            final boolean escapeAmpersand,
            final Parameter... params) {
        return applyParametersToUrl(null, url, escapeAmpersand, params);
    }

    /**
     * Appends the query string to an URL with a parameters supplied
     * 
     * @param request
     *            The request (may be null, this is used for getting encoding)
     * @param url
     *            the url to add queries to
     * @param escapeAmpersand
     *            if true, ampersand in the query string is escaped (according to W3C recommendation)
     * @param params
     *            the parameters to add
     * @return a URL with query string in it.
     */
    public static String applyParametersToUrl(
            final HttpServletRequest request,
            final String url,
            final boolean escapeAmpersand,
            final Parameter... params) {
        // The request may be null; then the shared default encoding is used.
        String encoding = null;
        if (request != null) {
            encoding = request.getCharacterEncoding();
        }
        if (encoding == null) {
            encoding = DEFAULT_ENCODING;
        }
        final StringBuilder builder = new StringBuilder();
        builder.append(url);
        boolean firstParam = true;
        for (int i = 0; i < params.length; i++) {
            final Parameter param = params[i];
            final String key = param.getKey();
            Object value = param.getValue();
            // Parameters with a null value are left out and do not count as the first parameter,
            // so the '?' goes before the first non-null one.
            if (value != null) {
                try {
                    // Any value is turned into text with toString() before encoding.
                    value = URLEncoder.encode(value.toString(), encoding);
                } catch (final UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                if (firstParam && !url.contains("?")) {
                    builder.append("?");
                    builder.append(key + "=" + value);
                } else {
                    if (escapeAmpersand) {
                        builder.append(ampersand);
                    } else {
                        builder.append("&");
                    }
                    builder.append(key + "=" + value);
                }
                firstParam = false;
            }
        }
        return builder.toString();
    }

    /**
     * Removes the parameters with the given keys from a URL
     * 
     * @param url
     *            the url to remove queries from
     * @param keys
     *            the keys of the parameters to remove
     * @return a URL without the given parameters in it.
     */
    public static String removeParameters(
            final String url,
            final String[] keys) {
        String res = url;
        for (final String currentKey : keys) {
            res = removeParameter(res, currentKey);
        }
        return res;
    }

    /**
     * Removes the key and value of a given parameter
     * 
     * @param url
     *            the url to remove the parameter from
     * @param key
     *            they key of the parameter to remove
     * @return the url without the given parameter
     */
    public static String removeParameter(
            final String url,
            final String key) {
        String result = url;
        // Take the parameter String out, only where the key starts a parameter
        int begin = url.indexOf(key + "=");
        // A match counts only when the key follows '?', '&' or the escaped "&amp;", so removing
        // "id" leaves "pid=3" alone. A match at index 0 is taken as it stands, which covers a bare
        // query string such as "id=1&x=2". When no match is left, indexOf gives -1 and the loop
        // stops.
        while (begin > 0 && url.charAt(begin - 1) != '?' && url.charAt(begin - 1) != '&'
                && !url.startsWith(ampersand, begin - ampersand.length())) {
            begin = url.indexOf(key + "=", begin + 1);
        }
        if (begin != -1) {
            int end = url.indexOf("&", begin);
            // With the escaped separator, end is moved onto its trailing ';' so that substring(end
            // + 1) drops the whole "&amp;". Example: removing a from "/p?a=1&amp;b=2" gives end 6,
            // moved to 10, and the result "/p?b=2".
            if (end != -1 && url.startsWith(ampersand, end)) {
                end += ampersand.length() - 1;
            }
            // The prefix keeps the separator that stood before the key. When the removed pair was
            // the last one, that separator is trimmed below.
            result = url.substring(0, begin);
            if (end != -1) {
                result += url.substring(end + 1);
            }
        }
        // These trims run even when the key was not found, so a url ending in '?', "&amp;" or '&'
        // loses that ending. Example: removing b from "/p?a=1&amp;b=2" leaves "/p?a=1&amp;",
        // trimmed to "/p?a=1". Removing a from "/p?a=1" leaves "/p?", trimmed to "/p".
        if (result.endsWith("?")) {
            result = result.substring(0, result.length() - 1);
        }
        if (result.endsWith(ampersand)) {
            result = result.substring(0, result.length() - ampersand.length());
        }
        if (result.endsWith("&")) {
            result = result.substring(0, result.length() - 1);
        }
        // Recurses on the shortened url until no match remains, so every repeated occurrence of
        // the key is removed.
        if (begin != -1) {
            return removeParameter(result, key);
        }
        return result;
    }

    /**
     * Removes all parameters in a URL
     * 
     * @param url
     *            the url to remove the query from
     * @return a url with no query
     */
    public static String removeAllParameters(
            final String url) {
        // Everything from the first '?' on is dropped; "/p?a=1" gives "/p".
        final String[] res = url.split("\\?");
        return res[0];
    }

    /**
     * Retrieves a parameter from a URL
     * 
     * @param url
     *            the url to get the parameter from
     * @param key
     *            the key of the parameter to retrieve
     * @return the value of a parameter from a url with given key. Empty string if not found
     */
    public static String getParameter(
            final String url,
            final String key) {
        String res = "";
        final String[] tmp = getParameterValues(url, key);
        // Only the first value is returned; "" means no usable value was found.
        if (tmp.length > 0) {
            res = tmp[0];
        }
        return res;
    }

    /**
     * Retrieves all values of a parameter from a URL
     * 
     * @param url
     *            the url to get the parameter from
     * @param key
     *            the key of the parameter to retrieve
     * @return the values of the parameter from a url with given key. Empty array if not found
     */
    public static String[] getParameterValues(
            final String url,
            final String key) {
        final List<String> res = new ArrayList<String>();
        // Without a '?', the whole string is read as a query string, so "a=1&b=2" works too. Only
        // a plain '&' separates pairs, so a url built with "&amp;" should go through
        // unescapeAmpersand first.
        final String[] urlSplit = url.split("\\?");
        String params = null;
        if (urlSplit.length == 1) {
            params = urlSplit[0];
        } else {
            params = urlSplit[1];
        }
        final String[] paramSplit = params.split("&");
        for (final String param : paramSplit) {
            final String[] keyVal = param.split("=");
            // A pair needs exactly one '='. "a", "a=" and "a=1=2" are all skipped. Values are
            // returned as they appear, not URL-decoded.
            if (keyVal.length == 2 && keyVal[0].equals(key)) {
                res.add(keyVal[1]);
            }
        }
        return res.toArray(new String[res.size()]);
    }

    /**
     * Retrieves all parameters in the query string from a URL. Repeating parameters are represented as consecutive
     * Parameters. This method is slower than {@link #getParameterString(String)} since it needs to split
     * 
     * @param url
     *            the url with the parameter string
     * @return an array of parameters
     */
    public static Parameter[] getParameters(
            final String url) {
        final List<Parameter> res = new ArrayList<Parameter>();
        final String[] urlSplit = url.split("\\?");
        String params = null;
        if (urlSplit.length == 1) {
            params = urlSplit[0];
        } else {
            params = urlSplit[1];
        }
        final String[] paramSplit = params.split("&");
        for (final String param : paramSplit) {
            // Unlike getParameterValues, every piece is kept. "a" and "a=" both give key a with
            // value "", and a piece with more than one '=' also gets "".
            final String[] keyVal = param.split("=");
            final String key = keyVal[0];
            String val = "";
            if (keyVal.length == 2) {
                val = keyVal[1];
            }
            res.add(Parameter.with(key, val));
        }
        return res.toArray(new Parameter[res.size()]);
    }

    /**
     * Retrieves all parameters in a URL as a parameter string, not split into individual key/value-pairs
     * 
     * @param url
     *            the url with the parameter string
     * @return a string with the parameters
     */
    public static String getParameterString(
            final String url) {
        // Only the text between the first and second '?' is returned, and "" when there is no '?'.
        final String[] split = url.split("\\?");
        if (split.length == 1) {
            return "";
        }
        return split[1];
    }

    /**
     * Returns the full path of the request, including protocol, ip, port and servlet context path.
     * 
     * @param req
     *            the request to get the path for
     * @return the full path of the request with protocol, ip, port and servlet container.
     */
    public static String getHttpBasePath(
            final HttpServletRequest req) {
        return getHttpBasePath(req, true);
    }

    /**
     * Returns the full path of the request, including protocol, ip, port and servlet context path.
     * 
     * @param req
     *            the request to get the path for
     * @param includeContextPath
     *            specifies if the base path should use the context path
     * @return the full path of the request with protocol, ip, port and servlet container.
     */
    public static String getHttpBasePath(
            final HttpServletRequest req,
            final boolean includeContextPath) {
        final int port = req.getServerPort();
        final String scheme = req.getScheme();
        final String strPort =
                port == 80 && "http".equals(scheme) || port == 443 && "https".equals(scheme) ? "" : ":" + port;
        final String res =
                scheme + "://" + req.getServerName() + strPort + (includeContextPath ? req.getContextPath() : "");
        return res;
    }

    /**
     * Creates a relative path (with context) to a specified locationo, for instance usefull for images in templates
     * 
     * @param req
     *            the HTTP request.
     * @param path
     *            the path to create a url to.
     * @return a relative url (with the context path) to the specified path
     */
    public static String getUrl(
            final HttpServletRequest req,
            final String path) {
        // The context path is "" for the root context or starts with '/', so path should start
        // with '/'.
        return req.getContextPath() + path;
    }

    /**
     * Creates a relative path (with context) to a specified locationo, for instance usefull for images in templates
     * 
     * @param contextPath
     *            the context path
     * @param path
     *            the path to create a url to.
     * @return a relative url (with the context path) to the specified path
     */
    public static String getUrl(
            final String contextPath,
            final String path) {
        return contextPath + path;
    }

    /**
     * Creates a full path (with http base and context) to a specified locationo, for instance usefull for images in
     * emails
     * 
     * @param req
     *            the request
     * @param path
     *            the path to create a url to.
     * @return a full url (absolute with the context path) to the specified path
     */
    public static String getFullUrl(
            final HttpServletRequest req,
            final String path) {
        return getHttpBasePath(req) + path;
    }

    /**
     * Creates a full path (with http base and context) to a specified locationo, for instance usefull for images in
     * emails
     * 
     * @param req
     *            the request
     * @param includeContextPath
     *            specifies if the base path should use the context path
     * @param path
     *            the path to create a url to.
     * @return a full url (absolute with the context path) to the specified path
     */
    public static String getFullUrl(
            final HttpServletRequest req,
            final boolean includeContextPath,
            final String path) {
        return getHttpBasePath(req, includeContextPath) + path;
    }

    /**
     * Returns the original url, querystring of parameters supplie by all clients
     * 
     * @param req
     *            the req to return the url for
     * @return the oroginal url web clients used when requesting
     */
    public static String getRequestedUrl(
            final HttpServletRequest req) {
        String requestUrl = getRequestedUrlPath(req);
        // The container sets the forward attributes on a RequestDispatcher forward, and they hold
        // what the client sent. Without them the current request's values are used.
        if (req.getAttribute("javax.servlet.forward.query_string") != null) {
            requestUrl += "?" + req.getAttribute("javax.servlet.forward.query_string");
        } else if (req.getQueryString() != null) {
            requestUrl += "?" + req.getQueryString();
        }
        return requestUrl;
    }

    /**
     * Returns the original url without any parameters or querystring
     * 
     * @param req
     *            the req to return the url for
     * @return the oroginal url web clients used when requesting
     */
    public static String getRequestedUrlPath(
            final HttpServletRequest req) {
        String requestUrl = null;
        if (req.getAttribute("javax.servlet.forward.request_uri") != null) {
            requestUrl = (String) req.getAttribute("javax.servlet.forward.request_uri");
        } else {
            requestUrl = req.getRequestURI();
        }
        return requestUrl;
    }

    /**
     * Removes the context path if present from a url. If there is no context path, then it makes no change.
     * 
     * @param req
     *            the request
     * @param url
     *            the url string
     * @return the url without the context path
     */
    public static String removeContextPath(
            final HttpServletRequest req,
            String url) {
        // A root context ("") changes nothing. The match is a plain string prefix, not a whole
        // path segment.
        if (req.getContextPath().length() > 0 && url.startsWith(req.getContextPath())) {
            url = url.substring(req.getContextPath().length());
        }
        return url;
    }

    /**
     * Removes the context path if present from a url. If there is no context path, then it makes no change.
     * 
     * @param contextPath
     *            the context path string
     * @param url
     *            the url string
     * @return the url without the context path
     */
    public static String removeContextPath(
            final String contextPath,
            String url) {
        if (contextPath.length() > 0 && url.startsWith(contextPath)) {
            url = url.substring(contextPath.length());
        }
        return url;
    }

    /**
     * Replaces escaped ampersands (&amp;) in a string to unescaped ampersands (&)
     * 
     * @param url
     *            url with escaped ampersands
     * @return a url with unescaped ampersands
     */
    public static String unescapeAmpersand(
            final String url) {
        // Every "&amp;" is replaced, not only those between pairs.
        return url.replace(ampersand, "&");
    }

    /**
     * Determines whether or not a path/url is absolute or not
     * 
     * @param path
     *            the URI or relative path string to test
     * @return true if the path is absolute. false if it is relatve
     */
    public static boolean isAbsolute(
            final String path) {
        URI url = null;
        try {
            // A URI counts as absolute only when it has a scheme, so "//host/x" and "/x" are both
            // relative. A string that is not a valid URI, such as one containing a space, gives an
            // IllegalArgumentException.
            url = new URI(path);
        } catch (final URISyntaxException e) {
            throw new IllegalArgumentException(e.getMessage());
        }
        return url.isAbsolute();
    }

    /**
     * Determines whether or not an url has the context path prepended
     * 
     * @param req
     *            the request
     * @param url
     *            the url to test
     * @return true if the url has the context path prepended. Always false if the context path is empty
     */
    public static boolean hasContextPath(
            final HttpServletRequest req,
            final String url) {
        if (req.getContextPath().length() > 0 && url.startsWith(req.getContextPath())) {
            return true;
        }
        return false;
    }

    /**
     * Encodes the supplied string for URL usage and escapes the characters. Encoding determined by the
     * {@link #DEFAULT_ENCODING} field
     * 
     * @param url
     *            string to encode
     * @return url encoded string
     */
    public static String encodeUrl(
            final String url) {
        String res = null;
        try {
            // Uses the shared default, not a request encoding. A space becomes '+'.
            res = URLEncoder.encode(url, DEFAULT_ENCODING);
        } catch (final UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return res;
    }
}
