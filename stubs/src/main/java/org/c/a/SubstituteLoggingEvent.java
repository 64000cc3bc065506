/*
 * Holds one queued logging event: each setter stores its argument in a package-private field, with
 * no getters.
 */
package org.c.a;

import org.slf4j.Marker;
import org.slf4j.event.Level;

/**
 * Stand-in for the event the event-recording logger queues (not in the tree): the setters it calls,
 * each keeping its value.
 */
public class SubstituteLoggingEvent {

	long timeStamp;
	Level level;
	org.c.b.SubstituteLogger logger;
	String loggerName;
	Marker marker;
	String message;
	Object[] argumentArray;
	Throwable throwable;
	String threadName;

	public void setTimeStamp(long timeStamp) {
		this.timeStamp = timeStamp;
	}

	public void setLevel(Level level) {
		this.level = level;
	}

	public void setLogger(org.c.b.SubstituteLogger logger) {
		this.logger = logger;
	}

	public void setLoggerName(String loggerName) {
		this.loggerName = loggerName;
	}

	public void setMarker(Marker marker) {
		this.marker = marker;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public void setArgumentArray(Object[] argumentArray) {
		this.argumentArray = argumentArray;
	}

	public void setThrowable(Throwable throwable) {
		this.throwable = throwable;
	}

	public void setThreadName(String threadName) {
		this.threadName = threadName;
	}
}
