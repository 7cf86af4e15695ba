/*
 * Manages floating licenses through a flexlm LicenseSource. initLicenseSource builds the source on
 * first use from the storage name, a LicenseVendorInfo and a HeartbeatHandler. checkFeature checks
 * out one seat per call and records each License in checkedOutLicenses, which release later checks
 * back in. getInUseCount, getLicenseType, getExpiration and getFeatureVersion read only that list,
 * so they return their defaults until a checkout has succeeded. The remaining queries ask the
 * server directly; on a FlexlmException they print the message and fall back to an empty string,
 * zero or false instead of throwing.
 */
package app.framework.license;

import app.framework.ProductInfo;
import app.util.OsUtils;

import com.macrovision.flexlm.FeatureSpecifier;
import com.macrovision.flexlm.FlexlmConstants;
import com.macrovision.flexlm.FlexlmException;
import com.macrovision.flexlm.FlexlmListException;
import com.macrovision.flexlm.License;
import com.macrovision.flexlm.LicenseSource;
import com.macrovision.flexlm.Userdata;
import com.macrovision.flexlm.Userlist;
import com.macrovision.flexlm.VendorInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * This class attempts to manage a license from a license server.
 *
 */
public class FloatingLicenseManager implements FlexlmConstants, LicenseManager {

    private boolean available = false;
    private boolean expired = false;
    private String storageName;
    private LicenseSource licenseSource;
    /**
     * Holds the accumulated failure messages, each preceded by a newline; a full release clears it
     * and reportError replaces it.
     */
    private String errorLog = "";
    /**
     * Holds licenses checked out by checkFeature and not yet returned, in checkout order; the
     * query methods scan it for the first entry whose feature is the product code or "NN".
     */
    private ArrayList<License> checkedOutLicenses;
    /**
     * Taken from the first successful checkout that finds this blank; later checkouts never
     * overwrite it, and getLicensePath returns it.
     */
    private String serialNumber = "";

    @Override
    public boolean isLicenseValid() {
        return available;
    }

    @Override
    public boolean isCheckedOutLocally() {
        return expired;
    }

    public FloatingLicenseManager(String name) {
        setStorageName(name);
        checkedOutLicenses = new ArrayList<License>();
    }

    /**
     * A null name falls back to "TRUSTED_STORAGE", for which getFeatureInfo and getProductInfo
     * return an empty string without contacting a server.
     */
    private void setStorageName(String name) {
        if (name == null) {
            storageName = "TRUSTED_STORAGE";
        } else {
            storageName = name;
        }
    }

    @Override
    public void setLocalFile(String fileName) {
        setStorageName(fileName);
        // Dropping the source makes the next server call rebuild it against the new storage name;
        // licenses already in checkedOutLicenses are kept.
        licenseSource = null;
    }

    @Override
    public String getStorageType() {
        return storageName;
    }

    /**
     * Does nothing once licenseSource exists, so the native libraries are loaded and the source is
     * built only once per storage name; every server-facing method calls this first.
     */
    private void initLicenseSource() throws FlexlmException {
        if (licenseSource == null) {
            if (OsUtils.isWindows()) {
                System.loadLibrary("tsJavaAcc");
                System.loadLibrary("tsJavaAcc_libFNP");
            } else {
                // Find the library in the current working dir
                String cwd = System.getProperty("user.dir");
                System.err.println("user.dir: " + cwd);

                // Outside Windows the libraries are loaded by absolute path from the working
                // directory, for example libtsJavaAcc.dylib on macOS and libtsJavaAcc.so
                // otherwise.
                String ext = OsUtils.isMac() ? ".dylib" : ".so";

                try {
                    String libName = new File(cwd, "libtsJavaAcc" + ext)
                            .getAbsolutePath();
                    System.err.println("Attempting to load " + libName);
                    System.load(libName);

                    libName = new File(cwd, "libtsJavaAcc_libFNP" + ext)
                            .getAbsolutePath();
                    System.err.println("Attempting to load " + libName);
                    System.load(libName);
                } catch (UnsatisfiedLinkError e) {
                    System.err.println("Failed to load library."+ e);
                    // A load failure becomes a FlexlmException with LM_CANTCONNECT, so callers
                    // handle it through their usual catch blocks.
                    throw new FlexlmException(LM_CANTCONNECT, 0, "Failed to load the licence client library: " + e.getMessage());
                }
                System.err.println("Libraries loaded.");
            }

            VendorInfo vendorInfo = createVendorInfo();
            // The handler gets heartbeat and retry intervals of 30 and up to 4 reconnect attempts;
            // with useSendHeartbeat false it registers itself as listener and heartbeats through
            // doHeartbeat.
            int hbFreq = 30;
            int retryFreq = 30;
            int maxRetries = 4;

            boolean useSendHeartbeat = false;

            HeartbeatHandler hbHandler = new HeartbeatHandler(hbFreq,
                    retryFreq, maxRetries, useSendHeartbeat);

            licenseSource = LicenseSource.createLicenseSource(storageName,
                    vendorInfo, hbHandler);

            licenseSource.enableDateSetbackDetection(true);

        }
    }

    @Override
    public boolean release() {

        // A licence is removed from the list only after its checkin succeeds. If a checkin throws
        // partway through, the licences already returned are gone, the rest stay for a later call,
        // false is returned and the message is appended to errorLog. An empty list returns true.
        boolean success = false;
        int vectorSize = checkedOutLicenses.size();
        License currentLicense;        
        try {
            
            Iterator<License> i = checkedOutLicenses.iterator();
            while (i.hasNext()){

                currentLicense = i.next();
                printMessage("> Checking in license for " + currentLicense.getFeature().getName() + " v" + currentLicense.getFeature().getVersion() + ".");
                currentLicense.checkin();
                i.remove();
            }
            errorLog = "";
            success = true;
            
        } catch (FlexlmException e) {
            printMessage(e.getMessage());
            errorLog = errorLog + "\n" + e.getMessage();
        }

        return (success);
    }

    @Override
    public boolean checkFeature(String feature, String version) {
        // These are declared outside the try so the RuntimeException handler can print whatever
        // was read before it failed; if getMinor throws, major keeps its real value and minor
        // stays 0.
        int major = 0;
        int minor = 0;

        FeatureSpecifier fs;
        boolean success = false;
        License lc = null;
        try {

            initLicenseSource();

            fs = new FeatureSpecifier(feature, version);
            lc = new License(fs, licenseSource);
            // Takes one seat per call, so checking the same feature twice holds two seats and adds
            // two list entries.
            lc.checkout(1);

            if (serialNumber == null || "".equals(serialNumber.trim())) {
                serialNumber = lc.getFeature().getSerialNumber();
            }

            success = true;

            printMessage("> License for module " + feature + " CheckOut succeeded!");
            // The license is added only after checkout succeeded, so release never checks in
            // something that was not checked out.
            checkedOutLicenses.add(lc);
        } catch (FlexlmException e) {

            try {

                major = e.getMajor();
                minor = e.getMinor();
                printMessage("Flexlm message '" + e.getMessage() + "' returned for " + feature + " " + version);
                errorLog = errorLog + "\n" + e.getMessage();

            } catch (RuntimeException rse) {
                printMessage(rse.getMessage() + " BdLicence: major=" + major + " minor=" + minor);
            }
        }

        return (success);
    }

    @Override
    public String getFeatureInfo(String feature) {
        if (storageName.equals("TRUSTED_STORAGE")) {
            return "";
        }
        // Builds one line per user that the server reports for the feature; a null user list gives
        // "", and an exception returns whatever was appended before it.
        StringBuilder sb = new StringBuilder();
        try {
            Userlist list;
            initLicenseSource();
            String vendorName = createVendorInfo().getVendorName();
            list = licenseSource.getUserlist(vendorName, feature);
            if (list == null) {
                return "";
            }

            Userdata[] data = list.getUserdata();
            for (Userdata usr : data) {
                Calendar cc = Calendar.getInstance();
                cc.setTime(usr.getCheckoutTime());
                sb.append("User ").append(usr.getUsername()).append(" on host ").append(usr.getHostname()).append(" has checked out license since ").append(formatDate(cc)).append("\n");
            }
        } catch (FlexlmException e) {
            printMessage("Flexlm message '" + e.getMessage() + "' returned for " + feature);
        }
        return sb.toString();
    }

    /**
     * Uses a 12-hour clock with US month names and unpadded minutes: 14:05 gives "2:5 PM", and
     * 12:30 gives "0:30 PM" because Calendar.HOUR runs from 0 to 11.
     */
    private String formatDate(Calendar time) {
        return time.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.US) + " " + time.get(Calendar.DATE) + " " + time.get(Calendar.YEAR) + ", " + time.get(Calendar.HOUR) + ":" + time.get(Calendar.MINUTE) + (time.get(Calendar.AM_PM) == Calendar.AM ? " AM" : " PM");
    }

    @Override
    public String getProductInfo(String product, String version) {
        if (storageName.equals("TRUSTED_STORAGE")) {
            return "";
        }
        String retval = "";
        try {
            initLicenseSource();
            String vendorName = createVendorInfo().getVendorName();
            FeatureSpecifier fs = new FeatureSpecifier(product, version);
            // Uses the serial number of the first feature in the usage report; on a
            // FlexlmException the result stays "".
            retval = licenseSource.getFeatureUsage(fs, vendorName).getFeatures()[0].getSerialNumber();
        } catch (FlexlmException e) {
            printMessage("Flexlm message '" + e.getMessage() + "' returned for " + product + " while trying to retrieve serial number for floating license");
        }
        return retval;
    }

    @Override
    public String getServerName() {
        try {
            initLicenseSource();
            // The server info itself is discarded: null means the query succeeded and any non-null
            // value is the failure message.
            licenseSource.getServerInfo();
            return null;
        } catch (FlexlmListException e) {
            return e.getMessage();
        } catch (FlexlmException e) {
            return e.getMessage();
        }
    }

    @Override
    public int getLicenseCount() {
        try {
            initLicenseSource();
            String vendorName = createVendorInfo().getVendorName();
            String featList[] = licenseSource.getFeatureList(vendorName);
            int count = 0;
            // Counts by prefix: with product code "ABC" the names "ABC" and "ABC_PRO" are counted,
            // but "XABC" is not.
            for (String ent : featList) {
                if (ent.startsWith(ProductInfo.getProductCodeStatic())) {
                    ++count;
                }
            }
            return count;
        } catch (FlexlmException e) {
            printMessage("Flexlm message '" + e.getMessage() + "' returned while gettting feature count.");
            return 0;
        }
    }

    @Override
    public int getInUseCount() {
        // Returns -1 when nothing is checked out or nothing matches; otherwise it gives the first
        // matching license's days until expiration, with -3650000 mapped to Integer.MAX_VALUE.
        if (checkedOutLicenses.isEmpty()) {
            return -1;
        }

        for (License lic : checkedOutLicenses) {
            String featureName = lic.getFeature().getName();
            if (featureName.equals(ProductInfo.getProductCodeStatic()) || featureName.equals("NN")) {
                int val = lic.getFeature().daysUntilExpiration();
                return -3650000 == val ? Integer.MAX_VALUE : val;
            }
        }

        return -1;
    }

    @Override
    public String getLicenseType() {
        for (License lic : checkedOutLicenses) {
            String featureName = lic.getFeature().getName();
            if (featureName.equals(ProductInfo.getProductCodeStatic()) || featureName.equals("NN")) {
                return lic.getFeature().getExpirationDate();
            }
        }

        return "Unknown";
    }

    @Override
    public long getExpiration() {
        for (License lic : checkedOutLicenses) {
            String featureName = lic.getFeature().getName();
            if (featureName.equals(ProductInfo.getProductCodeStatic()) || featureName.equals("NN")) {
                // Returns the whole number of days between the start and expiration dates,
                // truncating any part day; a 2,678,400,000 ms span divided by 86,400,000 gives 31.
                // The value -3650000 from daysUntilExpiration maps to Integer.MAX_VALUE.
                return lic.getFeature().daysUntilExpiration() == -3650000 ? Integer.MAX_VALUE : ((lic.getFeature().getExpirationDateObject().getCalendar().getTimeInMillis() - lic.getFeature().getStartDateObject().getCalendar().getTimeInMillis()) / (1000 * 60 * 60 * 24));
            }
        }

        return -1;
    }

    @Override
    public String getFeatureVersion(String type) {
        String version = "";
        for (License lic : checkedOutLicenses) {
            // The name match ignores case; the first match's start date string is returned, or ""
            // when none matches.
            if (type.equalsIgnoreCase(lic.getFeature().getName())) {
                version = lic.getFeature().getStartDate();
                break;
            }
        }

        return version;
    }

    @Override
    public boolean checkoutLicense(String feature, String version) {
        // Returns true without contacting the server; seats are taken through checkFeature.
        return true;

    }

    @Override
    public String getLastError() {
        return errorLog;
    }

    @Override
    public void reportError(String error) {
        // Replaces errorLog instead of appending to it.
        errorLog = error;
    }

    @Override
    public boolean isProductLicensed(String product) {
        try {
            initLicenseSource();
            String vendorName = createVendorInfo().getVendorName();
            String featList[] = licenseSource.getFeatureList(vendorName);
            List<String> list = Arrays.asList(featList);
            // Requires an exact, case-sensitive name match, unlike the prefix match in
            // getLicenseCount.
            return list.indexOf(product) >= 0;
        } catch (FlexlmException e) {
            printMessage("Flexlm message '" + e.getMessage() + "' returned while gettting feature count.");
            return false;
        }
    }

    /*
     * Truncate X.Y.Z.W to X.Y
     */
    public String truncateVersion(String version) {
        String[] sa = version.split("\\.");
        if (sa.length >= 2) {
            return sa[0] + "." + sa[1];
        }
        return version;
    }

    @Override
    public String getLicensePath() {
        return serialNumber;
    }

    @Override
    public void setLicenseFile(String licensefile) {
        // Only prints the name; the storage used for checkouts changes through setLocalFile.
        printMessage(licensefile);
    }

    private void printMessage(String message) {
        System.out.println(message);
    }

    @Override
    public void setCheckinTime(String featureName, Date d) {
    }

    /**
     * Builds a new LicenseVendorInfo on every call and wraps a FlexlmException in a
     * RuntimeException with only its message, so the callers' FlexlmException handlers do not
     * catch it.
     */
    private VendorInfo createVendorInfo() {
        VendorInfo r = null;
        try {
            r = new LicenseVendorInfo();

        } catch (FlexlmException e) {
            throw new RuntimeException(e.getMessage());
        }

        return r;
    }
}
