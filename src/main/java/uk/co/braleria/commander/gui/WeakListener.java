package uk.co.braleria.commander.gui;

import java.lang.ref.WeakReference;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.logging.Logger;

/**
 *  will proxy on any listener interface to a weak reference using the
 *  java.lang.reflect.Proxy mechanism.
 *
 *	this class isn't specific to any listener interface. the observer is
 *  held only through a weak reference; calls made on the proxy, but for equals
 *  and hashCode which the proxy answers for itself, are forwarded to it while
 *  it is still reachable. once it has been gc-ed, calls return the value of
 *  onNullObserver(), or the default value of a primitive result for null.
 *
 *<pre>
 *	WeakListener wl = new WeakListener(observer, Observer.class);
 *	listeners.add((Observer)wl.getProxy());
 *</pre>
 *
 *  subclass this class to change what happens after the observer is gone.
 *
 */
public class WeakListener implements InvocationHandler{

	public static final Logger log = Logger.getLogger(WeakListener.class.getName());

	/** the (dynamic invocation) proxy for an observer. this should
	*   be cast to the (observable) interface type you are declaring listeners for. */
	private Object proxy;

	/**
	 * The proxy reaches the observer only through this reference, so registering the proxy never
	 * keeps the observer alive.
	 */
	private final WeakReference wr;

	/**
	 *	the passed-in observer will be held with a weak reference
	 *
	 *	@param	observer	the listener
	 *	@param	observableInterface	the interface the proxy implements; the
	 *	observer must be an instance of it
	 *	@throws	IllegalArgumentException	if the observer does not implement
	 *	observableInterface
	 */
	public WeakListener( Object observer, Class observableInterface) {
		this.wr = new WeakReference( observer);
		// Checked before the proxy is created, so a mismatched observer fails here rather than on
		// the first call.
		if( !observableInterface.isAssignableFrom( observer.getClass())) {
			throw new IllegalArgumentException(
				"observer=" + observer + " must be an instance of observableInterface=" +
				observableInterface);
		}
		this.proxy = Proxy.newProxyInstance(
			observableInterface.getClassLoader(), new Class[] {observableInterface}, this);
	}

	/** the proxy to add as the listener - it can be cast
	*   to the interface type given in the constructor. */
	public Object getProxy(){
		return proxy;
	}

	/** implementation of InvocationHandler to invoke on the listener
	*   provided that it is still active */
	public Object invoke( Object proxy, Method method, Object[] args)
			throws Throwable {
		// equals and hashCode are answered by the proxy's own identity. That way a listener list
		// can still find and remove the proxy after the observer is collected.
		if( method.getDeclaringClass() == Object.class && method.getName().equals("equals")) {
			return proxy == args[0];
		} else if( method.getDeclaringClass() == Object.class && method.getName().equals("hashCode")) {
			return System.identityHashCode( proxy);
		}
		Object observable = wr.get();

		/** reference to target has been gc-ed. no point still listening */
		if( observable == null) {
			log.finer("observable was null! not forwarding");
			Object result = onNullObserver();
			// A proxy cannot return null for a primitive result. A one-element array of that type
			// supplies the default instead, for example false for boolean or 0 for int.
			if( result == null && method.getReturnType().isPrimitive() && method.getReturnType() != void.class) {
				result = Array.get( Array.newInstance( method.getReturnType(), 1), 0);
			}
			return result;

		//forward this method call on to the real observer
		} else {
			log.finest("forwarding to meth=" + method.getName());
			// getMethod finds only public methods, looked up by name and parameter types on the
			// runtime class.
			Method meth = observable.getClass().getMethod(
				method.getName(), method.getParameterTypes());
			// Lets the public method be called even when the observer's class is not public, as
			// with an anonymous class.
			meth.setAccessible( true);

			try {
				return meth.invoke( observable, args);
			} catch( InvocationTargetException e) {
				// Rethrows the listener's own exception instead of the reflective wrapper.
				throw e.getTargetException();
			}
		}
	}

	/** action to take when the listener object is known to have been
	*   gc-ed and yet remains listening.
	*	NB the proxied object will not be available to you because it
	*   has been collected.
	*
	*	@return a return value for the proxied method. the default
	*   returns null.
	*/
	public Object onNullObserver(){
		// Called on every call that arrives after the observer is collected, so subclasses can
		// unregister the proxy here.
		return null;
	}

}
