package org.c;

/**
 * Stand-in for the logger interface that the in-tree org.c classes implement (not in the tree):
 * only the members they implement and call.
 */
public interface Logger {

	String getName();

	boolean isTraceEnabled();

	void trace(String msg);

	void trace(String format, Object arg);

	void trace(String format, Object arg1, Object arg2);

	void trace(String msg, Throwable t);

	void error(String msg);

	void error(String format, Object arg1, Object arg2);

	void error(String msg, Throwable t);
}
