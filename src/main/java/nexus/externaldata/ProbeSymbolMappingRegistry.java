/*
 * Loads named probe-to-symbol mappings from the descriptor table in the ProbeSymbolMappings
 * directory. Its first line gives the column names. Each following row, up to end of file or the
 * first blank line, is turned into a mapping by the subclass's createMapping and stored under its
 * Name value. Rows whose name starts with # are skipped. Looking up an unknown name fails with an
 * error that lists the valid names.
 */
package nexus.externaldata;

import app.io.LineSplitter;
import app.util.AppException;
import app.util.MapUtils;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public abstract class ProbeSymbolMappingRegistry
{
    public static final String MAPPING_DIRECTORY = "ProbeSymbolMappings";
    public static final String DESCRIPTOR_FILE = "mappingdescriptors.txt";
    private static final String NAME_COLUMN = "Name";
    protected static final String FILE_NAME_COLUMN = "File Name";
    protected static final String PROBE_COLUMN = "Probe Column";
    protected static final String SYMBOL_COLUMN = "Symbol Column";
    private Map<String,ProbeSymbolMapping> mappings;

    protected ProbeSymbolMappingRegistry()
    {
        LineNumberReader lnr = null;
        mappings = new HashMap<String,ProbeSymbolMapping>();
        try
        {
            File descriptorFile = new File(MAPPING_DIRECTORY + File.separator + DESCRIPTOR_FILE);
            lnr = new LineNumberReader(new FileReader(MAPPING_DIRECTORY + File.separator + DESCRIPTOR_FILE));
            String line = lnr.readLine();
            // Column positions come from the header, so descriptor columns may appear in any
            // order.
            Map<String,Integer> columnIndex = MapUtils.arrayToIndexMap(LineSplitter.split(line));

            line = lnr.readLine();
            // A blank line ends the table, and any lines after it are not read.
            while(line != null && !"".equals(line.trim()))
            {
                Map<String,String> entries = MapUtils.mapIndicesToValuesWithDefault(columnIndex,
                        LineSplitter.split(line), "");

                if(!entries.get(NAME_COLUMN).startsWith("#"))
                {
                    // A later row with the same name replaces the earlier mapping.
                    mappings.put(entries.get(NAME_COLUMN), createMapping(entries));
                }
                line = lnr.readLine();
            }
        }
        catch(IOException ioe)
        {
            throw new AppException(ioe);
        }
        finally
        {
            // Closing in finally releases the file even when a read or createMapping throws.
            if(lnr != null)
            {
                try
                {
                    lnr.close();
                }
                catch(IOException ioe)
                {
                    // nothing to do
                }
            }
        }
    }

    /**
     * Called from this constructor for every non-comment row, which runs before the subclass
     * constructor body and its field initializers.
     */
    protected abstract ProbeSymbolMapping createMapping(final Map<String, String> entries);

    public Set<String> getMappingNames()
    {
        // Returns a sorted copy, so callers cannot change the registry through it.
        return new TreeSet<String>(mappings.keySet());
    }

    protected ProbeSymbolMapping getMapping(final String mappingName)
    {
        ProbeSymbolMapping mapping = mappings.get(mappingName);
        if(mapping == null) throw new AppException("\"" + mappingName + "\" is not a valid probe-symbol mapping.\n" +
                "Valid values are " + getMappingNames());
        return mapping;
    }
}
