// Stands in for the FlexNet (FLEXlm) Java licence client library: a licence date.
package com.macrovision.flexlm;

import java.util.Calendar;

/**
 * A start or expiry date of a feature.
 */
public class FlexlmDate {

    private final Calendar calendar;

    public FlexlmDate(Calendar calendar) {
        this.calendar = (Calendar) calendar.clone();
    }

    public Calendar getCalendar() {
        return (Calendar) calendar.clone();
    }
}
