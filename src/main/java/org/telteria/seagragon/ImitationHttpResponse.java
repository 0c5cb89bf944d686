/*
 * Collects a servlet's response body in an ImitationServletOutputStream, as bytes from
 * getOutputStream or as text from one PrintWriter made on first use over that same stream. The
 * charset in the content type picks the writer's encoding, ISO-8859-1 if none is set; status,
 * headers, cookies, redirects and errors are accepted and ignored.
 */
package org.telteria.seagragon;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.Locale;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;

/**
 * HttpServletResponse whose body goes to an ImitationServletOutputStream;
 * headers, cookies and status have nowhere to go and are dropped.
 */
public class ImitationHttpResponse implements HttpServletResponse {
    private ImitationServletOutputStream    out;
    private PrintWriter                     writer;
    private String                          contentType;
    /**
     * The servlet default charset when the content type names none.
     */
    private String                          characterEncoding = "ISO-8859-1";
    private Locale                          locale            = Locale.getDefault ();

    public ImitationHttpResponse (ImitationServletOutputStream out) {
        this.out = out;
    }

    public String getCharacterEncoding () {
        return characterEncoding;
    }

    public String getContentType () {
        return contentType;
    }

    public ServletOutputStream getOutputStream () throws IOException {
        return out;
    }

    public PrintWriter getWriter () throws IOException {
        // The encoding is read only when the writer is first made, so charset changes after the
        // first getWriter do not reach it; an unknown name throws UnsupportedEncodingException
        // here. Text stays buffered until the writer is flushed, as flushBuffer does.
        if (writer == null) {
            writer = new PrintWriter (new OutputStreamWriter (out, characterEncoding));
        }
        return writer;
    }

    public void setCharacterEncoding (String charset) {
        this.characterEncoding = charset;
    }

    public void setContentLength (int len) {
    }

    public void setContentType (String type) {
        this.contentType = type;
        // Searches case-insensitively: "text/plain; charset=UTF-8" finds "charset=" at 12 and the
        // rest, trimmed, is "UTF-8". A null type just clears contentType and keeps the encoding.
        int pos = type == null ? -1 : type.toLowerCase ().indexOf ("charset=");
        if (pos > -1) {
            setCharacterEncoding (type.substring (pos + "charset=".length ()).trim ());
        }
    }

    public void setBufferSize (int size) {
    }

    public int getBufferSize () {
        return 0;
    }

    public void flushBuffer () throws IOException {
        // Flushes the writer first so its buffered text is encoded into out before out itself is
        // flushed.
        if (writer != null) {
            writer.flush ();
        }
        out.flush ();
    }

    public void resetBuffer () {
    }

    public boolean isCommitted () {
        // Nothing is ever committed, since status and headers are never sent.
        return false;
    }

    public void reset () {
    }

    public void setLocale (Locale locale) {
        this.locale = locale;
    }

    public Locale getLocale () {
        return locale;
    }

    public void addCookie (Cookie cookie) {
    }

    public boolean containsHeader (String name) {
        return false;
    }

    public String encodeURL (String url) {
        return url;
    }

    public String encodeRedirectURL (String url) {
        return url;
    }

    @Deprecated
    public String encodeUrl (String url) {
        return url;
    }

    @Deprecated
    public String encodeRedirectUrl (String url) {
        return url;
    }

    public void sendError (int sc, String msg) throws IOException {
    }

    public void sendError (int sc) throws IOException {
    }

    public void sendRedirect (String location) throws IOException {
    }

    public void setDateHeader (String name, long date) {
    }

    public void addDateHeader (String name, long date) {
    }

    public void setHeader (String name, String value) {
    }

    public void addHeader (String name, String value) {
    }

    public void setIntHeader (String name, int value) {
    }

    public void addIntHeader (String name, int value) {
    }

    public void setStatus (int sc) {
    }

    @Deprecated
    public void setStatus (int sc, String sm) {
    }
}
