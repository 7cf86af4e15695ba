package bd.nexus.threading;

import java.util.concurrent.Callable;

/**
 * An interface which lets each thread return its progress, allowing for
 * a progress bar on the UI side. Should be used with {@link ParallelRunner}. 
 */
public interface ProgressCallable<T> extends Callable<T> {
	/**
	 * Returns the approximate progress on the task as a fraction from 0 to 1.
	 */
	double progress();
}
