package app.util;

/**
 * The platform tests of OsUtils, under the name its callers use.
 */
public class OperatingSystem extends OsUtils {
}
