/*
 * Declares a single no-argument action that callers run through execute.
 */
package app.nexus.solo;

public interface Callback {

    public void execute();

}
