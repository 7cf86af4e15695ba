// Stands in for the FlexNet (FLEXlm) Java licence client library: the users of a feature.
package com.macrovision.flexlm;

/**
 * The users a server reports for a feature.
 */
public class Userlist {

    private final Userdata[] userdata;

    public Userlist(Userdata[] userdata) {
        this.userdata = userdata;
    }

    public Userdata[] getUserdata() {
        return userdata;
    }
}
