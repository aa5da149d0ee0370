/*
 * Wraps an iterator with a one-element buffer so callers can look ahead at an element or hand one
 * back. A buffered element is served before the underlying iterator advances.
 */
package ns;

import java.util.Iterator;

public class PushbackIterator<E> implements Iterator<E>
{
    public PushbackIterator( Iterator<E> iterator )
    {
        this.iterator = iterator;
    }

    public boolean hasNext()
    {
        return next != null || iterator.hasNext();
    }

    public E next()
    {
        if ( next != null )
        {
            E o = next;
            next = null;
            return o;
        }
        return iterator.next();
    }

    public void remove()
    {
        throw new UnsupportedOperationException();
    }

    public void push( E o )
    {
        // A second push overwrites the first, and pushing null empties the buffer.
        next = o;
    }

    public E peekNext()
    {
        if ( next != null ) return next;
        next = iterator.next();
        return next;
    }


    private Iterator<E> iterator;
    private E next;

}
