package org.c.b;

/**
 * Shared no-op logger. Every call is discarded, and the one instance is reached through NOP_LOGGER.
 */
public class NOPLogger extends MarkerIgnoringBase {

	public final static NOPLogger NOP_LOGGER = new NOPLogger();

	/**
	 * Protected, so outside code uses the shared instance NOP_LOGGER rather than making new ones.
	 */
	protected NOPLogger() {
	}

	@Override
	public String getName() {
		return "NOP";
	}

	@Override
	public final void trace(String msg) {
	}

	@Override
	public final void trace(String format, Object arg) {
	}

	@Override
	public final void trace(String format, Object arg1, Object arg2) {
	}

	@Override
	public final void trace(String msg, Throwable t) {
	}

	@Override
	public final void error(String msg) {
	}

	@Override
	public final void error(String format, Object arg1, Object arg2) {
	}

	@Override
	public final void error(String msg, Throwable t) {
	}

	@Override
	public final boolean isTraceEnabled() {
		return false;
	}
}
