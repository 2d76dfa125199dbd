/*
 * Unit-tests the aspect without Spring by weaving it through AspectJProxyFactory around a method
 * that sleeps and then throws. The test checks that the failure reaches the caller and is counted
 * both as a call and as an error. It also checks the time units.
 */
package com.example.scaffold.aop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;
import org.springframework.aop.aspectj.annotation.AspectJProxyFactory;

class PerformanceAspectTest {

	/**
	 * One shared instance lets assertSame prove that the exact exception object is rethrown, not a
	 * wrapper.
	 */
	private static final IllegalStateException FAILURE = new IllegalStateException("boom");

	public static class SlowFailingController {

		public void fail() throws InterruptedException {
			Thread.sleep(20);
			throw FAILURE;
		}

	}

	@Test
	void failingCallIsCountedAsErrorAndRethrown() {
		PerformanceAspect aspect = new PerformanceAspect();
		AspectJProxyFactory factory = new AspectJProxyFactory(new SlowFailingController());
		factory.addAspect(aspect);
		SlowFailingController proxy = factory.getProxy();

		assertSame(FAILURE, assertThrows(IllegalStateException.class, proxy::fail));

		// The key uses the simple class name, not the nested binary name.
		PerformanceAspect.MethodStats stats = aspect.getStats().get("SlowFailingController.fail");
		assertEquals(1, stats.totalCount.get());
		assertEquals(1, stats.errorCount.get());
		// totalTime in nanoseconds, maxTime in milliseconds
		assertTrue(stats.totalTime.get() >= 20_000_000);
		// The 20,000 upper bound fails if a nanosecond value (at least 20,000,000 here) were
		// stored.
		assertTrue(stats.maxTime.get() >= 20 && stats.maxTime.get() < 20_000);
	}

}
