/*
 * Imitates a servlet container for a web application laid out on disk. The constructor builds a
 * class loader over WEB-INF and reads WEB-INF/web.xml into maps of context parameters, servlet
 * classes, configs and URL mappings; it then registers listeners and starts load-on-startup
 * servlets. Requests go through getRequestDispatcher, whose dispatchers call findServlet, which
 * maps a URL to a servlet name and creates the servlet on first use. Each servlet is a generated
 * subclass whose getServletConfig and getServletContext answer with this context's objects.
 */
package org.telteria.seagragon.filesystem;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.RequestDispatcher;
import javax.servlet.Servlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpSessionAttributeListener;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import net.sf.cglib.proxy.Callback;
import net.sf.cglib.proxy.CallbackFilter;
import net.sf.cglib.proxy.Enhancer;
import net.sf.cglib.proxy.NoOp;

import org.telteria.misc.MimeTypeManager;
import org.telteria.seagragon.ImitationHttpSession;
import org.telteria.seagragon.ReadOnlyEnumeration;
import org.telteria.seagragon.SeaGragonClassLoader;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * ServletContext impl file system.
 */
@SuppressWarnings ("deprecation")
public class FSServletContext implements ServletContext {
    private String                  contextName;
    private File                    basedir;
    private Map<String, Object>     attributes      = new ConcurrentHashMap<> ();
    private Map<String, String>     initParameters  = new ConcurrentHashMap<> ();
    // Servlet name to its created, initialized instance; only initServlet fills it.
    private Map<String, Servlet>    servlets        = new ConcurrentHashMap<> ();
    // Servlet name to class name, taken from servlet-class entries.
    private Map<String, String>     servletClasses  = new ConcurrentHashMap<> ();
    // URL pattern to servlet name, taken from servlet-mapping entries; a pattern may contain *
    // wildcards.
    private Map<String, String>     servletMap      = new ConcurrentHashMap<> ();
    // Servlet name to its config; parseServletNode gives every servlet that has a class a config.
    private Map<String, ServletConfig>      configs = new ConcurrentHashMap<> ();

    /** request url to dispatcher */
    private Map<String, RequestDispatcher>  dispatchers = new ConcurrentHashMap<> ();
    // load-on-startup order to servlet name; orders are doubles so that equal values can be nudged
    // apart.
    private Map<Double, String>     autoStartupServlets = new ConcurrentHashMap<> ();
    private DocumentBuilderFactory  dbf;
    private DocumentBuilder         builder;
    private SeaGragonClassLoader    loader;
    // Shared by every generated servlet class to route its methods to their callbacks.
    private CallbackFilter          filter;
    // Flushes on each println, so every logged line reaches the stream at once.
    private PrintWriter             logger;

    public FSServletContext (String contextName, File basedir) throws IOException, SAXException, ParserConfigurationException {
        this (contextName, basedir, System.out);
    }

    public FSServletContext (String contextName, File basedir, OutputStream out) throws IOException, SAXException, ParserConfigurationException {
        this.dbf = DocumentBuilderFactory.newInstance ();
        // no external entities or DTDs while reading web.xml
        dbf.setFeature ("http://xml.org/sax/features/external-general-entities", false);
        dbf.setFeature ("http://xml.org/sax/features/external-parameter-entities", false);
        dbf.setFeature ("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        dbf.setExpandEntityReferences (false);
        this.builder = dbf.newDocumentBuilder ();
        this.filter  = new HttpServletCallbackFilter ();
        this.logger  = new PrintWriter (out, true);

        this.basedir = basedir;
        this.contextName = contextName;
        // The loader must exist before web.xml is read, because listeners and load-on-startup
        // servlets are loaded through it.
        loader = new SeaGragonClassLoader (basedir);

        // Per-context scratch directory under the user's home, created if missing and published as
        // the standard temp-dir attribute.
        File file = new File (System.getProperty ("user.home"), ".seagragon/" + contextName);
        if (!file.exists ()) {
            file.mkdirs ();
        }
        setAttribute ("javax.servlet.context.tempdir", file);
        // Publishes the web application's class path as a context attribute.
        setAttribute ("org.apache.catalina.jsp_classpath", loader.getClassPath ());
        // Runs last, so listeners created while reading receive a context whose attributes are
        // already set.
        readWebConfig ();
    }

    public ServletContext getContext (String uriPath) {
        return this;
    }

    public int getMajorVersion () {
        return 0;
    }

    public int getMinorVersion () {
        return 1;
    }

    public String getMimeType (String fileName) {
        return MimeTypeManager.getType (fileName);
    }

    public Set getResourcePaths (String path) {
        return null;
    }

    // Resolves the path against the base directory without checking that the file exists.
    public URL getResource (String path) throws MalformedURLException {
        File file = new File (basedir, path);

        return file.toURL ();
    }

    // A missing or unreadable file gives null instead of an exception.
    public InputStream getResourceAsStream (String path) {
        File file = new File (basedir, path);

        try {
            return file.toURL ().openStream ();
        } catch (IOException e) {
            return null;
        }
    }

    public RequestDispatcher getRequestDispatcher (String url) {
        // Dispatchers are cached by the exact URL string, query included, so each distinct URL
        // keeps one dispatcher.
        RequestDispatcher   dispatcher = dispatchers.get (url);
        if (dispatcher != null) {
            return dispatcher;
        } else {
            FSRequestDispatcher fsrd = new FSRequestDispatcher (this, url);
            dispatchers.put (url, fsrd);
            return fsrd;
        }
    }

    @Override
    public RequestDispatcher getNamedDispatcher (String name) {
        // The servlet name is passed as the URL; findServlet checks servlet names before mappings,
        // so the dispatcher reaches that servlet.
        return servletClasses.containsKey (name) ? getRequestDispatcher (name) : null;
    }

    @Override
    @Deprecated
    public Servlet getServlet (String name) throws ServletException {
        return null;
    }

    public Servlet findServlet (String url) throws ServletException {
        // The query string is dropped before lookup, e.g. /app/list?page=2 is resolved as
        // /app/list.
        int pos = url.indexOf ('?');
        if (pos > -1) {
            url = url.substring (0, pos);
        }

        // servlets is keyed by servlet name, so this hit covers a URL that is itself the name of a
        // servlet already created.
        Servlet servlet = servlets.get (url);
        if (servlet != null) {
            return servlet;
        }

        try {
            if (servletClasses.containsKey (url)) {
                initServlet (url);
                return servlets.get (url);
            }

            // Otherwise the URL goes through the mappings; an unmapped URL yields null, which the
            // dispatcher reports as 404.
            String name = getServletMapping (url);
            if (name == null) {
                return null;
            } else {
                servlet = servlets.get (name);
                if (servlet == null) {
                    initServlet (name);
                    servlet = servlets.get (name);
                }
                return servlet;
            }
        } catch (Throwable th) {
            // Any failure in loading, generating or initializing the servlet reaches callers as a
            // ServletException.
            throw new ServletException (th);
        }
    }

    @Deprecated
    public Enumeration getServlets () {
        return null;
    }

    @Deprecated
    public Enumeration getServletNames () {
        return null;
    }

    public void log (String message) {
        logger.println (message);
    }

    @Deprecated
    public void log (Exception e, String message) {
        log (message, e);
    }

    // The stack trace goes to the same writer right after the message.
    public void log (String message, Throwable throwable) {
        logger.println (message);
        throwable.printStackTrace (logger);
    }

    // Builds an absolute path under the base directory whether or not the file exists.
    public String getRealPath (String path) {
        File file = new File (basedir, path);

        return file.getAbsolutePath ();
    }

    public String getServerInfo () {
        return basedir.getAbsolutePath ();
    }

    public String getInitParameter (String name) {
        return initParameters.get (name);
    }

    public Enumeration getInitParameterNames () {
        return new ReadOnlyEnumeration (initParameters.keySet ());
    }

    public Object getAttribute (String name) {
        return attributes.get (name);
    }

    public Enumeration getAttributeNames () {
        return new ReadOnlyEnumeration (attributes.keySet ());
    }

    // A null value removes the name, since ConcurrentHashMap rejects null values.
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

    public String getServletContextName () {
        return contextName;
    }

    // Sections are read in a fixed order of context parameters, servlets, mappings, listeners and
    // then load-on-startup servlets, so listeners see the parameters and startup servlets have
    // their class and config ready.
    private void readWebConfig () throws IOException, SAXException {
        File file = new File (basedir, "WEB-INF/web.xml");
        Document doc = builder.parse (file.toURL ().openStream ());

        NodeList list = doc.getDocumentElement ().getElementsByTagName ("context-param");
        for (int i=0, loop=list.getLength (); i<loop; i++) {
            Node node = list.item (i);
            if (node.getNodeType () == Node.ELEMENT_NODE) {
                parseGenericNode (node, initParameters, "param-name", "param-value");
            }
        }

        // getElementsByTagName searches the whole document, so servlet elements are found at any
        // depth.
        list = doc.getElementsByTagName ("servlet");
        for (int i=0, loop=list.getLength (); i<loop; i++) {
            Node node = list.item (i);
            if (node.getNodeType () == Node.ELEMENT_NODE) {
                parseServletNode (node);
            }
        }

        list = doc.getElementsByTagName ("servlet-mapping");
        for (int i=0, loop=list.getLength (); i<loop; i++) {
            Node node = list.item (i);
            if (node.getNodeType () == Node.ELEMENT_NODE) {
                parseGenericNode (node, servletMap, "url-pattern", "servlet-name");
            }
        }

        // Listener classes come from the application's loader. Attribute listeners join the static
        // session listener list, and context listeners are told at once that the context is
        // initialized. A class implementing both is used only as an attribute listener; other
        // classes are skipped, and a failure only prints its stack trace.
        list = doc.getElementsByTagName ("listener");
        for (int i=0, loop=list.getLength (); i<loop; i++) {
            Element element = (Element) list.item (i);
            NodeList listeners = element.getElementsByTagName ("listener-class");
            for (int j = 0; j < listeners.getLength (); j++) {
                Node listenerNode = listeners.item (j);
                String className = listenerNode.getTextContent ();
                try {
                    Class type = loader.loadClass (className);
                    if (HttpSessionAttributeListener.class.isAssignableFrom (type)) {
                        HttpSessionAttributeListener hsal = (HttpSessionAttributeListener) type.newInstance ();
                        ImitationHttpSession.addListener (hsal);
                    } else if (ServletContextListener.class.isAssignableFrom (type)) {
                        ServletContextListener scl = (ServletContextListener) type.newInstance ();
                        scl.contextInitialized (new ServletContextEvent (this));
                    }
                } catch (Exception ex) {
                    ex.printStackTrace ();
                }
            }
        }

        // Orders are sorted ascending, e.g. startup values 2, 1, 1 are stored as 2.0, 1.0 and 1.1
        // and started as 1.0, 1.1, 2.0; a servlet that fails is logged and the rest still start.
        double[] orders = new double[autoStartupServlets.size ()];
        int index = 0;
        for (Double order : autoStartupServlets.keySet ()) {
            orders[index ++] = order;
        }
        Arrays.sort (orders);

        for (double order : orders) {
            try {
                initServlet (autoStartupServlets.get (order));
            } catch (Throwable th) {
                log ("load-on-startup failed: " + autoStartupServlets.get (order), th);
            }
        }
    }

    private void parseServletNode (Node node) {
        NodeList children = node.getChildNodes ();
        String name = null, value = null;

        for (int j=0; j<children.getLength (); j++) {
            Node child = children.item (j);
            if (child.getNodeType () == Node.ELEMENT_NODE) {
                String nodeName = child.getNodeName ();

                if ("servlet-name".equals (nodeName)) {
                    name = child.getTextContent ();
                } else if ("servlet-class".equals (nodeName)) {
                    value = child.getTextContent ();
                } else if ("init-param".equals (nodeName)) {
                    // init-param attaches to the servlet-name read so far in this element, reusing
                    // that servlet's config if one exists.
                    FSServletConfig config = (FSServletConfig) configs.get (name);
                    if (config == null) {
                        config = new FSServletConfig (this, name);
                    }
                    parseGenericNode (child, config.getInitParameters (), "param-name", "param-value");
                    configs.put (name, config);
                } else if ("load-on-startup".equals (nodeName)) {
                    String index = child.getTextContent ();
                    if (!isEmpty (index)) {
                        try {
                            double order = Double.parseDouble (index);
                            // Equal orders are made unique by adding 0.1 until the key is free, so
                            // duplicates start in the order they appear; a non-numeric value
                            // leaves the servlet out of startup.
                            while (autoStartupServlets.containsKey (order)) {
                                order += 0.1;
                            }
                            autoStartupServlets.put (order, name);
                        } catch (Exception ex) {
                        }
                    }
                }
            }
        }

        // Only a servlet with both a name and a class is registered, and it always gets a config,
        // keeping any built from its init-params.
        if (name != null && value != null) {
            servletClasses.put (name, value);
            configs.putIfAbsent (name, new FSServletConfig (this, name));
        }
    }

    private String parseGenericNode (Node node, Map<String, String> map, String nameField, String valueField) {
        NodeList children = node.getChildNodes ();
        String name = null, value = null;

        for (int j=0; j<children.getLength (); j++) {
            Node child = children.item (j);
            if (child.getNodeType () == Node.ELEMENT_NODE) {
                String nodeName = child.getNodeName ();

                if (nameField.equals (nodeName)) {
                    name = child.getTextContent ();
                } else if (valueField.equals (nodeName)) {
                    value = child.getTextContent ();
                }
            }
        }

        if (name != null && value != null) {
            map.put (name, value);
        }

        return name;
    }

    // Synchronized and rechecked, so concurrent first requests create only one instance.
    private synchronized void initServlet (String name) throws Throwable {
        if (servlets.containsKey (name)) {
            return;
        }
        String className = servletClasses.get (name);

        Class  type     = loader.loadClass (className);

        // The generated subclass uses callback 0, the interceptor, for getServletConfig and
        // getServletContext, and callback 1, which passes through, for everything else, as the
        // shared filter chooses.
        Enhancer enhancer = new Enhancer ();
        Callback[] callbacks = new Callback[] {
            new HttpServletCallback (this, configs.get (name)),
            NoOp.INSTANCE
        };

        enhancer.setSuperclass (type);
        enhancer.setCallbacks (callbacks);
        enhancer.setCallbackFilter (filter);

        // The class must extend HttpServlet; otherwise the cast fails and findServlet reports it
        // as a ServletException.
        HttpServlet servlet = (HttpServlet) enhancer.create ();
        servlet.init (configs.get (name));

        // Stored only after init returns, so a failed init leaves no entry and the next request
        // tries again.
        servlets.put (name, servlet);
    }

    private String getServletMapping (String path) {
        if (servletMap.containsKey (path)) {
            return servletMap.get (path);
        }
        for (String mapping : servletMap.keySet ()) {
            String regex = mapping.replace (".", "\\.");
            regex = regex.replace ("*", ".*");

            Pattern pattern = Pattern.compile (regex);
            Matcher matcher = pattern.matcher (path);

            if (matcher.matches ()) {
                return servletMap.get (mapping);
            }
        }
        return null;
    }

    private boolean isEmpty (String value) {
        return value == null || value.trim ().length () == 0;
    }
}
