/*
 * Unchecked exception that the reporter turns into a status update without a dialog.
 */
package app.framework;

public class SilentException extends RuntimeException {
	public SilentException() {
	}

	public SilentException(String msg){
		super(msg);
	}
}
