/*
 * Value type for major.minor.patch release numbers. parse splits on dots and defaults missing
 * parts to 0. Equality compares all three parts. isAtLeast requires the same major version, while
 * isNewerThan orders versions part by part from major down to patch.
 */
package app.framework.autoupdate;

import java.util.StringTokenizer;

/**
 * Internal representation of release version
 */
public final class Version {
    private int major;
    private int minor;
    private int patch;

    /**
     * Parse proposed string and return version
     *
     * @param versionString in the form major[.minor[.patch]]. minor and patch are optional, but without minor no patch can appear
     * @return parsed version
     * @throws NumberFormatException    if any part of version string is not integer
     * @throws IllegalArgumentException if version string is malformed
     */
    public static Version parse(String versionString) throws NumberFormatException, IllegalArgumentException {

        // StringTokenizer drops empty tokens, so "3..1" parses as 3.1.0. An empty string yields no
        // tokens and is rejected below.
        StringTokenizer parts = new StringTokenizer(versionString, ".");

        String[] arr = new String[parts.countTokens()];
        for (int i = 0; i < arr.length; i++) {
            arr[i] = parts.nextToken();
        }

        if (0 == arr.length || 3 < arr.length)
            throw new IllegalArgumentException("Malformed version string " + versionString);

        int major = Integer.parseInt(arr[0]);
        int minor = 0;
        int patch = 0;

        // Missing minor and patch keep 0, so "3" becomes 3.0.0.
        if (1 < arr.length) minor = Integer.parseInt(arr[1]);
        if (2 < arr.length) patch = Integer.parseInt(arr[2]);

        return new Version(major, minor, patch);

    }


    /**
     * Creates Version instance based on its numeric components
     *
     * @param major - major version
     * @param minor - minor version
     * @param patch - patch version
     */
    public Version(int major, int minor, int patch) {
        this.major = major;
        this.minor = minor;
        this.patch = patch;
    }

    public int getMajor() {
        return major;
    }

    public int getMinor() {
        return minor;
    }

    public int getPatch() {
        return patch;
    }

    /**
     * Compares all three parts. A null argument throws NullPointerException on the field access.
     */
    public boolean equalsVersion(Version anotherVersion) {
        if (major != anotherVersion.major) return false;
        if (minor != anotherVersion.minor) return false;
        if (patch != anotherVersion.patch) return false;
        return true;
    }

    public boolean equals(Object another) {
        if (another instanceof Version)
            return equalsVersion((Version) another);
        else
            return false;
    }

    /**
     * Returns a constant hash code
     *
     * @return constant hashcode
     */
    public int hashCode() {
        // The constant keeps hashCode consistent with equals, but every Version lands in the same
        // hash bucket.
        return 820232;
    }

    /**
     * Determine if this version is compatible with the requirement version.
     *
     * @param anotherVersion requirement version
     * @return true if this version is compatible
     */
    public boolean isAtLeast(Version anotherVersion) {
        // Example: 2.3.1 is at least 2.3.0, but 3.0.0 is not at least 2.9.9 because the major
        // versions differ.
        if (major != anotherVersion.major) return false;
        if (minor < anotherVersion.minor) return false;
        if (minor == anotherVersion.minor && patch < anotherVersion.patch) return false;
        return true;
    }

    public boolean isNewerThan(Version anotherVersion) {
        // Example: 3.0.0 is newer than 2.9.9 because the major part decides first. Equal versions
        // return false.
        if (major != anotherVersion.major) return major > anotherVersion.major;
        if (minor != anotherVersion.minor) return minor > anotherVersion.minor;
        return patch > anotherVersion.patch;
    }

    /**
     * Returns version in a string presentation
     * @return version in x.y.z format
     */
    public String toString() {
        // Always prints three parts, so parse("3").toString() gives "3.0.0".
        return major + "." + minor + "." + patch;
    }

}
