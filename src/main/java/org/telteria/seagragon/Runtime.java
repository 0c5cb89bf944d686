/*
 * Gives callers one shared entry point, created for the first context passed in, that runs a page
 * URL against that context and writes its output to a stream, on a new thread or on the caller's
 * thread, and that creates or looks up sessions through a fresh request for "/".
 */
package org.telteria.seagragon;

import java.io.OutputStream;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpSession;

public class Runtime {
    private ServletContext context;
    private static Runtime runtime;

    private Runtime (ServletContext context) {
        this.context = context;
    }

    public static Runtime getRuntime (ServletContext context) {
        // Later calls return the first instance and ignore their context argument.
        if (runtime == null) {
            runtime = new Runtime (context);
        }

        return runtime;
    }

    public void executeWebPage (String url, OutputStream out) {
        WebPageWorker worker = new WebPageWorker (context, out, url, null);
        worker.start ();
    }

    public String executeWebPage (String url, OutputStream out, String sessionId) {
        WebPageWorker worker = new WebPageWorker (context, out, url, sessionId);
        // run is called directly, not start, so the page has finished and the worker holds its
        // session id before this returns.
        worker.run ();

        return worker.getSessionId ();
    }

    public HttpSession createHttpSession () {
        ImitationHttpRequest request = new ImitationHttpRequest (context, "/", null);

        return request.getSession (true);
    }

    public HttpSession getHttpSession () {
        ImitationHttpRequest request = new ImitationHttpRequest (context, "/", null);

        return request.getSession ();
    }
}
