/*
 * Wraps a cause together with text naming the work under way, and joins both into one message.
 */
package app.util;

public class ContextException extends RuntimeException {
    String context;

    private ContextException(String msg) { }; 

    private ContextException(Throwable e) { }; 
    
    public ContextException(String context, Throwable cause) {
        super(cause);
        this.context = context;
    }

    /**
     * @see java.lang.Throwable#getMessage()
     */
    @Override
    public String getMessage() {
        // For example, cause message "disk full" with context "saving" gives "disk full thrown
        // when saving".
        return getCause().getMessage() + " thrown when " + context;
    }
}
