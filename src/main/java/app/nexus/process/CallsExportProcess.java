/*
 * Reads integer copy-number calls from the file named in the sample settings and appends calls
 * from an optional second file named by "File2". Runs of consecutive equal-valued calls on one
 * chromosome are collapsed, and the result is saved as the sample's "calls" records. The step is
 * skipped when settings load and calls already exist. IOException from reading is rethrown wrapped
 * in AppException.
 */
package app.nexus.process;

import genome.valregs.Region;
import genome.valregs.RegionFactory;
import genome.io.RegionMapper;
import genome.model.RegionCollection;
import genome.model.RegionList;
import genome.model.SegmentStats;
import nexus.data.Sample;
import app.nexus.io.CopyNumberReader;
import bd.nexus.settings.ProcessSettings;
import app.ui.InputField;
import app.util.AppException;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.Map;

public class CallsExportProcess extends AbstractProcessStep {

    @Override
    public void run(Sample sample, InputField inputField) {
        try {
            ProcessSettings processSettings = SettingsLoader.loadSettings(sample);
            Map<String, String> settings = sample.getSettings();
            // Calls already computed for configured samples
            if (processSettings != null && sample.hasData("calls")) {
                return;
            }
            File callsFile = readFile(settings);
            RegionList<Integer> calls = new CopyNumberReader().read(callsFile);

            // A null or blank "File2" entry leaves the first file's calls unchanged.
            String file2 = settings.get("File2");
            if (file2 != null && !"".equals(file2.trim())) {
                RegionCollection collection = SegmentStats.newListWithCapacity(2 * calls.size());
                // The second file's calls go after the first's.
                collection.addAll(calls);
                collection.addAll(new CopyNumberReader().read(new File(file2)));
                calls = collection.build();
            }
            calls = mergeAdjacent(calls);

            sample.saveRecords("calls", calls, RegionMapper.INTEGER_VALUE_TYPE);
        } catch (IOException e) {
            throw new AppException(e);
        }
    }

    /**
     * Walks the list once, holding a pending region that grows while the next one has an equal
     * value and the same chromosome; otherwise the pending region is stored. For example, chr1
     * 100–200 value 2, 200–300 value 2 and 300–400 value 3 give 100–300 value 2 and 300–400 value
     * 3.
     */
    private <T> RegionList<T> mergeAdjacent(RegionList<T> calls) {
        // Returns early because it.next() would throw on an empty iterator.
        if (calls.isEmpty()) {
            return SegmentStats.newEmpty();
        }
        
        RegionCollection collection = SegmentStats.newListWithCapacity(calls.size());
        
        Iterator<Region<T>> it = calls.iterator();
        Region<T> region_1 = it.next();
        Region<T> region_2 = null;
        
        while (it.hasNext()) {
            region_2 = it.next();
            if (region_1.getValue().equals(region_2.getValue()) && region_1.getChromosome() == region_2.getChromosome()) {
                region_1 = RegionFactory.createRegion(region_1.getChromosome(), region_1.getStart(), region_2.getEnd(), region_1.getValue());
            } else {
                collection.add(region_1);
                region_1 = region_2;
            }
        }
        
        // The loop stores a region only when the value or chromosome changes, so the last pending
        // region is added here.
        collection.add(region_1);
        
        return collection.build();        
    }
}
