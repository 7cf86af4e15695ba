// Stands in for the FlexNet (FLEXlm) Java licence client library: a feature granted by a server.
package com.macrovision.flexlm;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * A feature as a licence server grants it. Only a server hands these out.
 */
public class Feature {

    private final String name;
    private final String version;
    private final String serialNumber;
    private final FlexlmDate startDate;
    private final FlexlmDate expirationDate;

    public Feature(String name, String version, String serialNumber, FlexlmDate startDate,
            FlexlmDate expirationDate) {
        this.name = name;
        this.version = version;
        this.serialNumber = serialNumber;
        this.startDate = startDate;
        this.expirationDate = expirationDate;
    }

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public FlexlmDate getStartDateObject() {
        return startDate;
    }

    public FlexlmDate getExpirationDateObject() {
        return expirationDate;
    }

    public String getStartDate() {
        return format(startDate);
    }

    public String getExpirationDate() {
        return format(expirationDate);
    }

    /**
     * Whole days from now until the expiry date, negative once expired.
     */
    public int daysUntilExpiration() {
        long ms = expirationDate.getCalendar().getTimeInMillis() - System.currentTimeMillis();
        return (int) Math.floorDiv(ms, 24L * 60 * 60 * 1000);
    }

    private static String format(FlexlmDate date) {
        return new SimpleDateFormat("d-MMM-yyyy", Locale.US).format(date.getCalendar().getTime());
    }
}
