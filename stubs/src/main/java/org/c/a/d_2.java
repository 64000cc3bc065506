package org.c.a;

/**
 * Stand-in for the event the event-recording logger queues (not in the tree): the setters it calls,
 * each keeping its value.
 */
public class d_2 implements c_2 {

	long timeStamp;
	b_2 level;
	org.c.b.e logger;
	String loggerName;
	org.c.d_2 marker;
	String message;
	Object[] argumentArray;
	Throwable throwable;
	String threadName;

	public void a(long timeStamp) {
		this.timeStamp = timeStamp;
	}

	public void a(b_2 level) {
		this.level = level;
	}

	public void a(org.c.b.e logger) {
		this.logger = logger;
	}

	public void a(String loggerName) {
		this.loggerName = loggerName;
	}

	public void a(org.c.d_2 marker) {
		this.marker = marker;
	}

	public void b(String message) {
		this.message = message;
	}

	public void a(Object[] argumentArray) {
		this.argumentArray = argumentArray;
	}

	public void a(Throwable throwable) {
		this.throwable = throwable;
	}

	public void c(String threadName) {
		this.threadName = threadName;
	}
}
