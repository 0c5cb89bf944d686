/*
 * Stands in for a servlet container's HTTP session. Each instance gets a random id when built and
 * registers itself in a static pool, from which findSessionById returns it until invalidate
 * removes it. Attributes live in a per-session map, and each add, replace or remove is announced
 * to the static listener list filled by addListener. Sessions never time out, and reads refresh
 * the last-access time.
 */
package org.telteria.seagragon;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionAttributeListener;
import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionContext;

import org.telteria.misc.AlgorithmUtil;

public class ImitationHttpSession implements HttpSession {
    private long creationTime, lastAccessedTime;
    private String id;
    private ServletContext context;
    private Map<String, Object> attributes = new HashMap<> ();
    /**
     * False until the first attribute read, write or removal, or context lookup; isNew reports its
     * negation.
     */
    private boolean visited = false;

    /**
     * Shared by all sessions in the JVM, so a listener registered once hears events from every
     * session.
     */
    private final static List<HttpSessionAttributeListener> listeners = new ArrayList<> ();
    /**
     * Maps session id to session; the constructor fills it and only invalidate empties it, so a
     * session that is never invalidated stays reachable here.
     */
    private final static Map<String, HttpSession>           pool      = new ConcurrentHashMap<> (0);
    private final static SecureRandom                       random    = new SecureRandom ();

    static HttpSession findSessionById (String id) {
        return pool.get (id);
    }

    public static void addListener (HttpSessionAttributeListener listener) {
        synchronized (listeners) {
            listeners.add (listener);
        }
    }

    ImitationHttpSession (ServletContext context) {
        this.creationTime = System.currentTimeMillis ();
        this.lastAccessedTime = System.currentTimeMillis ();
        this.context = context;

        try {
            // The id is AlgorithmUtil.md5 of a random long's decimal text; any exception from it
            // becomes an unchecked one, so the constructor declares no checked exceptions.
            this.id = AlgorithmUtil.md5 (String.valueOf (random.nextLong ()));
        } catch (Exception e) {
            throw new RuntimeException ("internal error!");
        }

        synchronized (pool) {
            pool.put (id, this);
        }
    }

    @Override
    public long getCreationTime () {
        return creationTime;
    }

    @Override
    public String getId () {
        return id;
    }

    @Override
    public long getLastAccessedTime () {
        return lastAccessedTime;
    }

    @Override
    public ServletContext getServletContext () {
        touch ();
        return context;
    }

    @Override
    public void setMaxInactiveInterval (int interval) {
        // empty code here
    }

    @Override
    public int getMaxInactiveInterval () {
        // A negative interval tells servlet code that the session never times out, which matches
        // setMaxInactiveInterval ignoring its argument.
        return -1;
    }

    @Override
    @Deprecated
    public HttpSessionContext getSessionContext () {
        return null;
    }

    @Override
    public Object getAttribute (String name) {
        touch ();
        return attributes.get (name);
    }

    @Override
    @Deprecated
    public Object getValue (String name) {
        return getAttribute (name);
    }

    @Override
    public Enumeration getAttributeNames () {
        touch ();
        return new ReadOnlyEnumeration (attributes.keySet ());
    }

    @Override
    @Deprecated
    public String[] getValueNames () {
        touch ();
        return attributes.keySet ().toArray (new String[attributes.size ()]);
    }

    @Override
    public void setAttribute (String name, Object value) {
        // Writes mark the session visited but leave lastAccessedTime unchanged.
        visited = true;
        Object old = attributes.get (name);
        // A name with no current value fires attributeAdded, and a different value fires
        // attributeReplaced; a value equal to the old one is neither stored nor announced, e.g.
        // setting "a" to 5 twice fires one event.
        if (old == null) {
            attributes.put (name, value);
            for (HttpSessionAttributeListener listener : listeners) {
                listener.attributeAdded (new HttpSessionBindingEvent (this, name, value));
            }
        } else if (!old.equals (value)) {
            attributes.put (name, value);
            for (HttpSessionAttributeListener listener : listeners) {
                listener.attributeReplaced (new HttpSessionBindingEvent (this, name, value));
            }
        }
    }

    @Override
    @Deprecated
    public void putValue (String name, Object value) {
        setAttribute (name, value);
    }

    @Override
    public void removeAttribute (String name) {
        touch ();
        // Listeners are told even when the name was absent, with a null value in the event.
        Object old = attributes.remove (name);

        for (HttpSessionAttributeListener listener : listeners) {
            listener.attributeRemoved (new HttpSessionBindingEvent (this, name, old));
        }
    }

    @Override
    @Deprecated
    public void removeValue (String name) {
        removeAttribute (name);
    }

    @Override
    public void invalidate () {
        touch ();
        // Clears attributes without firing attributeRemoved, then drops the id so findSessionById
        // returns null for it.
        attributes.clear ();
        pool.remove (id);
    }

    @Override
    public boolean isNew () {
        return !visited;
    }

    private void touch () {
        visited = true;
        this.lastAccessedTime = System.currentTimeMillis ();
    }
}
