package com.solrirel.common;

import com.solrirel.app.AppContext;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Executors for the parallel parts of the calculations. Each call gives a new executor, which the
 * caller shuts down when its tasks are done. Threads are daemons, so a cancelled calculation does
 * not keep the program alive.
 */
public final class ThreadPool {

	private static final AtomicInteger COUNTER = new AtomicInteger();

	private ThreadPool() {
	}

	/**
	 * cpuBound: as many threads as the preference maxNumberOfProcessorsForParallelProcessing allows
	 * (at least one); otherwise a thread per waiting task.
	 */
	public static ExecutorService executor(boolean cpuBound) {
		ThreadFactory factory = runnable -> {
			Thread thread = new Thread(runnable, "calculation-" + COUNTER.incrementAndGet());
			thread.setDaemon(true);
			return thread;
		};
		return cpuBound ? Executors.newFixedThreadPool(processors(), factory) : Executors.newCachedThreadPool(factory);
	}

	static int processors() {
		Integer preferred = AppContext.getInstance().getPreferences().getMaxNumberOfProcessorsForParallelProcessing();
		return Math.max(1, preferred != null ? preferred : SettingsDefaults.defaultMaxNumberOfProcessors());
	}
}
