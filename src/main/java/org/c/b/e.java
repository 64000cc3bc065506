package org.c.b;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Queue;

/**
 * A logger which forwards calls to its delegate once one is set; until then
 * calls are recorded into the event queue, or dropped when g is set.
 *
 */
public class e implements org.c.b_2 {
	// may be set after construction
	private volatile org.c.b_2 b;

	private Boolean c;
	private Method d;

	private org.c.a.a_2 e;

	private final String a;
	private Queue<org.c.a.d_2> f;
	private final boolean g;

	public e(String name, Queue<org.c.a.d_2> events, boolean silentIfUnbound) {
		this.a = name;
		this.f = events;
		this.g = silentIfUnbound;
	}

	/**
	 * Created only on first need. It writes into the same queue f given to the constructor.
	 */
	private org.c.b_2 g() {
		if (e == null) {
			e = new org.c.a.a_2(this, f);
		}
		return e;
	}

	@Override
	public String a() {
		return a;
	}

	@Override
	public void a(String msg) {
		c().a(msg);
	}

	@Override
	public void a(String format, Object arg) {
		c().a(format, arg);
	}

	@Override
	public void a(String format, Object arg1, Object arg2) {
		c().a(format, arg1, arg2);
	}

	@Override
	public void a(String msg, Throwable t) {
		c().a(msg, t);
	}

	/**
	 * Calls the delegate's "log" method only when d() found one. Invocation failures are ignored,
	 * so handing over an event never throws here.
	 */
	public void a(org.c.a.c_2 event) {
		if (d()) {
			try {
				d.invoke(b, event);
			} catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException ex) {
			}
		}
	}

	public void a(org.c.b_2 delegate) {
		this.b = delegate;
	}

	@Override
	public void b(String msg) {
		c().b(msg);
	}

	@Override
	public void b(String format, Object arg1, Object arg2) {
		c().b(format, arg1, arg2);
	}

	@Override
	public void b(String msg, Throwable t) {
		c().b(msg, t);
	}

	@Override
	public boolean b() {
		return c().b();
	}

	/**
	 * The order matters. A set delegate always wins. Otherwise silent mode drops calls into the
	 * no-op logger. Otherwise calls are queued.
	 */
	org.c.b_2 c() {
		if (b != null) {
			return b;
		}
		if (g) {
			return b_2.a;
		}
		return g();
	}

	/**
	 * The lookup reads b, so a delegate must be set first. The result is cached in c and never
	 * rechecked, even if a different delegate is set later.
	 */
	public boolean d() {
		if (c != null) {
			return c;
		}
		try {
			d = b.getClass().getMethod("log", org.c.a.c_2.class);
			c = true;
		} catch (NoSuchMethodException ex) {
			c = false;
		}
		return c;
	}

	public boolean e() {
		return b == null;
	}

	/**
	 * Equality and hashCode depend only on the name a.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (o == null || getClass() != o.getClass())
			return false;
		e other = (e) o;
		if (!a.equals(other.a))
			return false;

		return true;
	}

	public boolean f() {
		return b instanceof b_2;
	}

	@Override
	public int hashCode() {
		return a.hashCode();
	}

}
