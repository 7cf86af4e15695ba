package app.framework;

/**
 * Stopwatch that takes intermediate readings
 */
public class Stopwatch {
	/**
	 * Each reading resets the reference time, so printed values are intervals between readings,
	 * not totals since construction.
	 */
	private String label;
	private long lastTimeMillis;
	private boolean enabled = true;

	/**
	 * @param label stopwatch label to affix on output
	 */
	public Stopwatch(String label) {
		this.label = label;
		lastTimeMillis = System.currentTimeMillis();
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	/**
	 * reads stopwatch and prints seconds since last reading
	 *
	 * @param errorMessage text printed between the label and the elapsed time
	 */
	public void printElapsedSeconds(String errorMessage) {
		// The reading advances even when disabled, so after re-enabling, only the time since the
		// last call is reported.
		long millis = getElapsedMillis();
		if (enabled) {
			// Seconds are truncated: 1999 ms prints "1sec".
			System.err.println(label + errorMessage + (millis / 1000) + "sec");
		}
	}

	/**
	 * reads stopwatch and prints milliseconds since last reading
	 *
	 * @param errorMessage text printed between the label and the elapsed time
	 */
	public void printElapsedMillis(String errorMessage) {
		long millis = getElapsedMillis();
		if (enabled) {
			System.err.println(label + errorMessage + millis + "ms");
		}
	}

	/**
	 * reads stopwatch and prints seconds since last reading with "finished" text
	 */
	public void printFinished() {
		if (enabled) {
			printElapsedSeconds(" finished ");
		}
	}

	private long getElapsedMillis() {
		long t = System.currentTimeMillis();
		long dt = t - lastTimeMillis;
		lastTimeMillis = t;
		return dt;
	}


}
