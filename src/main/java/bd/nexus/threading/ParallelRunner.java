package bd.nexus.threading;

import genome.model.RegionCollection;
import genome.model.RegionList;
import genome.model.SegmentStats;
import app.ui.InputField;
import app.ui.UiException;
import app.util.AppException;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

/**
 * A multi-purpose tool for parallel jobs. The job queue is run in the shared executor,
 * and results are collected in a RegionCollection. 
 * </p> 
 * ParallelRunners can be constructed using a builder, and then run by
 * {@code ParallelRunner.execute}.  
 * </p>
 * The execute method will block until all threads finish, and if a listener
 * is provided will update progress through the {@code InputField}
 * object. Any {@code Callable} that wishes to provide incremental progress
 * updates should implement the {@code ProgressCallable} interface, otherwise the 
 * progress of each task will jump from 0 to 1. 
 */
public class ParallelRunner<T> {
	private Queue<? extends Callable<RegionList<T>>> tasks;
	// Other fields filled by the builder
	private InputField listener;
	private int limit;
	private double scale;
	/* we give free processors back when done, with this flag */
	private boolean shutdownOnFinish = true;
	private boolean progressive = false;

	private ParallelRunner(Queue<? extends Callable<RegionList<T>>> tasks) {
		this.tasks = tasks;
		// The first task alone sets this flag. Each unfinished task is later cast to
		// ProgressCallable, so all tasks must then implement it.
		if (tasks.peek() != null && tasks.peek() instanceof ProgressCallable) {
			progressive = true;
		}
	}
	
	public RegionList<T> execute(boolean throwExceptions) throws UiException {
		SharedExecutor.INSTANCE.resize(scale);
		RegionCollection stats = SegmentStats.newListWithCapacity(limit);
		// This is a double so the progress fraction is not cut short by integer division.
		final double taskCount = tasks.size();
		Map<Integer, Future<RegionList<T>>> futures = new HashMap<Integer, Future<RegionList<T>>>();
		Map<Integer, Double> progress = new HashMap<>();
		Map<Integer, Callable<RegionList<T>>> tasksById = new HashMap<>();  
		Queue<Integer> active = new LinkedList<>();
		Integer taskId = 0;
		for (Callable<RegionList<T>> task : tasks) {
			progress.put(taskId, 0.0);
			// Submission blocks while the executor queue is full, so this loop can stall before
			// polling starts.
			futures.put(taskId, SharedExecutor.INSTANCE.submit(task));
			tasksById.put(taskId, task);
			active.add(taskId);
			taskId++;
		}
		try {
			double newProgress = 0;
			while (!active.isEmpty()) {
				// Check if any of the results are ready; if so, add them to stats 
				Iterator<Integer> iter = active.iterator();
				while (iter.hasNext()) {
					Integer id = iter.next();
					Future<RegionList<T>> future = futures.get(id);
					if (future.isDone()) {
						try {
							RegionList<T> result = future.get();
							if (result != null) {
								stats.addAll(result);
							}
						} catch (ExecutionException exn) {
							// A false flag rethrows, and the whole run ends with the task's cause.
							// A true flag keeps going.
							if (!throwExceptions) {
								throw exn;
							}
							// otherwise the failed task is only logged and skipped
							exn.printStackTrace();
						}
						iter.remove();
						progress.put(id, 1.0);
					} else if (progressive) {
						ProgressCallable<RegionList<T>> runningTask = (ProgressCallable<RegionList<T>>) tasksById.get(id);
						double prog= runningTask.progress();
						assert prog <= 1.0;
						progress.put(id, prog);
					}
					// This sleep runs once per polled task. A pass over 10 pending tasks takes at
					// least 2 seconds.
					Thread.sleep(200); // so we're not constantly checking
				}
				if (listener != null) {
					// For 4 tasks with one done and one at 0.5, this gives (1 + 0.5) / 4 = 0.375.
					newProgress = sumProgress(progress) / taskCount;
					listener.setValue(newProgress);
				}
			}
		} catch (ExecutionException e) {
			// we don't want to throw an exception inside an exception, or lose
			// info about the root cause
			Throwable cause = e.getCause();
			// Unchecked causes are rethrown unchanged. Checked ones are wrapped in AppException.
			if (cause instanceof RuntimeException) {
				throw (RuntimeException) cause;
			} else if (cause instanceof Error) {
				throw (Error) cause;
			}
			throw new AppException((Exception) cause);
		} catch (InterruptedException e) {
			// On interrupt the run stops polling and returns the results gathered so far.
			System.err.println(e);
		} finally {
			// The pool is shrunk on success, failure or interrupt alike.
			if (shutdownOnFinish) {
				SharedExecutor.INSTANCE.shrinkToOne();
			}
		}
		return stats.build();
	}
	
	private double sumProgress(Map<?, Double> progressMap) {
		double sum = 0.0;
		for (Double prog : progressMap.values()) {
			sum += prog;
		}
		return sum;
	}
	
	public static <T> Builder<T> builder(Queue<? extends Callable<RegionList<T>>> tasks) {
		return new Builder<T>(tasks);
	}
	
	public static final class Builder<T> { 
		private Queue<? extends Callable<RegionList<T>>> tasks;
		private InputField listener = null;
		private int limit = 100000;
		private double scale = 2;
		private boolean shutdownOnFinish = true;
		
		private Builder(Queue<? extends Callable<RegionList<T>>> tasks) {
			this.tasks = tasks;
		}
		
		public ParallelRunner<T> build() {
			ParallelRunner<T> runner = new ParallelRunner<>(tasks);
			runner.listener = listener;
			runner.limit = limit;
			runner.scale = scale;
			runner.shutdownOnFinish = shutdownOnFinish;
			return runner;
		}
		
		public Builder<T> withListener(InputField listener) {
			this.listener = listener;
			return this;
		}
		
		public Builder<T> withLimit(int limit) {
			this.limit = limit;
			return this;
		}
		
		public Builder<T> withScale(double scale) {
			this.scale = scale;
			return this;
		}
		
		public Builder<T> withShutdownOnFinish(boolean shutdownOnFinish) {
			this.shutdownOnFinish = shutdownOnFinish;
			return this;
		}
	}
	
}
