// Stands in for the FlexNet (FLEXlm) Java licence client library: a licence file or server.
package com.macrovision.flexlm;

import java.util.ArrayList;
import java.util.List;

/**
 * Where licences come from: a licence file naming a server, a server address, or trusted
 * storage. No licence server can be reached from this client, so every call that needs one fails
 * with {@link FlexlmConstants#LM_CANTCONNECT}.
 */
public class LicenseSource {

    private final String name;
    private final VendorInfo vendorInfo;
    private final ConnectionDataAdapter connectionData;
    private final List<License> checkedOut = new ArrayList<License>();
    private boolean dateSetbackDetection;

    private LicenseSource(String name, VendorInfo vendorInfo, ConnectionDataAdapter connectionData) {
        this.name = name;
        this.vendorInfo = vendorInfo;
        this.connectionData = connectionData;
    }

    /**
     * @param name licence file, server (port@host) or trusted storage name
     * @param connectionData told of the heartbeat once connected; may be null
     */
    public static LicenseSource createLicenseSource(String name, VendorInfo vendorInfo,
            ConnectionDataAdapter connectionData) throws FlexlmException {
        return new LicenseSource(name, vendorInfo, connectionData);
    }

    public void enableDateSetbackDetection(boolean enable) {
        dateSetbackDetection = enable;
    }

    /**
     * Connects to the server for a request of the given vendor's features.
     */
    private FlexlmException connect(String vendorName) {
        return FlexlmException.cannotConnect(name + " (vendor " + vendorName + ")");
    }

    /**
     * The licence and count are ignored, and the call always throws, so no licence ever joins the
     * checked-out list. The FlexNet library instead asks the server to grant the licences.
     */
    void checkout(License license, int count) throws FlexlmException {
        throw connect(vendorInfo.getVendorName());
    }

    void checkin(License license) throws FlexlmException {
        throw connect(vendorInfo.getVendorName());
    }

    List<License> getCheckedOut() {
        return checkedOut;
    }

    public Userlist getUserlist(String vendorName, String feature) throws FlexlmException {
        throw connect(vendorName);
    }

    public FeatureUsage getFeatureUsage(FeatureSpecifier spec, String vendorName) throws FlexlmException {
        throw connect(vendorName);
    }

    public String[] getFeatureList(String vendorName) throws FlexlmException {
        throw connect(vendorName);
    }

    /**
     * @return the names of the servers answering for this source
     */
    public String[] getServerInfo() throws FlexlmException {
        throw new FlexlmListException(FlexlmConstants.LM_CANTCONNECT, 0,
                "Cannot connect to license server system for " + name);
    }
}
