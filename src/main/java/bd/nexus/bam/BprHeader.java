/*
 * Holds the constants of the bpr format, the header prefix and its ASCII bytes. It also keeps the
 * mutable version, label and named int-array regions of one header.
 */
package bd.nexus.bam;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

// Constants, specification
class BprHeader           // Denote a bpr header
{
    static final String EXTENSION = "bpr";

    static final Charset ASCII = StandardCharsets.US_ASCII;

    static final String HEADER = "#BinaryPlainRegions-";
    static final byte[] HEADER_BYTES = HEADER.getBytes( StandardCharsets.US_ASCII );

    /**
     * The version stays at this value until setVersion is called.
     */
    static final int NONE = 0;

    // get/set

    int getVersion()
    {
        return version;
    }

    void setVersion( int version )
    {
        this.version = version;
    }

    String getLabel()
    {
        return label;
    }

    void setLabel( String label )
    {
        this.label = label;
    }

    Map<String, int[]> getRegions() {
        return regions;
    }

    /**
     * Clears and refills the owned map instead of replacing it, so a map obtained earlier from
     * getRegions stays valid and shows the new entries.
     */
    void replaceRegions( Map<String, int[]> regions ) {
        this.regions.clear();
        this.regions.putAll( regions );
    }

    // Private

    private int version = NONE;

    private String label = "";

    private final HashMap<String, int[]> regions = new HashMap<>();
}
