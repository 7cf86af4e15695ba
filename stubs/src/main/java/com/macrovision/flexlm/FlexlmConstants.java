// Stands in for the FlexNet (FLEXlm) Java licence client library: its error codes.
package com.macrovision.flexlm;

/**
 * Error codes carried by {@link FlexlmException}.
 */
public interface FlexlmConstants {

    /** The licence server cannot be reached. */
    int LM_CANTCONNECT = -15;

    /** A value given to the client is out of range. */
    int LM_BADPARAM = -42;
}
