// Stands in for the FlexNet (FLEXlm) Java licence client library: one user of a feature.
package com.macrovision.flexlm;

import java.util.Date;

/**
 * A user holding a licence, as a server reports it.
 */
public class Userdata {

    private final String username;
    private final String hostname;
    private final Date checkoutTime;

    public Userdata(String username, String hostname, Date checkoutTime) {
        this.username = username;
        this.hostname = hostname;
        this.checkoutTime = checkoutTime;
    }

    public String getUsername() {
        return username;
    }

    public String getHostname() {
        return hostname;
    }

    public Date getCheckoutTime() {
        return checkoutTime;
    }
}
