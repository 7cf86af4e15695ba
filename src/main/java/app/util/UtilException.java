/*
 * Checked exception for this utility package, with or without a message.
 */
package app.util;

public class UtilException extends Exception {
    
    public UtilException() {
        
    }
    
    public UtilException( String str ) {
        super( str );
    }
}
