/*
 * Dispatches a request to the servlet that the file-system context resolves for a fixed URL,
 * creating the servlet on first use, and reports an unresolved URL as a ServletException with the
 * message "404".
 */
package org.telteria.seagragon.filesystem;

import java.io.IOException;

import javax.servlet.RequestDispatcher;
import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

public class FSRequestDispatcher implements RequestDispatcher {
    private FSServletContext context;
    private String url;

    public FSRequestDispatcher (FSServletContext context, String url) {
        this.context = context;
        this.url     = url;
    }

    public void forward (ServletRequest request, ServletResponse response) throws ServletException, IOException {
        Servlet servlet = context.findServlet (url);
        if (servlet != null) {
            servlet.service (request, response);
        } else {
            throw new ServletException ("404");
        }
    }

    public void include (ServletRequest request, ServletResponse response) throws ServletException, IOException {
        // include behaves exactly like forward here: the resolved servlet is serviced with the
        // same request and response.
        forward (request, response);
    }
}
