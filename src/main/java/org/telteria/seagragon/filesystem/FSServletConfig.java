/*
 * Holds one servlet's name, its context and its init parameters, read through the ServletConfig
 * methods.
 */
package org.telteria.seagragon.filesystem;

import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;

import org.telteria.seagragon.ReadOnlyEnumeration;

public class FSServletConfig implements ServletConfig {
    private ServletContext          context;
    private String                  servletName;
    private Map<String, String>     initParameters = new ConcurrentHashMap<> ();

    public FSServletConfig (ServletContext context, String servletName) {
        this.context     = context;
        this.servletName = servletName;
    }

    public String getServletName () {
        return servletName;
    }

    public ServletContext getServletContext () {
        return context;
    }

    public String getInitParameter (String name) {
        return initParameters.get (name);
    }

    public Enumeration getInitParameterNames () {
        return new ReadOnlyEnumeration (initParameters.keySet ());
    }

    /**
     * Returns the live map, not a copy, so FSServletContext fills it while parsing init-param
     * entries and later reads see those entries.
     */
    public Map<String, String> getInitParameters () {
        return initParameters;
    }
}
