package app.util;

/**
 * Provides key characteristics about an array
 * 
 */
public interface Descriptor {
    // could be any object type dependent on the array 
    public Object valueAt( int i );

    public String name();

    public Class type(); 
}
