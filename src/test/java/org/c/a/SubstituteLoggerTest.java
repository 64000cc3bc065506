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

/** Job 19: the substitute logger queues events until a delegate is set, then forwards; the no-op logger drops all. */
public class SubstituteLoggerTest {

	@Test
	public void queuesUntilDelegateThenForwards() {
		Queue<d_2> events = new LinkedBlockingQueue<>();
		org.c.b.e logger = new org.c.b.e("pen", events, false);
		logger.a("first {}", 1);
		logger.b("broken", new IllegalStateException());
		assertTrue(logger.b());
		assertEquals(2, events.size());
		d_2 first = events.poll();
		assertEquals(b_2.TRACE, first.level);
		assertEquals("first {}", first.message);
		assertEquals("pen", first.loggerName);
		assertSame(logger, first.logger);
		assertEquals(Thread.currentThread().getName(), first.threadName);
		assertEquals(b_2.ERROR, events.poll().level);

		List<String> seen = new ArrayList<>();
		org.c.b.a_2 delegate = new org.c.b.a_2() {
			public String a() { return "delegate"; }
			public boolean b() { return false; }
			public void a(String msg) { seen.add(msg); }
			public void a(String format, Object arg) { seen.add(format + arg); }
			public void a(String format, Object arg1, Object arg2) { seen.add(format); }
			public void a(String msg, Throwable t) { seen.add(msg); }
			public void b(String msg) { seen.add("error " + msg); }
			public void b(String format, Object arg1, Object arg2) { seen.add(format); }
			public void b(String msg, Throwable t) { seen.add(msg); }
		};
		logger.a(delegate);
		logger.a("x=", 2);
		logger.b("gone");
		assertEquals(List.of("x=2", "error gone"), seen);
		assertTrue(events.isEmpty());
		assertFalse(logger.b());
		assertFalse(logger.e());
		// the delegate has no log(LoggingEvent): handing an event over does nothing
		assertFalse(logger.d());
	}

	@Test
	public void silentLoggerAndNopDropEverything() {
		Queue<d_2> events = new LinkedBlockingQueue<>();
		org.c.b.e silent = new org.c.b.e("quiet", events, true);
		silent.a("dropped");
		silent.b("dropped too");
		assertTrue(events.isEmpty());
		assertFalse(silent.b());
		assertFalse(org.c.b.b_2.a.b());
		assertEquals("NOP", org.c.b.b_2.a.a());
		silent.a(org.c.b.b_2.a);
		assertTrue(silent.f());
	}
}
