/*
 * Records each trace or error call as a SubstituteLoggingEvent appended to the given queue,
 * stamped with the time, the caller's thread name, the level and the owning SubstituteLogger and
 * its name. SubstituteLogger builds one on first need, passing itself and its own eventQueue, so
 * all its recorded events go to that one queue.
 */
package org.c.a;

import java.util.Queue;

import org.c.b.SubstituteLogger;
import org.slf4j.Marker;
import org.slf4j.event.Level;

public class EventRecordingLogger implements org.c.Logger {

	SubstituteLogger logger;
	String name;

	Queue<SubstituteLoggingEvent> eventQueue;

	public EventRecordingLogger(SubstituteLogger owner, Queue<SubstituteLoggingEvent> events) {
		this.logger = owner;
		this.name = owner.getName();
		this.eventQueue = events;
	}

	/**
	 * Message-only overloads pass a null marker; no method here records one.
	 */
	private void recordEvent(Level level, String message, Object[] args, Throwable throwable) {
		recordEvent(level, null, message, args, throwable);
	}

	private void recordEvent(Level level, Marker marker, String message, Object[] arguments, Throwable throwable) {
		SubstituteLoggingEvent event = new SubstituteLoggingEvent();
		event.setTimeStamp(System.currentTimeMillis());
		event.setLevel(level);
		event.setLogger(logger);
		event.setLoggerName(name);
		event.setMarker(marker);
		event.setMessage(message);
		event.setArgumentArray(arguments);
		event.setThrowable(throwable);
		// The thread name is read at call time, so it names the logging thread, not whichever
		// thread later reads the queue.
		event.setThreadName(Thread.currentThread().getName());

		eventQueue.add(event);
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public void trace(String msg) {
		recordEvent(Level.TRACE, msg, null, null);
	}

	@Override
	public void trace(String format, Object arg) {
		// Format arguments are wrapped in a new array; plain messages record null arguments rather
		// than an empty array.
		recordEvent(Level.TRACE, format, new Object[] { arg }, null);
	}

	@Override
	public void trace(String format, Object arg1, Object arg2) {
		recordEvent(Level.TRACE, format, new Object[] { arg1, arg2 }, null);
	}

	@Override
	public void trace(String msg, Throwable t) {
		recordEvent(Level.TRACE, msg, null, t);
	}

	@Override
	public void error(String msg) {
		recordEvent(Level.ERROR, msg, null, null);
	}

	@Override
	public void error(String format, Object arg1, Object arg2) {
		recordEvent(Level.ERROR, format, new Object[] { arg1, arg2 }, null);
	}

	@Override
	public void error(String msg, Throwable t) {
		recordEvent(Level.ERROR, msg, null, t);
	}

	/**
	 * Always true, so a caller that checks before tracing still has its trace calls recorded.
	 */
	@Override
	public boolean isTraceEnabled() {
		return true;
	}
}
