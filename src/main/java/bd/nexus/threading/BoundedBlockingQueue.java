package bd.nexus.threading;

import java.util.concurrent.ArrayBlockingQueue;

/**
 * Version of {@link ArrayBlockingQueue} which blocks when work queue is full.
 */
public class BoundedBlockingQueue<E> extends ArrayBlockingQueue<E> {

	public BoundedBlockingQueue(int capacity) {
		super(capacity);
	}

	/**
	 * ThreadPoolExecutor enqueues through offer(). Blocking here makes submitters wait for space
	 * instead of having the task rejected.
	 */
	@Override
	public boolean offer(E e) {
		// turn offer() and add() into a blocking calls (unless interrupted)
		try {
			put(e);
		} catch (InterruptedException ie) {
			System.err.println("Interrupted on offer" + ie);
			Thread.currentThread().interrupt();
			return false;
		}
		return true;
	}

}
