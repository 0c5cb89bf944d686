/*
 * Builds a GET request from one url string: text before the first '?' becomes the URI and servlet
 * path, and the query after it is split on '&' and '=' and decoded into an ordered map of value
 * arrays. The session is found by the id given at construction, or made in the context, only when
 * first asked for, and is then kept. Attributes live in a concurrent map, while headers, cookies,
 * body, peer and security answer with fixed empty values.
 */
package org.telteria.seagragon;

import java.io.BufferedReader;
import java.io.StringReader;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.Principal;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletContext;
import javax.servlet.ServletInputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * HttpServletRequest for a GET of a url within a context; it carries no
 * headers, cookies, body or peer, and answers "none" for them.
 */
public class ImitationHttpRequest implements HttpServletRequest {
    private ServletContext          context;
    private String                  requestURI;
    private String                  queryString;
    private String                  sessionId;
    private HttpSession             session;
    private String                  characterEncoding;
    /**
     * Insertion order keeps names in the order they first appear in the query, which
     * getParameterNames then follows.
     */
    private Map<String, String[]>   parameters = new LinkedHashMap<> ();
    /**
     * ConcurrentHashMap refuses nulls, so setAttribute turns a null value into a removal.
     */
    private Map<String, Object>     attributes = new ConcurrentHashMap<> ();

    public ImitationHttpRequest (ServletContext context, String url, String sessionId) {
        this.context   = context;
        this.sessionId = sessionId;

        // Only the first '?' splits: "/echo?tag=a" gives URI "/echo" and query "tag=a". With no
        // '?' the query is null; "/x?" gives an empty query and no parameters.
        int pos = url.indexOf ('?');
        this.requestURI  = pos > -1 ? url.substring (0, pos) : url;
        this.queryString = pos > -1 ? url.substring (pos + 1) : null;
        if (queryString != null) {
            for (String pair : queryString.split ("&")) {
                // Skips empty pieces left by "a=1&&b=2" or a trailing '&'.
                if (pair.length () > 0) {
                    int eq = pair.indexOf ('=');
                    // Splits at the first '=' before decoding, so "a=b=c" names a with value
                    // "b=c", a pair without '=' gets the value "", and an encoded %26 or %3D stays
                    // inside a name or value.
                    addParameter (decode (eq > -1 ? pair.substring (0, eq) : pair), decode (eq > -1 ? pair.substring (eq + 1) : ""));
                }
            }
        }
    }

    /**
     * Appends a value for the name by copying its array one longer, so tag=a&tag=b keeps ["a",
     * "b"] in query order.
     */
    private void addParameter (String name, String value) {
        String[] values = parameters.get (name);
        values = values == null ? new String[1] : Arrays.copyOf (values, values.length + 1);
        values[values.length - 1] = value;
        parameters.put (name, values);
    }

    /**
     * Turns '+' into a space and %XX bytes into UTF-8 text: "x+y" gives "x y", "%C3%B6" gives "ö";
     * an illegal escape throws IllegalArgumentException out of the constructor.
     */
    private static String decode (String text) {
        return URLDecoder.decode (text, StandardCharsets.UTF_8);
    }

    /**
     * Looks the session up by the requested id on the first call and caches it in the field, so
     * later calls reuse it. When no id was given or none matched, a new session is made only if
     * create is true; otherwise the result is null.
     */
    public HttpSession getSession (boolean create) {
        if (session == null && sessionId != null) {
            session = ImitationHttpSession.findSessionById (sessionId);
        }
        if (session == null && create) {
            session = new ImitationHttpSession (context);
        }
        return session;
    }

    /**
     * Asks with create true, so a servlet calling it gets a session even on a first request.
     */
    public HttpSession getSession () {
        return getSession (true);
    }

    public String getMethod () {
        return "GET";
    }

    public String getRequestURI () {
        return requestURI;
    }

    public StringBuffer getRequestURL () {
        return new StringBuffer (getScheme () + "://" + getServerName () + requestURI);
    }

    /**
     * With an empty context path and no path info, the whole URI is the servlet path, e.g.
     * "/app/deep/page".
     */
    public String getServletPath () {
        return requestURI;
    }

    public String getPathInfo () {
        return null;
    }

    public String getPathTranslated () {
        return null;
    }

    public String getContextPath () {
        return "";
    }

    public String getQueryString () {
        return queryString;
    }

    public String getParameter (String name) {
        String[] values = parameters.get (name);
        // First value of a repeated name; null when the name never appeared.
        return values == null ? null : values[0];
    }

    public String[] getParameterValues (String name) {
        return parameters.get (name);
    }

    public Enumeration getParameterNames () {
        return new ReadOnlyEnumeration (parameters.keySet ());
    }

    public Map getParameterMap () {
        return Collections.unmodifiableMap (parameters);
    }

    public Object getAttribute (String name) {
        return attributes.get (name);
    }

    public Enumeration getAttributeNames () {
        return new ReadOnlyEnumeration (attributes.keySet ());
    }

    public void setAttribute (String name, Object value) {
        if (value == null) {
            removeAttribute (name);
        } else {
            attributes.put (name, value);
        }
    }

    public void removeAttribute (String name) {
        attributes.remove (name);
    }

    public RequestDispatcher getRequestDispatcher (String path) {
        return context.getRequestDispatcher (path);
    }

    @Deprecated
    public String getRealPath (String path) {
        return context.getRealPath (path);
    }

    public String getCharacterEncoding () {
        return characterEncoding;
    }

    public void setCharacterEncoding (String env) {
        this.characterEncoding = env;
    }

    public String getRequestedSessionId () {
        return sessionId;
    }

    /**
     * Does a fresh lookup rather than use the cached session, so it reports whether the id is
     * known at the time of the call.
     */
    public boolean isRequestedSessionIdValid () {
        return sessionId != null && ImitationHttpSession.findSessionById (sessionId) != null;
    }

    public boolean isRequestedSessionIdFromCookie () {
        return false;
    }

    public boolean isRequestedSessionIdFromURL () {
        return false;
    }

    @Deprecated
    public boolean isRequestedSessionIdFromUrl () {
        return false;
    }

    public String getProtocol () {
        return "HTTP/1.1";
    }

    public String getScheme () {
        return "http";
    }

    public String getServerName () {
        return "localhost";
    }

    public int getServerPort () {
        return 80;
    }

    public boolean isSecure () {
        return false;
    }

    public Locale getLocale () {
        return Locale.getDefault ();
    }

    public Enumeration getLocales () {
        return Collections.enumeration (Collections.singleton (getLocale ()));
    }

    public int getContentLength () {
        return -1;
    }

    public String getContentType () {
        return null;
    }

    public ServletInputStream getInputStream () {
        // read returns -1 at once, so any reader sees an empty body.
        return new ServletInputStream () {
            public int read () {
                return -1;
            }
        };
    }

    public BufferedReader getReader () {
        return new BufferedReader (new StringReader (""));
    }

    public String getAuthType () {
        return null;
    }

    public Cookie[] getCookies () {
        return null;
    }

    public long getDateHeader (String name) {
        return -1;
    }

    public String getHeader (String name) {
        return null;
    }

    public Enumeration getHeaders (String name) {
        return Collections.emptyEnumeration ();
    }

    public Enumeration getHeaderNames () {
        return Collections.emptyEnumeration ();
    }

    public int getIntHeader (String name) {
        return -1;
    }

    public String getRemoteUser () {
        return null;
    }

    public boolean isUserInRole (String role) {
        return false;
    }

    public Principal getUserPrincipal () {
        return null;
    }

    public String getRemoteAddr () {
        return null;
    }

    public String getRemoteHost () {
        return null;
    }

    public int getRemotePort () {
        return 0;
    }

    public String getLocalName () {
        return null;
    }

    public String getLocalAddr () {
        return null;
    }

    public int getLocalPort () {
        return 0;
    }
}
