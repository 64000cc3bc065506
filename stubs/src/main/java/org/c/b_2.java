package org.c;

/**
 * Stand-in for the logger interface that the in-tree org.c classes implement (not in the tree):
 * only the members they implement and call.
 */
public interface b_2 {

	String a();

	boolean b();

	void a(String msg);

	void a(String format, Object arg);

	void a(String format, Object arg1, Object arg2);

	void a(String msg, Throwable t);

	void b(String msg);

	void b(String format, Object arg1, Object arg2);

	void b(String msg, Throwable t);
}
