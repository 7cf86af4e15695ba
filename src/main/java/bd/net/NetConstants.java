/*
 * Shared constants: a metadata string and a delay in seconds.
 */
package bd.net;

public class NetConstants {
    public static final String METADATA = "-metadata";
    public static final int TIME_DELAY_SEC = 5;
}
