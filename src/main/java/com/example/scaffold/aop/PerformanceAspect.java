/*
 * Times every method of classes under com.example.scaffold whose names end in Controller, and
 * records per-method call counts, error counts, total nanoseconds and the largest single call in
 * milliseconds. The results go into one shared concurrent map. getStats returns that live map, and
 * resetStats empties it, so counting restarts from zero on the next call.
 */
package com.example.scaffold.aop;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.springframework.stereotype.Component;

/**
 * 控制器方法性能统计切面
 */
@Aspect
@Component
public class PerformanceAspect {

	/**
	 * Keyed by "SimpleName.method", so overloads of one method share an entry.
	 */
	private final Map<String, MethodStats> stats = new ConcurrentHashMap<>();

	@Around("execution(* com.example.scaffold..*Controller.*(..))")
	public Object measure(ProceedingJoinPoint joinPoint) throws Throwable {
		String key = joinPoint.getSignature().getDeclaringType().getSimpleName() + "."
				+ joinPoint.getSignature().getName();
		long start = System.nanoTime();
		// Starts true and is cleared only after proceed returns, so any throwable counts as an
		// error and is still rethrown.
		boolean failed = true;
		try {
			Object result = joinPoint.proceed();
			failed = false;
			return result;
		}
		finally {
			// Recorded after the call, so /performance does not count the call that reads it.
			long elapsed = System.nanoTime() - start;
			MethodStats methodStats = stats.computeIfAbsent(key, k -> new MethodStats());
			methodStats.totalCount.incrementAndGet();
			if (failed) {
				methodStats.errorCount.incrementAndGet();
			}
			methodStats.totalTime.addAndGet(elapsed);
			// Whole milliseconds: a call of 20,500,000 ns is compared as 20.
			methodStats.maxTime.accumulateAndGet(elapsed / 1_000_000, Math::max);
		}
	}

	public Map<String, MethodStats> getStats() {
		return stats;
	}

	public void resetStats() {
		stats.clear();
	}

	/**
	 * 单个方法的统计: totalTime 单位纳秒, maxTime 单位毫秒
	 */
	public static class MethodStats {

		public final AtomicLong totalCount = new AtomicLong();

		public final AtomicLong errorCount = new AtomicLong();

		public final AtomicLong totalTime = new AtomicLong();

		public final AtomicLong maxTime = new AtomicLong();

	}

}
