package bd.nexus.threading;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class SharedExecutor extends ThreadPoolExecutor implements ExecutorService {
	// Shared pool; its size is set by resize() and reduced by shrinkToOne().
	public static final SharedExecutor INSTANCE = new SharedExecutor();
	
	private SharedExecutor() {
		// A core size of 0 lets idle threads end, so the pool holds no thread while unused.
		super(0,														// base pool size of 0 threads
				1,														// at most one thread until resized 
				4, TimeUnit.SECONDS,									// keep spare threads alive for 4 seconds 
				new BoundedBlockingQueue<Runnable>(100));				// hold no more than 100 queued runnables at a time
		registerShutdownHook();
	}
	
	public void resize(double scale) {
		int nProcs = Runtime.getRuntime().availableProcessors();
		// the maximum pool size is 1.5 times the core pool size; it is raised first, since the core
		// size may not be set above the maximum
		setMaximumPoolSize((int) Math.floor(scale * 1.5d * nProcs));
		setCorePoolSize((int) Math.floor(scale * nProcs));
	}
	
	public void shrinkToOne() {
		// Core must drop first, since the maximum may not be set below the core size.
		setCorePoolSize(0);
		setMaximumPoolSize(1);
	}
	
	/*
	 * This hook will block for up to 100 milliseconds waiting for all the
	 * threads to shutdown. If they fail to shutdown, calls shutdownNow which
	 * tries to interrupt and stop the threads. 
	 */
	private void registerShutdownHook() {
		// The hook runs at JVM exit, so queued and running tasks get a short chance to finish.
		Runtime.getRuntime().addShutdownHook(new Thread() {
			@Override
			public void run() { 
				shutdown();
				boolean killThreads = false;
				try {
					boolean terminated = awaitTermination(100, TimeUnit.MILLISECONDS);
					if (!terminated) {
						killThreads = true;
					}
				} catch (InterruptedException exn) {
					// An interrupted wait is treated like a timeout, and threads are forcibly
					// stopped.
					killThreads = true;
				}
				if (killThreads) {
					shutdownNow();
				}
			}
		});
	}
}
