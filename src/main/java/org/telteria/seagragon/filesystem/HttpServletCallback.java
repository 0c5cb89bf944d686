/*
 * Intercepts calls on generated servlet subclasses, answering getServletContext and
 * getServletConfig with the context and config it was built with and passing every other call to
 * the servlet's own method.
 */
package org.telteria.seagragon.filesystem;

import java.lang.reflect.Method;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;

import net.sf.cglib.proxy.MethodInterceptor;
import net.sf.cglib.proxy.MethodProxy;

class HttpServletCallback implements MethodInterceptor {
    private ServletContext context;
    private ServletConfig config;

    final static String METHOD_GET_CONTEXT = "getServletContext";
    final static String METHOD_GET_CONFIG = "getServletConfig";

    HttpServletCallback (ServletContext context, ServletConfig config) {
        this.context = context;
        this.config  = config;
    }

    public Object intercept (Object obj, Method method, Object[] args, MethodProxy methodProxy) throws Throwable {
        // The two answers are given only when the context is an FSServletContext; otherwise every
        // call goes to the superclass, so the servlet's own stored config is used.
        if (context instanceof FSServletContext) {
            String name = method.getName ();
            if (METHOD_GET_CONTEXT.equals (name)) {
                return context;
            } else if (METHOD_GET_CONFIG.equals (name)) {
                return config;
            } else {
                return methodProxy.invokeSuper (obj, args);
            }
        } else {
            return methodProxy.invokeSuper (obj, args);
        }
    }
}
