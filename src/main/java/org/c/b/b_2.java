package org.c.b;

/**
 * Shared no-op logger. Every call is discarded, and the one instance is reached through a.
 */
public class b_2 extends a_2 {

	public final static b_2 a = new b_2();

	/**
	 * Protected, so outside code uses the shared instance a rather than making new ones.
	 */
	protected b_2() {
	}

	@Override
	public String a() {
		return "NOP";
	}

	@Override
	public final void a(String msg) {
	}

	@Override
	public final void a(String format, Object arg) {
	}

	@Override
	public final void a(String format, Object arg1, Object arg2) {
	}

	@Override
	public final void a(String msg, Throwable t) {
	}

	@Override
	public final void b(String msg) {
	}

	@Override
	public final void b(String format, Object arg1, Object arg2) {
	}

	@Override
	public final void b(String msg, Throwable t) {
	}

	@Override
	public final boolean b() {
		return false;
	}
}
