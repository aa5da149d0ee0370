/*
 * Wraps a listener in a dynamic proxy that implements the given interface and holds the listener
 * only through a weak reference, so registering the proxy does not keep the listener alive. Each
 * call on the proxy is forwarded to the listener while it exists. After the listener is collected,
 * calls return the result of onNullObserver instead.
 */
package uk.co.braleria.commander.gui.util;

import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.logging.Logger;

public class WeakListener implements InvocationHandler {
    public static final Logger log = Logger.getLogger(WeakListener.class.getName());

    private Object proxy;
    private final WeakReference wr;

    public WeakListener(Object observer, Class observableInterface) {
        this.wr = new WeakReference(observer);

        // Rejects an observer that does not implement the interface, because forwarded interface
        // methods could not be invoked on it.
        if (!observableInterface.isAssignableFrom(observer.getClass())) {
            throw new IllegalArgumentException("observer=" + observer + " must be an instance of observableInterface="
                    + observableInterface);
        }
        proxy = Proxy.newProxyInstance(observableInterface.getClassLoader(),
                    new Class[] { observableInterface }, this);
    }

    public Object getProxy() {
        return proxy;
    }

    /**
     * Every proxy method, including equals, hashCode and toString, comes through here. An
     * exception thrown by the listener is unwrapped from InvocationTargetException, so the caller
     * sees the original exception.
     */
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        Object observable = wr.get();
        if (observable == null) {
            log.finer("observable was null! not forwarding");
            return onNullObserver();
        } else {
            log.finest("forwarding to meth=" + method.getName());
            try {
                return method.invoke(observable, args);
            } catch (InvocationTargetException e) {
                throw e.getTargetException();
            }
        }
    }

    /**
     * Return value used for every call after the listener is gone; the default is null, and a
     * subclass can override it.
     */
    public Object onNullObserver() {
        return null;
    }
}
