/*
 * Runs one URL through the context's request dispatcher with imitation request, response and
 * output-stream objects, so the page output goes to the given stream. It can run on its own thread
 * or be called directly; either way it ensures a session and records its id, which getSessionId
 * returns afterwards.
 */
package org.telteria.seagragon;

import java.io.OutputStream;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpSession;

class WebPageWorker extends Thread {
    private String         url;
    private OutputStream   out;
    private ServletContext context;
    private String         sessionId;

    WebPageWorker (ServletContext context, OutputStream out, String url, String sessionId) {
        this.url = url;
        this.out = out;
        this.context = context;
        this.sessionId = sessionId;
    }

    public String getSessionId () {
        return sessionId;
    }

    public void setSessionId (String sessionId) {
        this.sessionId = sessionId;
    }

    public void run () {
        RequestDispatcher dispatcher = context.getRequestDispatcher (url);
        if (dispatcher == null) {
            // An unknown URL is only logged, and the session id stays as it was given.
            context.log ("Serivce not avialbe: " + url);
        } else {
            try {
                ImitationServletOutputStream    os        = new ImitationServletOutputStream (out);
                ImitationHttpRequest            request   = new ImitationHttpRequest (context, url, sessionId);
                ImitationHttpResponse           response  = new ImitationHttpResponse (os);

                // The session is obtained before include, so its id is recorded even if the page
                // then fails; failures are logged, not thrown.
                HttpSession session = request.getSession (true);
                sessionId = session.getId ();
                dispatcher.include (request, response);
                response.flushBuffer ();
            } catch (Exception ex) {
                context.log (ex.getMessage (), ex);
            }
        }
    }
}
