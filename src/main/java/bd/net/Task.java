/*
 * Abstract unit of work; MultithreadService calls go on a worker thread and ignores its boolean
 * result.
 */
package bd.net;

public abstract class Task {
    public abstract boolean go();
}
