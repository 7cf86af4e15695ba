// Stands in for the FlexNet (FLEXlm) Java licence client library: its failure.
package com.macrovision.flexlm;

/**
 * A licence operation failed; major is the error code, minor the sub-code.
 */
public class FlexlmException extends Exception {

    private static final long serialVersionUID = 1L;

    private final int major;
    private final int minor;

    public FlexlmException(int major, int minor, String message) {
        super(message + " (" + major + "," + minor + ")");
        this.major = major;
        this.minor = minor;
    }

    public int getMajor() {
        return major;
    }

    public int getMinor() {
        return minor;
    }

    /**
     * The failure of every call that needs the licence server: none can be reached.
     */
    static FlexlmException cannotConnect(String source) {
        return new FlexlmException(FlexlmConstants.LM_CANTCONNECT, 0,
                "Cannot connect to license server system for " + source);
    }
}
