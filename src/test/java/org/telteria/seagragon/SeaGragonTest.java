/*
 * Loads src/test/webapp once before all tests, then drives its servlets by URL and checks bodies,
 * session ids, log text, context services and session listener events. The nested servlets and
 * listeners record startup order, the temp directory seen when the context starts and attribute
 * events into static fields that the tests assert on. All tests share one context, runtime and
 * log, so log checks may also match lines written by other tests.
 */
package org.telteria.seagragon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionAttributeListener;
import javax.servlet.http.HttpSessionBindingEvent;

import org.junit.BeforeClass;
import org.junit.Test;
import org.telteria.seagragon.filesystem.FSServletContext;

/**
 * Runs the web application folder src/test/webapp, whose servlets and listeners are the classes below.
 */
public class SeaGragonTest {
    /**
     * Synchronized because servlets and listeners may be called from other threads, such as the
     * page run in the background.
     */
    static final List<String>   STARTED = Collections.synchronizedList (new ArrayList<> ());
    /**
     * Echo's visit counting in other tests adds events here too, so the session test clears it
     * before its own steps.
     */
    static final List<String>   EVENTS  = Collections.synchronizedList (new ArrayList<> ());
    static Object               tempdirAtStart;

    static ByteArrayOutputStream    log = new ByteArrayOutputStream ();
    static FSServletContext         context;
    static Runtime                  runtime;

    public static class ContextListener implements ServletContextListener {
        public void contextInitialized (ServletContextEvent event) {
            tempdirAtStart = event.getServletContext ().getAttribute ("javax.servlet.context.tempdir");
        }

        public void contextDestroyed (ServletContextEvent event) {
        }
    }

    public static class SessionListener implements HttpSessionAttributeListener {
        public void attributeAdded (HttpSessionBindingEvent event) {
            EVENTS.add ("added " + event.getName () + "=" + event.getValue ());
        }

        public void attributeRemoved (HttpSessionBindingEvent event) {
            EVENTS.add ("removed " + event.getName () + "=" + event.getValue ());
        }

        public void attributeReplaced (HttpSessionBindingEvent event) {
            EVENTS.add ("replaced " + event.getName () + "=" + event.getValue ());
        }
    }

    /** Declared with an init-param; writes through getWriter and counts visits in the session. */
    public static class EchoServlet extends HttpServlet {
        public void init () {
            // Records the name at init, so STARTED shows the order servlets were started.
            STARTED.add (getServletName ());
        }

        protected void doGet (HttpServletRequest request, HttpServletResponse response) throws IOException {
            HttpSession session = request.getSession ();
            Integer visits = (Integer) session.getAttribute ("visits");
            // Counts per session: 1 on a new session, 2 when a later call passes the same id.
            session.setAttribute ("visits", visits = visits == null ? 1 : visits + 1);
            // Set before getWriter so "ö" is written as UTF-8 and reads back from
            // out.toString("UTF-8").
            response.setContentType ("text/plain; charset=UTF-8");
            // Gives e.g. "echo:/echo [a, b c] ö 1"; Arrays.toString prints "null" when no tag was
            // given.
            response.getWriter ().print (getInitParameter ("prefix") + request.getServletPath () + " "
                + Arrays.toString (request.getParameterValues ("tag")) + " " + request.getParameter ("name") + " " + visits);
        }
    }

    /** Declared without init-param; writes through getOutputStream. */
    public static class PlainServlet extends HttpServlet {
        public void init () {
            STARTED.add (getServletName ());
        }

        protected void doGet (HttpServletRequest request, HttpServletResponse response) throws IOException {
            // GenericServlet.log prefixes the servlet name, giving the "plain: called" line the
            // tests look for.
            log ("called");
            response.getOutputStream ().print (getServletName () + "|" + getInitParameter ("prefix") + "|"
                + getServletContext ().getInitParameter ("greeting"));
        }
    }

    @BeforeClass
    public static void loadContext () throws Exception {
        context = new FSServletContext ("seagragon-test", new File ("src/test/webapp"), log);
        runtime = Runtime.getRuntime (context);
    }

    private static String run (String url) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream ();
        // A null id starts a fresh session each time, so echo pages reached this way report visit
        // 1.
        runtime.executeWebPage (url, out, null);
        return out.toString ("UTF-8");
    }

    @Test
    public void loadsTheFolderAndStartsServletsInLoadOnStartupOrder () {
        // Plain starts before echo, the order the test name ties to load-on-startup.
        assertEquals (Arrays.asList ("plain", "echo"), STARTED);
        assertEquals (new File (System.getProperty ("user.home"), ".seagragon/seagragon-test"), tempdirAtStart);
        assertEquals ("hello", context.getInitParameter ("greeting"));
        assertTrue (((String) context.getAttribute ("org.apache.catalina.jsp_classpath")).contains ("WEB-INF"));
    }

    @Test
    public void runsAPageWithItsQueryAndKeepsTheSessionById () throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream ();
        // tag appears twice and both values arrive in order; %20 and %C3%B6 decode to a space and
        // ö.
        String id = runtime.executeWebPage ("/echo?tag=a&tag=b%20c&name=%C3%B6", out, null);
        assertEquals ("echo:/echo [a, b c] ö 1", out.toString ("UTF-8"));

        out.reset ();
        // Passing the id back keeps the same session, so visits reaches 2; '+' decodes to a space
        // and the absent tag prints null.
        assertEquals (id, runtime.executeWebPage ("/echo?name=x+y", out, id));
        assertEquals ("echo:/echo null x y 2", out.toString ("UTF-8"));

        assertNotEquals (id, runtime.executeWebPage ("/echo", new ByteArrayOutputStream (), null));
    }

    @Test
    public void mapsUrlsByPatternAndServletNameAndLogs404ForTheRest () throws Exception {
        assertEquals ("echo:/app/deep/page null null 1", run ("/app/deep/page"));
        // A bare name without a slash, matched by servlet name, reaches plain.
        assertEquals ("plain|null|hello", run ("plain"));
        assertEquals ("plain|null|hello", run ("/app/plain"));
        // Unmapped URLs give an empty body and a 404 in the log.
        assertEquals ("", run ("/app"));
        assertEquals ("", run ("/x.dot"));
        assertTrue (log.toString ().contains ("404"));
    }

    @Test
    public void runsAPageInTheBackground () throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream ();
        // The two-argument form runs the page in the background, so the loop polls every 50 ms, up
        // to 100 times or 5 seconds, until bytes appear.
        runtime.executeWebPage ("/echo?name=bg", out);
        for (int i = 0; i < 100 && out.size () == 0; i++) {
            Thread.sleep (50);
        }
        assertEquals ("echo:/echo null bg 1", out.toString ("UTF-8"));
    }

    @Test
    public void sessionsForTheCallerTellTheListeners () {
        HttpSession session = runtime.createHttpSession ();
        assertTrue (session.getId ().matches ("[0-9a-f]{32}"));

        EVENTS.clear ();
        session.setAttribute ("color", "red");
        session.setAttribute ("color", "blue");
        assertEquals ("blue", session.getAttribute ("color"));
        session.removeAttribute ("color");
        // Each event carries the value shown: the replace reports the new value blue, and the
        // remove the last one.
        assertEquals (Arrays.asList ("added color=red", "replaced color=blue", "removed color=blue"), EVENTS);
    }

    @Test
    public void dispatchesInsideTheContext () throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream ();
        ImitationHttpResponse response = new ImitationHttpResponse (new ImitationServletOutputStream (out));
        ImitationHttpRequest request = new ImitationHttpRequest (context, "/y.do", null);
        request.setAttribute ("from", "test");
        request.setAttribute ("from", null);
        assertNull (request.getAttribute ("from"));
        // Forwarding /y.do reaches plain, so the body matches its output for other .do paths.
        context.getRequestDispatcher ("/y.do").forward (request, response);
        assertEquals ("plain|null|hello", out.toString ("UTF-8"));

        try {
            context.getRequestDispatcher ("/nothing").include (new ImitationHttpRequest (context, "/nothing", null), response);
            fail ();
        } catch (ServletException ex) {
            // An unmapped include fails with a ServletException whose message is "404".
            assertEquals ("404", ex.getMessage ());
        }
    }

    @Test
    public void servletWithoutInitParamSeesItsConfigAndContext () throws Exception {
        // /x.do reaches plain, which has no prefix init parameter but reads the context's
        // greeting.
        assertEquals ("plain|null|hello", run ("/x.do"));
        assertTrue (log.toString ().contains ("plain: called"));
    }

    @Test
    public void contextServices () throws Exception {
        assertEquals ("text/html", context.getMimeType ("index.html"));
        assertEquals ("image/png", context.getMimeType ("a.png"));
        // The first byte of web.xml is positive, so the resource was found and read.
        assertTrue (context.getResourceAsStream ("WEB-INF/web.xml").read () > 0);
        assertNull (context.getResourceAsStream ("missing.txt"));
        context.setAttribute ("color", "red");
        context.setAttribute ("color", null);
        assertNull (context.getAttribute ("color"));
        assertEquals (new File ("src/test/webapp/WEB-INF").getAbsolutePath (), context.getRealPath ("WEB-INF"));
        context.log ("a line");
        assertTrue (log.toString ().contains ("a line"));
    }
}
