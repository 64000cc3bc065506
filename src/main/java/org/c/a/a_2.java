package org.c.a;

import java.util.Queue;

import org.c.b.e;

/**
 * Logger that stores each call as an event in the shared queue instead of writing it out. Each
 * event also records the owning delegate and its name.
 */
public class a_2 implements org.c.b_2 {

	e b;
	String a;

	Queue<d_2> c;

	public a_2(e owner, Queue<d_2> events) {
		this.b = owner;
		this.a = owner.a();
		this.c = events;
	}

	private void a(b_2 level, String message, Object[] args, Throwable throwable) {
		a(level, null, message, args, throwable);
	}

	/**
	 * Time and thread name are taken when the call is made, so queued events keep when and where
	 * they were logged.
	 */
	private void a(b_2 level, org.c.d_2 marker, String message, Object[] arguments, Throwable throwable) {
		d_2 event = new d_2();
		event.a(System.currentTimeMillis());
		event.a(level);
		event.a(b);
		event.a(a);
		event.a(marker);
		event.b(message);
		event.a(arguments);
		event.a(throwable);
		event.c(Thread.currentThread().getName());

		c.add(event);
	}

	@Override
	public String a() {
		return a;
	}

	@Override
	public void a(String msg) {
		a(b_2.TRACE, msg, null, null);
	}

	@Override
	public void a(String format, Object arg) {
		a(b_2.TRACE, format, new Object[] { arg }, null);
	}

	@Override
	public void a(String format, Object arg1, Object arg2) {
		a(b_2.TRACE, format, new Object[] { arg1, arg2 }, null);
	}

	@Override
	public void a(String msg, Throwable t) {
		a(b_2.TRACE, msg, null, t);
	}

	@Override
	public void b(String msg) {
		a(b_2.ERROR, msg, null, null);
	}

	@Override
	public void b(String format, Object arg1, Object arg2) {
		a(b_2.ERROR, format, new Object[] { arg1, arg2 }, null);
	}

	@Override
	public void b(String msg, Throwable t) {
		a(b_2.ERROR, msg, null, t);
	}

	@Override
	public boolean b() {
		// Always true, unlike the no-op logger, which answers false.
		return true;
	}
}
