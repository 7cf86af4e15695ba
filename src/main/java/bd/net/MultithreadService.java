/*
 * Runs batches of Task objects on up to maxThreads worker threads while the submitting thread
 * blocks until its batch finishes. Submitters take turns in requesterQueue, and only the head of
 * that queue runs a batch. Wake-ups come from Thread.interrupt rather than notify: the last worker
 * to find no task left interrupts the head submitter. That submitter then calls its Notifyable,
 * leaves the queue and interrupts the next one. The fields tasks, activeThreads and owner are
 * shared under this object's monitor.
 */
package bd.net;

import java.util.ArrayList;
import java.util.List;

public class MultithreadService {
    private static int DEFAULT = 8;

    private int maxThreads;

    private ArrayList<Task> tasks;
    private int activeThreads;
    private Notifyable owner;
    private List<Thread> requesterQueue;



    public MultithreadService() {
        this(DEFAULT);
    }

    public MultithreadService(int n) {
        tasks = new ArrayList<Task>(n);
        requesterQueue = new ArrayList<Thread>();
        maxThreads = n;
        activeThreads = 0;
    }


    /**
     * An empty list returns at once without queueing. A submitter that is not at the head waits,
     * releasing the monitor, until it is interrupted.
     */
    public synchronized void addTasks(List<? extends Task> tasks, Notifyable owner) {
        if (tasks.size() > 0) {
            if (queue()) intrWait();

            this.owner = owner;
            this.tasks.addAll(tasks);
            burstThreads();

            // wait releases the monitor so that workers can enter nextTask; the loop re-checks
            // because the wait can end early.
            while (activeThreads > 0) {
                intrWait();
            }
            owner.done();
            requesterQueue.remove(0);
            if (requesterQueue.size() > 0) {
                requesterQueue.get(0).interrupt();
            }
        }
    }

    private boolean queue() {
        requesterQueue.add(Thread.currentThread());
        return requesterQueue.size() > 1;
    }


    private void intrWait() {
        try {
            wait();
            System.err.println("NEVER !!!!!!!!!!!!!!!!!");
        } catch (InterruptedException ignored ) {}
    }

    /**
     * A worker that finds no task left counts itself out and returns null, which ends its run
     * loop.
     */
    private synchronized Task nextTask() {
        if (tasks.size() > 0) {
            return tasks.remove(0);
        }
        activeThreads--;
        if (activeThreads == 0) {
            requesterQueue.get(0).interrupt();
        }
        return null;
    }
    
    /**
     * Each new thread gets its first task directly, and tasks left over are pulled later through
     * nextTask. Example: with 8 threads allowed and 20 tasks, 8 threads start and 12 tasks remain
     * queued.
     */
    private synchronized void burstThreads() {
        while (tasks.size() > 0 && activeThreads < maxThreads) {
            TaskThread thread = new TaskThread(tasks.remove(0));
            activeThreads++;
            thread.setPriority(Thread.MIN_PRIORITY);
            thread.start();
        }
    }



    public interface Notifyable {
        public void done();
    }


    private class TaskThread extends Thread {
        Task current;

        TaskThread(Task current) {
            this.current = current;
        }

        /**
         * A RuntimeException from one task is printed and the thread moves on to the next task;
         * the boolean returned by go is not used.
         */
        public void run() {
            while (current != null) {
                try {
                    current.go();
                } catch (RuntimeException e) { e.printStackTrace(); }
                current = nextTask();
            }
        }
    }
}
