// Stands in for the FlexNet (FLEXlm) Java licence client library: a failure listing servers.
package com.macrovision.flexlm;

/**
 * A failure while querying the servers of a licence source.
 */
public class FlexlmListException extends FlexlmException {

    private static final long serialVersionUID = 1L;

    public FlexlmListException(int major, int minor, String message) {
        super(major, minor, message);
    }
}
