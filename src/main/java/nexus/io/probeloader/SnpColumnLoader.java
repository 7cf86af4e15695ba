/*
 * Loads one named copy-number column and its B-allele frequencies from a sample's probe file
 * through CopyNumberChpReader, which places probes using the sample's probe map. An empty value
 * list is an error. A non-empty BAF list is also stored on the sample under snps, and both lists
 * are returned together.
 */
package nexus.io.probeloader;

import genome.model.RegionList;
import genome.valregs.RegionMap;
import genome.model.RegionSet;
import nexus.data.Sample;
import app.nexus.io.CopyNumberChpReader;
import app.nexus.process.ValuePair;
import app.nexus.process.ChannelLoader;
import app.ui.InputField;
import app.util.AppException;
import app.util.Pair;

import java.io.File;
import java.io.IOException;

public class SnpColumnLoader extends BaseProbeDataLoader {
	private String columnName;

	public SnpColumnLoader(String columnName) {
		this.columnName = columnName;
	}

	@Override
	public boolean isEquivalent(ChannelLoader obj) {
		// Loaders match only when they read the same column name.
		return obj instanceof SnpColumnLoader
				&& columnName.equals(((SnpColumnLoader) obj).columnName);
	}
	
	@Override
	public ValuePair load(Sample sample, String engine, InputField field) {
		File chpFile = ProbeFiles.probeFile(sample, engine);
		CopyNumberChpReader reader = new CopyNumberChpReader(ProbeFiles.loadProbeMap(sample));
		Pair<RegionList<Double>, RegionList<Double>> pair = 
			reader.readCopyNumbers(chpFile, columnName, field);
		RegionList<Double> values = pair.first;
		if (values.isEmpty()) {
			throw new AppException("No values were found for the column " + columnName + ".");
		}
		RegionList<Double> bafs = pair.second;
		if (!bafs.isEmpty()) {
			// A write failure is rethrown as AppException, so the load fails instead of returning
			// BAFs that were not stored.
			try {
				sample.writeDoubles(new RegionMap<Double>(bafs), "snps");
			}
			catch (IOException e) {
				throw new AppException(e);
			}
		}
		return new ValuePair(values, bafs);
	}
	
	@Override
	public boolean isAvailable(Sample sample, String engine) {
		return ProbeFiles.probeFile(sample, engine).exists();
	}
}
