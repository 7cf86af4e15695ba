/*
 * Groups samples into one column splitter per sample name for loading raw data. buildSampleGroups
 * picks, for each sample, the column names whose name-plus-column key is in the probe set. It adds
 * that column list, together with the sample's raw text file, to the splitter for that name,
 * creating the splitter the first time the name appears. With loadMatched, the name comes from the
 * sample info's Matched Sample entry, and the file name gets the matched_ prefix.
 */
package app.nexus.io;

import app.bratetix.io.ColumnSplitting.ColumnSplitter;
import nexus.data.Sample;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SampleRawData extends ColumnSplitter
{
    public SampleRawData(final String sample)
    {
        super(sample);
    }

    public static List<ColumnSplitter> buildSampleGroups(final Set<String> probes, final List<Sample> sampleList,
                                                         final boolean loadMatched, final Map<String, String> columnNames)
    {

        Map<String, ColumnSplitter> splitters = new HashMap<String, ColumnSplitter>();

        String sampleSuffix = "";
        if(loadMatched)
        {
            sampleSuffix = "matched_";
        }
        for(final Sample sample : sampleList)
        {
            // In matched mode several samples can point to the same matched sample, so names may
            // repeat here.
            String name = loadMatched ? sample.buildSampleInfo().fileMap.get("Matched Sample") : sample.getLabel();

            List<String> columns = new ArrayList<String>(columnNames.size());
            for(final String colName : columnNames.keySet())
            {
                // Keys are the name joined directly to the column name; e.g. name S1 and column X
                // give S1X.
                if(probes.contains(name + colName)) columns.add(colName);
            }

            // Reuse the entry of a sample seen before so that each sample is loaded only once
            SampleRawData srd = (SampleRawData) splitters.get(name);
            if(srd == null)
            {
                srd = new SampleRawData(name);
                splitters.put(name, srd);
            }
            // A repeated name adds another file and column list to the existing splitter.
            srd.addFile(columns, sample.getTxtFile(sampleSuffix + "raw"));
        }
        // The list order follows HashMap iteration, not the order of sampleList.
        List<ColumnSplitter> csList = new ArrayList<ColumnSplitter>(splitters.size());
        for(final ColumnSplitter splitter : splitters.values())
        {
            csList.add(splitter);
        }
        return csList;
    }
}
