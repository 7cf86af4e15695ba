/*
 * Unchecked exception that carries only a message.
 */
package app.nexus.process;

public class ProcessException extends RuntimeException {
	public ProcessException(String message) {
		super(message);
	}
}
