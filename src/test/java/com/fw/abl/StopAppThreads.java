package com.fw.abl;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

/**
 * After each test, interrupts the threads that the app's screens and services started and left
 * running (their poll loops end on an interrupt, as their onPause or onDestroy would end them), so
 * that one test's app does not answer into the next test.
 */
public class StopAppThreads extends RunListener {

	@Override
	public void testFinished(Description description) {
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			// Only threads still carrying the default "Thread-N" name are interrupted. Threads
			// that were given a name of their own are left running.
			if (thread.getName().startsWith("Thread-")) {
				thread.interrupt();
			}
		}
	}
}
