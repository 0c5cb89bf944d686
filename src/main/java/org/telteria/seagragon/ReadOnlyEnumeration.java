package org.telteria.seagragon;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;

/**
 * Enumeration over a copy of a collection's elements: it cannot change the collection.
 */
public class ReadOnlyEnumeration<E> implements Enumeration<E> {
    private Iterator<E> iterator;

    public ReadOnlyEnumeration (Collection<E> elements) {
        // Copying first means later changes to the collection neither show up here nor throw
        // ConcurrentModificationException.
        this.iterator = new ArrayList<> (elements).iterator ();
    }

    public boolean hasMoreElements () {
        return iterator.hasNext ();
    }

    public E nextElement () {
        return iterator.next ();
    }
}
