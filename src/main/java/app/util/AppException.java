/*
 * Unchecked exception that wraps a cause, a message, or a cause plus detail text. A cause's
 * message takes the place of its own, with a fixed text used for an end-of-file cause that has no
 * message.
 */
package app.util;

import java.io.EOFException;

public class AppException extends RuntimeException
{
	public static final String SUPPORT_MESSAGE = "<br>Please contact <a href=\"http://www.vendor.example/product-support/\">Vendor Support</a>";
	String detail;

	public AppException()
	{
		super();
	}

	public AppException(Exception ex)
	{
		super(ex);
	}

	public AppException(String message)
	{
		super(message);
	}
	
	public AppException(Exception ex, String detail)
	{
		super(ex);
		this.detail = detail;
	}
	
	public String getDetail()
	{
		// Detail sits on its own line above the message, and null parts become empty, so with
		// neither the result is an empty string.
		return (this.detail != null ? this.detail + "\n" : "") + (getMessage() != null? getMessage() : "");
	}
	
	@Override public String getMessage()
	{
		Throwable cause = getCause();
		if (cause != null)
		{
			//special cases handling
			if (cause instanceof EOFException && (cause.getMessage() == null || cause.getMessage().isEmpty()))
			{
				return "End of file detected";
			}
			return cause.getMessage();
		}
		return super.getMessage();
	}
}
