package org.c.b;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Queue;

import org.slf4j.event.LoggingEvent;

/**
 * A logger which forwards calls to its delegate once one is set; until then
 * calls are recorded into the event queue, or dropped when silentIfUnbound is set.
 *
 */
public class SubstituteLogger implements org.c.Logger {
	// may be set after construction
	private volatile org.c.Logger delegate;

	private Boolean delegateEventAware;
	private Method logMethodCache;

	private org.c.a.EventRecordingLogger eventRecordingLogger;

	private final String name;
	private Queue<org.c.a.SubstituteLoggingEvent> eventQueue;
	private final boolean silentIfUnbound;

	public SubstituteLogger(String name, Queue<org.c.a.SubstituteLoggingEvent> events, boolean silentIfUnbound) {
		this.name = name;
		this.eventQueue = events;
		this.silentIfUnbound = silentIfUnbound;
	}

	/**
	 * Created only on first need. It writes into the same queue eventQueue given to the constructor.
	 */
	private org.c.Logger getEventRecordingLogger() {
		if (eventRecordingLogger == null) {
			eventRecordingLogger = new org.c.a.EventRecordingLogger(this, eventQueue);
		}
		return eventRecordingLogger;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public void trace(String msg) {
		delegate().trace(msg);
	}

	@Override
	public void trace(String format, Object arg) {
		delegate().trace(format, arg);
	}

	@Override
	public void trace(String format, Object arg1, Object arg2) {
		delegate().trace(format, arg1, arg2);
	}

	@Override
	public void trace(String msg, Throwable t) {
		delegate().trace(msg, t);
	}

	/**
	 * Calls the delegate's "log" method only when isDelegateEventAware() found one. Invocation failures are ignored,
	 * so handing over an event never throws here.
	 */
	public void log(LoggingEvent event) {
		if (isDelegateEventAware()) {
			try {
				logMethodCache.invoke(delegate, event);
			} catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException ex) {
			}
		}
	}

	public void setDelegate(org.c.Logger delegate) {
		this.delegate = delegate;
	}

	@Override
	public void error(String msg) {
		delegate().error(msg);
	}

	@Override
	public void error(String format, Object arg1, Object arg2) {
		delegate().error(format, arg1, arg2);
	}

	@Override
	public void error(String msg, Throwable t) {
		delegate().error(msg, t);
	}

	@Override
	public boolean isTraceEnabled() {
		return delegate().isTraceEnabled();
	}

	/**
	 * The order matters. A set delegate always wins. Otherwise silent mode drops calls into the
	 * no-op logger. Otherwise calls are queued.
	 */
	org.c.Logger delegate() {
		if (delegate != null) {
			return delegate;
		}
		if (silentIfUnbound) {
			return NOPLogger.NOP_LOGGER;
		}
		return getEventRecordingLogger();
	}

	/**
	 * The lookup reads delegate, so a delegate must be set first. The result is cached in delegateEventAware and never
	 * rechecked, even if a different delegate is set later.
	 */
	public boolean isDelegateEventAware() {
		if (delegateEventAware != null) {
			return delegateEventAware;
		}
		try {
			logMethodCache = delegate.getClass().getMethod("log", LoggingEvent.class);
			delegateEventAware = true;
		} catch (NoSuchMethodException ex) {
			delegateEventAware = false;
		}
		return delegateEventAware;
	}

	public boolean isDelegateNull() {
		return delegate == null;
	}

	/**
	 * Equality and hashCode depend only on the name.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (o == null || getClass() != o.getClass())
			return false;
		SubstituteLogger other = (SubstituteLogger) o;
		if (!name.equals(other.name))
			return false;

		return true;
	}

	public boolean isDelegateNOP() {
		return delegate instanceof NOPLogger;
	}

	@Override
	public int hashCode() {
		return name.hashCode();
	}

}
