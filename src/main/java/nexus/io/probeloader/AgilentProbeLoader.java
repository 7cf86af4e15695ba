/*
 * Loads a sample's probe file for a genome into three parallel arrays: unquoted probe ids and two
 * channel value arrays. Each channel array comes from applying the normalizer to a pair of mean
 * columns. The spot filter then filters all of them using the Flags column. The percentage the
 * filter removed is stored on the sample's QC metrics.
 */
package nexus.io.probeloader;

import genome.valregs.GenomicRange;
import app.bratetix.io.ProbeSource;
import bd.bratetix.operations.Corrector;
import bd.bratetix.operations.Normalizer;
import bd.bratetix.operations.SpotFilter;
import bd.bratetix.process.RowValidator;
import bratetix.settings.ColumnHeaders;
import nexus.data.Sample;
import app.nexus.process.ChannelLoader;
import app.util.TextUtil;
import app.util.Triple;

import java.util.HashSet;
import java.util.List;
import java.util.Map;

public class AgilentProbeLoader extends AbstractProbeLoader implements ColumnHeaders {
	private String idColumn;

	public AgilentProbeLoader(String idColumn, Corrector corrector, SpotFilter secondaryOperation,
			Normalizer<GenomicRange[]> operation) {
		super(corrector, secondaryOperation, operation);
		this.idColumn = idColumn;
	}

	/**
	 * Equivalence holds only for another AgilentProbeLoader that passes hasSameOperations and
	 * reads ids from an equal column; the id column is compared only after the operations match.
	 */
	@Override
	public boolean isEquivalent(ChannelLoader other) {
		boolean z = false;
		if (other instanceof AgilentProbeLoader) {
			z = hasSameOperations(other);
			if (z) {
				AgilentProbeLoader loader = (AgilentProbeLoader) other;
				z = idColumn.equals(loader.idColumn);
			}
		}
		return z;
	}

	@Override
	protected Triple<String[], double[], double[]> readSampleData(Sample sample, String genome) {
		// Names the columns to read; because it is a set, an id column equal to one of the fixed
		// names is requested once.
		HashSet<String> columns = new HashSet<>();
		columns.add(idColumn);
		columns.add("F635 Mean");
		columns.add("B635 Mean");
		columns.add("F532 Mean");
		columns.add("B532 Mean");
		columns.add("Flags");
		ProbeSource source = new ProbeSource(ProbeFiles.probeFile(sample, genome));
		RowValidator validator = new RowValidator(idColumn);
		Map<String, List<String>> data = source.readColumns(columns, validator.getAllMeansValidator());
		// Each channel's values come from applying the normalizer, through the validator, to an F
		// column paired with its matching B column.
		double[] aValues = validator.applyOperation(operation, data.remove("F635 Mean"), data.get("B635 Mean"));
		double[] bValues = validator.applyOperation(operation, data.remove("F532 Mean"), data.get("B532 Mean"));
		String[] ids = TextUtil.unquoteAll(data.remove(idColumn).toArray(new String[] {}));
		// Ids, flags and both value arrays are passed together so the filter can drop the same
		// rows from each.
		Triple<String[], double[], double[]> filtered = secondaryOperation.filterExcluding(ids,
				data.remove("Flags").toArray(new String[] {}), aValues, bValues);
		data = null;
		// This is read after filterExcluding has run, so the percentage belongs to this sample's
		// filtering.
		sample.getQcMetrics().setDiscardedPercent(secondaryOperation.getPercentRemoved());
		return Triple.of(filtered.first, filtered.second, filtered.third);
	}

	@Override
	public boolean isAvailable(Sample sample, String genome) {
		return ProbeFiles.probeFile(sample, genome).exists();
	}

}
