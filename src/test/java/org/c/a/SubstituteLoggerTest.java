/*
 * Drives the substitute logger through its two modes. With a queue, it turns each call into a
 * SubstituteLoggingEvent until a delegate is set, and from then on calls the delegate directly.
 * Built silent, it drops every call, and the NOP logger reports trace as off.
 */
package org.c.a;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.Test;
import org.slf4j.event.Level;

/** The substitute logger queues events until a delegate is set, then forwards; the no-op logger drops all. */
public class SubstituteLoggerTest {

	@Test
	public void queuesUntilDelegateThenForwards() {
		Queue<SubstituteLoggingEvent> events = new LinkedBlockingQueue<>();
		// The third argument false makes the logger queue events; the second test passes true, and
		// nothing is queued.
		org.c.b.SubstituteLogger logger = new org.c.b.SubstituteLogger("pen", events, false);
		logger.trace("first {}", 1);
		logger.error("broken", new IllegalStateException());
		// With no delegate set, trace counts as enabled.
		assertTrue(logger.isTraceEnabled());
		assertEquals(2, events.size());
		SubstituteLoggingEvent first = events.poll();
		assertEquals(Level.TRACE, first.level);
		assertEquals("first {}", first.message);
		assertEquals("pen", first.loggerName);
		// The queued event points back at the substitute itself, not at any later delegate.
		assertSame(logger, first.logger);
		assertEquals(Thread.currentThread().getName(), first.threadName);
		assertEquals(Level.ERROR, events.poll().level);

		List<String> seen = new ArrayList<>();
		// Records each call it gets. Trace with one argument joins format and argument, which
		// gives x=2 below.
		org.c.b.MarkerIgnoringBase delegate = new org.c.b.MarkerIgnoringBase() {
			public String getName() { return "delegate"; }
			public boolean isTraceEnabled() { return false; }
			public void trace(String msg) { seen.add(msg); }
			public void trace(String format, Object arg) { seen.add(format + arg); }
			public void trace(String format, Object arg1, Object arg2) { seen.add(format); }
			public void trace(String msg, Throwable t) { seen.add(msg); }
			public void error(String msg) { seen.add("error " + msg); }
			public void error(String format, Object arg1, Object arg2) { seen.add(format); }
			public void error(String msg, Throwable t) { seen.add(msg); }
		};
		// From here on, calls bypass the queue, and isTraceEnabled follows the delegate's false.
		logger.setDelegate(delegate);
		logger.trace("x=", 2);
		logger.error("gone");
		assertEquals(List.of("x=2", "error gone"), seen);
		assertTrue(events.isEmpty());
		assertFalse(logger.isTraceEnabled());
		assertFalse(logger.isDelegateNull());
		// the delegate has no log(LoggingEvent): handing an event over does nothing
		assertFalse(logger.isDelegateEventAware());
	}

	@Test
	public void silentLoggerAndNopDropEverything() {
		Queue<SubstituteLoggingEvent> events = new LinkedBlockingQueue<>();
		org.c.b.SubstituteLogger silent = new org.c.b.SubstituteLogger("quiet", events, true);
		silent.trace("dropped");
		silent.error("dropped too");
		assertTrue(events.isEmpty());
		assertFalse(silent.isTraceEnabled());
		assertFalse(org.c.b.NOPLogger.NOP_LOGGER.isTraceEnabled());
		assertEquals("NOP", org.c.b.NOPLogger.NOP_LOGGER.getName());
		// Taking the NOP logger as its delegate is what makes isDelegateNOP report true.
		silent.setDelegate(org.c.b.NOPLogger.NOP_LOGGER);
		assertTrue(silent.isDelegateNOP());
	}
}
