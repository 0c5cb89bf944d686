/*
 * Picks the callback for each method of a generated servlet: index 0, the interceptor, for
 * getServletConfig and getServletContext, and index 1, the pass-through, for all others.
 */
package org.telteria.seagragon.filesystem;

import java.lang.reflect.Method;

import net.sf.cglib.proxy.CallbackFilter;

class HttpServletCallbackFilter implements CallbackFilter {
    @Override
    public int accept (Method method) {
        String name = method.getName ();
        if (HttpServletCallback.METHOD_GET_CONFIG.equals (name)
            || HttpServletCallback.METHOD_GET_CONTEXT.equals (name)) {
            return 0;
        } else {
            return 1;
        }
    }
}
