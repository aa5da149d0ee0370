/*
 * Runs each given runnable on a fresh thread in one shared "spin" thread group, naming the threads
 * Spin-0, Spin-1 and so on.
 */
package spin.off;

public class SimpleStarter implements Starter {

	// constants
	private static final ThreadGroup threadGroup = new ThreadGroup("spin");

	// static variables
	private static int threadNumber;

	// methods
	private static synchronized int nextThreadNumber() {
		// Post-increments under the class lock, so concurrent calls never get the same number.
		return threadNumber++;
	}

	public void start(Runnable runnable) {
		new Thread
			( threadGroup

			, runnable

			, "Spin-" + nextThreadNumber()
			).start();
	}
}
