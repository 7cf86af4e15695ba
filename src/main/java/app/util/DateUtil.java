package app.util;

import java.util.Date;

public class DateUtil {
	/**
	 * 24 * 60 * 60 * 1000. It is a long, so MILLIS_PER_DAY*365 cannot overflow int.
	 */
	public final static long MILLIS_PER_DAY = 86400000;

	public static int toDays(long millis) {
		// Truncates toward zero, so 1.9 days gives 1.
		return (int)(millis / MILLIS_PER_DAY);
	}
	
	// days left until 365 days after the given date
	public static int daysLeft(Date d) {
		long millis = (d.getTime() + MILLIS_PER_DAY*365) - (new Date()).getTime();
		if (millis < 0) return 0;
		return toDays(millis);
	}

}
