/*
 * Contract for a named, resettable job that is advanced step by step and reports its progress.
 */
package app.util;

public interface Progressive {
    void reset();

    boolean isDone();

    int getProgress();

    void advance();

    String getName();

    int getCount();
}
