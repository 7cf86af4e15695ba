/*
 * Shared key and file names; DB_INFO_DOT_TXT is DB_INFO plus ".txt", giving "dbInfo.txt".
 */
package bd.net.cn;

public interface DBStringConstants {

    public static final String CORE_DATA = "coredata";

    public static final String PROBE_DATA = "probedata";

    public static final String DB_INFO = "dbInfo";

    public static final String DB_INFO_DOT_TXT = DB_INFO + ".txt";

}
