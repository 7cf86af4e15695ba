/*
 * Reads a text license file for user, company, serial and server details, and checks licenses out
 * of a LicenseSource built from licenseFile. checkOutLicense must run first, because it creates
 * licenseSource and the main license that checkOutModule and checkInLicenses depend on. Errors
 * build up in errorMessage, each preceded by a newline, until a successful check-in clears it;
 * readLicenseFile overwrites it instead. Output goes to standard out, and debugLog lines appear
 * only after setDebug(true).
 */
package app.framework.license;

import com.macrovision.flexlm.FeatureSpecifier;
import com.macrovision.flexlm.FlexlmException;
import com.macrovision.flexlm.License;
import com.macrovision.flexlm.LicenseSource;
import com.macrovision.flexlm.VendorInfo;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Vector;

/**
 * This class performs license management (checkin/out) for local/networked users.
 */
public class LicenseManager4 {

    private boolean debugEnabled;
    private boolean licensed;
    /**
     * Set to true by readLicenseFile when a line that does not start with "#" names prodName_PRO
     * or prodName_STANDARD; no code in this class sets them back to false.
     */
    boolean hasPro;
    boolean hasStandard;
    private String licenseFile;
    private String errorMessage;
    private String userName;
    private String companyName;
    private String serialNumber;
    private String serverName;
    private License license;
    private LicenseSource licenseSource;
    private Vector<String> featureList;
    /**
     * checkInLicenses checks these in from last to first before the main license.
     */
    private Vector<License> checkedOutLicenses;
    private String initialFilePath = null;

    public LicenseManager4() {
        licensed = false;
        debugEnabled = false;
        featureList = new Vector<String>();
        checkedOutLicenses = new Vector<License>();

        // The getters return these defaults until readLicenseFile finds matching lines;
        // "local.lic" is resolved against the working directory.
        licenseFile = new String("local.lic");
        errorMessage = new String("");
        userName = new String("Unregistered User");
        companyName = new String("Unregistered Company");
        serialNumber = new String("Unknown Serial Number");
        serverName = new String("");
    }

    public LicenseManager4(String filePath) {
        this();
        this.initialFilePath = filePath;
    }

    /**
     * Checks out a license for the desired product/module.
     *
     * @return True if the product license was checked out, false otherwise.
     */
    public boolean checkOutLicense(String feature, String version) {
        FeatureSpecifier fs;
        boolean success = false;
        try {
            fs = new FeatureSpecifier(feature, version);
            VendorInfo vendorInfo = createVendorInfo();
            // Builds a new LicenseSource on every call, with no heartbeat handler, and replaces
            // the previous source that checkOutModule uses.
            licenseSource = LicenseSource.createLicenseSource(licenseFile, vendorInfo, null);
            // Clears the JVM-wide security manager, which affects the whole process and not just
            // this checkout.
            System.setSecurityManager(null);
            license = new License(fs, licenseSource);
            // After a successful checkout this License stays in the license field, and
            // checkInLicenses checks it in last.
            license.checkout(1);
            success = true;
        } catch (FlexlmException e) {
            printMessage("FlexlmException " + e.getMessage());
            errorMessage = errorMessage + "\n" + e.getMessage();
        }

        return (success);
    }

    /**
     * Checks in all currently checked out licenses.
     * @return True if the licenses were checked in successfully, false otherwise.
     */
    public boolean checkInLicenses() {

        boolean success = false;
        int vectorSize = checkedOutLicenses.size();

        try {
            // The main license's count decides the outcome: at zero or below nothing is checked in
            // and false is returned.
            if (license.getCount() <= 0) {
                debugLog("No license checked out. Cannot check license in.");
            } else {
                debugLog("Checking in licenses...");

                // Walking from the end means removeElementAt never shifts an entry that has not
                // been visited yet: with three entries the indices 2, 1 and 0 are checked in. If a
                // checkin throws, the entries removed so far stay removed.
                for(int count = vectorSize - 1; count >= 0; count--) {
                    debugLog("> Checking in module " + checkedOutLicenses.elementAt(count).getFeature().getName() + " v" + checkedOutLicenses.elementAt(count).getFeature().getVersion() + ".");
                    checkedOutLicenses.elementAt(count).checkin();
                    checkedOutLicenses.removeElementAt(count);
                }

                debugLog("> Checking in license for " + license.getFeature().getName() + " v" + license.getFeature().getVersion() + ".");
                license.checkin();
                errorMessage = "";
                success = true;
            }
        } catch (FlexlmException e) {
            printMessage(e.getMessage());
            errorMessage = errorMessage + "\n" + e.getMessage();
        }

        return (success);
    }

    /**
     * Check out a license for the desired module or feature of the product.
     *
     * @return True if the specified module, suite or feature was checked out, false otherwise.
     *
     */
    public boolean checkOutModule(String feature, String version) {

        int major = 0;
        int minor = 0;

        FeatureSpecifier fs;
        boolean success = false;

        try {
            fs = new FeatureSpecifier(feature, version);
            // Uses the source from the most recent checkOutLicense call.
            new License(fs, licenseSource).checkout(1);
            success = true;

            debugLog("> License for module " + feature + " CheckOut succeeded!");

        } catch (FlexlmException e) {

            try {

                major = e.getMajor();
                minor = e.getMinor();
                printMessage("Flexlm message '" + e.getMessage() + "' returned for " + feature + " " + version);
                errorMessage = errorMessage + "\n" + e.getMessage();

            } catch (RuntimeException rse) {
                
                // The stack trace is printed only when debugging is enabled.
                if (debugEnabled) {
                    e.printStackTrace();
                }
                
                printMessage(rse.getMessage() + " BdLicence: major=" + major + " minor=" + minor);
            }
        }

        return (success);
    }

    /**
     * Reads the license file and checks to see if the product is licensed.
     *
     * @return True if the product is licensed and has valid input has been detected, false otherwise.
     */
    public boolean readLicenseFile(String inputfile, String prodName) {

        // Each key line is a case-insensitive keyword, one separator character and then the value,
        // so "SERIAL ABC-123" gives "ABC-123". NAME, SERIAL and COMPANY also accept a "#" prefix,
        // and when a key repeats, the later line wins. Branch order matters: any line whose first
        // four characters read NAME is taken as a name.
        boolean isUserNamePresent = false;
        boolean isServerNamePresent = false;
        boolean isSerialNumberPresent = false;
        boolean isCompanyNamePresent = false;
        boolean success = false;
        String tempString;

        debugLog("Reading license file: " + inputfile);
        try {

            FileInputStream in = new FileInputStream(inputfile);
            InputStreamReader ir = new InputStreamReader(in);
            BufferedReader reader = new BufferedReader(ir);

            while (reader.ready()) {
                tempString = reader.readLine();
                printMessage(tempString);
                
                if (tempString != null && tempString.length() > 0) {
                    
                    if (tempString.length() >= 4 && "NAME".equalsIgnoreCase(tempString.substring(0,4))) {
                        userName = tempString.substring(5).trim();
                        isUserNamePresent = true;

                    } else if (tempString.length() >= 5 && "#NAME".equalsIgnoreCase(tempString.substring(0,5))) {
                        userName = tempString.substring(6).trim();
                        isUserNamePresent = true;
                                                
                    } else if (tempString.length() >= 6 && "SERVER".equalsIgnoreCase(tempString.substring(0,6))) {
                        // The server name is the text between position 7 and the next space, so
                        // "SERVER myhost ID" gives "myhost".
                        serverName = tempString.substring(7, tempString.indexOf(' ', 7)).trim();
                        isServerNamePresent = true;
                        
                    } else if (tempString.length() >= 6 && "SERIAL".equalsIgnoreCase(tempString.substring(0,6))) {
                        serialNumber = tempString.substring(7).trim();
                        isSerialNumberPresent = true;
                        
                    } else if (tempString.length() >= 7 && "#SERIAL".equalsIgnoreCase(tempString.substring(0,7))) {
                        serialNumber = tempString.substring(8).trim();
                        isSerialNumberPresent = true;

                    } else if (tempString.length() >= 7 && "COMPANY".equalsIgnoreCase(tempString.substring(0,7))) {
                        companyName = tempString.substring(8).trim();
                        isCompanyNamePresent = true;
                        
                    } else if (tempString.length() >= 8 && "#COMPANY".equalsIgnoreCase(tempString.substring(0,8))) {
                        companyName = tempString.substring(9).trim();
                        isCompanyNamePresent = true;                         
                        
                    } else if (tempString.contains(prodName+"_PRO") && !tempString.startsWith("#")) {
                        hasPro = true;
                        
                    } else if (tempString.contains(prodName+"_STANDARD") && !tempString.startsWith("#")) {
                        hasStandard = true;
                    }
                }
            }

            in.close();

            debugLog("> User Name    : " + userName);
            debugLog("> Company Name : " + companyName);
            debugLog("> Serial Number: " + serialNumber);
            debugLog("> Server Name  : " + serverName);

            // Success needs the name, serial and company lines; the server line is optional.
            if (isUserNamePresent && isSerialNumberPresent && isCompanyNamePresent) {
                licensed = true;
                success = true;
            } else {
                debugLog("Input file: " + inputfile + " cannot be completely parsed!");
                errorMessage = "Input file: " + inputfile + " cannot be completely parsed!";
            }
        } catch (FileNotFoundException e) {
            errorMessage = "Input file: " + inputfile + " cannot be found!";
            // This guidance text is what getErrorMessage returns when the file is missing.
            errorMessage = "If you are using a demo version please ensure that the file " + inputfile + " exists in the install folder.\n" +
                "If you are using a regular license then use the license wizard to create the " + inputfile + " file";
            debugLog("Input file: " + inputfile + " cannot be found!");
            success = false;
        } catch (IOException ioe) {
            debugLog(ioe.toString());
            success = false;
        }

        return (success);
    }

    /**
     * This sets the debug option for the class.
     *
     * @param value  true turns debug on, false turns debug off.
     */
    public void setDebug(boolean value) {
        debugEnabled = value;
    }

    /**
     * Specifies the local license file or depending on the type of licensing being done (local vs. network)
     * specifies the name of the network license file.
     */
    public void setLicenseFile(String filename) {
        // Converts separators to the platform's: where the separator is "/", "lic\\local.lic"
        // becomes "lic/local.lic", and elsewhere slashes become backslashes.
        if (System.getProperty("file.separator").equalsIgnoreCase("/")) {
            licenseFile = filename.replace('\\', '/');
        } else {
            licenseFile = filename.replace('/', '\\');
        }
    }

    /**
     * Returns the current error message (if any) for the license manager.
     *
     * @return The current error message for the manager.
     */
    public String getErrorMessage() {
        return (errorMessage);
    }

    /**
     * Returns the user name supplied in the input file.
     *
     * @return The user name supplied by the input file.
     */
    public String getUserName() {
        return (userName);
    }

    /**
     * Returns the company name supplied in the input file.
     *
     * @return The company name supplied by the input file.
     */
    public String getCompanyName() {
        return (companyName);
    }

    /**
     * Returns the serial number supplied in the input file.
     *
     * @return The serial number supplied by the input file.
     */
    public String getSerialNumber() {
        return (serialNumber);
    }

    /**
     * Creates the VendorInfo object.
     *
     * @return A VendorInfo object
     */

    private static VendorInfo createVendorInfo() {
        VendorInfo r = null;
        try {
            r = new LicenseVendorInfo();
        } catch (FlexlmException e) {
            // Wraps a FlexlmException in a RuntimeException, so checkOutLicense's FlexlmException
            // handler does not catch it.
            throw new RuntimeException(e.getMessage());
        }

        return r;
    }

    /*
     * Returns the server name read from the license file.
     */
    public String getServerName() {
        return serverName;

    }

    /*
     * Truncate X.Y.Z.W to X.Y
     */
    public static String truncateVersion(String version) {
        String[] sa = version.split("\\.");
        if(sa.length>=2){
        	return sa[0]+"."+sa[1];
        }
        return version;
    }
    
    /**
     * Prints the message to standard output.
     *
     * @param message
     */
    private void printMessage(String message) {
        System.out.println(message);
    }

    /**
     * Prints debugging information to standard out.
     *
     * @param message
     */
    private void debugLog(String message) {
        // Prints only after setDebug(true).
        if (debugEnabled == true){
            printMessage(message);
        }
    }
}
