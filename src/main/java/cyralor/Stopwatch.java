/*
 * Measures wall-clock time since start and between laps, and formats millisecond durations as
 * text. start must be called first, since both marks stay zero until then.
 */
package cyralor;

public class Stopwatch {
    long startTime;
    long lapStart;

    public void start() {
        startTime = System.currentTimeMillis();
        lapStart = startTime;
    }

    public String lap() {
        long currentTime = System.currentTimeMillis();
        long lap = currentTime - lapStart;
        lapStart = currentTime;
        return format(lap);
    }

    public String total() {
        return format(System.currentTimeMillis() - startTime);
    }

    /**
     * Splits milliseconds into hours, minutes, seconds and a padded millisecond part. For example,
     * 3723045 gives "1:02:03.0045(3723.045 s)".
     */
    private String format(long delta) {
        long ms = delta % 1000;
        long seconds = delta / 1000;
        long second = seconds % 60;
        long minutes = seconds / 60;
        long minute = minutes % 60;
        long hours = minutes / 60;
        return "" + hours + ":" + twoDigits(minute) + ":" + twoDigits(second) + "." + fourDigits(ms) + "(" + (delta / 1000.0) + " s)";
    }

    private String twoDigits(long v) {
        // Adding 100 and dropping the first digit zero-pads the value: 7 becomes "107", then "07".
        return Long.toString(100 + (v % 100)).substring(1);
    }

    private String fourDigits(long v) {
        return Long.toString(10000 + (v % 10000)).substring(1);
    }
}
