/*
 * Reads two-channel BlueFuse array data from one sample file and returns identifiers and both
 * channel values to the inherited loader logic. Probes are keyed by the id column when the
 * sample's probe type column setting is non-empty. Otherwise they are keyed by chromosome and
 * position, and this loader builds its own genomic ranges and keeps them in a field for getProbes.
 * The row filter drops rows while reading. Flagged spots are removed by the inherited secondary
 * operation, which also records the discarded share in the sample's QC metrics.
 */
package nexus.io.probeloader;

import bd.bratetix.operations.Corrector;
import bd.bratetix.operations.Normalizer;
import bd.bratetix.operations.SpotFilter;
import app.nexus.io.BluefuseReader;
import app.nexus.process.ChannelLoader;
import app.util.DataCheckException;
import app.util.Lists;
import app.util.TextUtil;
import app.util.Transform;
import app.util.Triple;
import genome.valregs.GenomicRange;
import nexus.data.Sample;

import java.util.HashSet;
import java.util.List;
import java.util.Map;

public class BlueFuseProbeLoader extends AbstractProbeLoader {

	private static final String FLAG_COLUMN = "FLAG";
	private static final String AMPCH1_COLUMN = "AMPCH1";
	private static final String AMPCH2_COLUMN = "AMPCH2";
	private static final String CHROMOSOME_COLUMN = "CHROMOSOME";
	private static final String POSITION_COLUMN = "POSITION";

	/**
	 * Header name of the identifier column; isEquivalent compares it, and it is read only when
	 * idFromHeader is set.
	 */
	private String idColumn;

	/**
	 * Filled only on the chromosome/position path of readSampleData, so getProbes returns the
	 * ranges from the latest such read.
	 */
	private GenomicRange[] probes;
	/**
	 * Recomputed on each readSampleData call before columns are read, because the row filter
	 * checks it for every row.
	 */
	private boolean idFromHeader;

	public BlueFuseProbeLoader(String idColumn, Corrector corrector, SpotFilter filter,
			Normalizer<GenomicRange[]> normalizer) {
		super(corrector, filter, normalizer);
		this.idColumn = idColumn;
	}

	@Override
	public boolean isEquivalent(ChannelLoader o) {
		if (o instanceof BlueFuseProbeLoader &&
				hasSameOperations(o)) {
			BlueFuseProbeLoader other = (BlueFuseProbeLoader) o;
			return idColumn.equals(other.idColumn);
		}
		return false;
	}

	@Override
	protected Triple<String[], double[], double[]> readSampleData(Sample s, String type) {
		boolean hasErrors = false;

		HashSet<String> columns = new HashSet<>();
		
		String idSetting = s.getSettings().get(ProbeFiles.PROBE_TYPE_COLUMN);
		idFromHeader = (idSetting != null) && (idSetting.length() > 0); 
				
		if (idFromHeader) {
			columns.add(idColumn);
		} else {
			columns.add(CHROMOSOME_COLUMN);
			columns.add(POSITION_COLUMN);
		}
		columns.add(AMPCH1_COLUMN);
		columns.add(AMPCH2_COLUMN);
		BluefuseReader reader = new BluefuseReader(ProbeFiles.probeFile(s, type));
		// FLAG is requested only when the header contains it, so a null flags array below means no
		// flag filtering is done.
		if (reader.getHeaders().contains(FLAG_COLUMN)) {
			columns.add(FLAG_COLUMN);
		}

		Map<String, List<String>> c = reader.readColumns(columns, createFilter());
		
		double[] ampch1 = Lists.toDoublesFromStrings(c.remove(AMPCH1_COLUMN));
		double[] ampch2 = Lists.toDoublesFromStrings(c.remove(AMPCH2_COLUMN));
		String[] flags = (columns.contains(FLAG_COLUMN) ? c.remove(FLAG_COLUMN).toArray(new String[0]) : null);

		if (idFromHeader) {
			String[] ids = c.remove(idColumn).toArray(new String[0]);
			if (flags != null) {
				Triple<String[], double[], double[]> result = secondaryOperation.filterExcluding(ids, flags, ampch1, ampch2);
				s.getQcMetrics().setDiscardedPercent(secondaryOperation.getPercentRemoved());
				return result;
			} else {
				return Triple.of(ids, ampch1, ampch2);
			}
		} else {

			boolean[] unwanted = null;
			if (flags != null) {
				unwanted = secondaryOperation.controlFlags(flags);
				// If no spot was removed, the mask is dropped so the plain path below runs and no
				// discarded percent is recorded.
				if (secondaryOperation.getRemovedCount() == 0) {
					unwanted = null;
				} else {
					s.getQcMetrics().setDiscardedPercent(secondaryOperation.getPercentRemoved());
				}
			}

			String[] ids = c.remove(CHROMOSOME_COLUMN).toArray(new String[0]);
			double[] positions = Lists.toDoublesFromStrings(c.remove(POSITION_COLUMN));

			if (unwanted == null) {
				// Sized by channel count; a row whose range fails its data check leaves a null
				// slot, and only the first such failure is printed.
				probes = new GenomicRange[ampch1.length];
				for (int i = 0; i < ids.length; i++) {
					try {
						probes[i] = GenomicRange.create(ids[i], positions[i], positions[i]);
					} catch (DataCheckException e) {
						if (!hasErrors) {
							System.err.println("Loader1: one or more data checks");
							System.err.println(e.getMessage());
							hasErrors = true;
						}
					}
				}
				// Ids are null on this path because the probes field carries the positions
				// instead.
				return Triple.of(null, ampch1, ampch2);
			} else {

				// Keepers first counts the rows that survive the flag mask, for example 100 rows
				// with 5 removed gives 95, and is then reset to serve as the write index.
				int keepers = ids.length - secondaryOperation.getRemovedCount();
				probes = new GenomicRange[keepers];
				double[] ampch1Wanted = new double[keepers];
				double[] ampch2Wanted = new double[keepers];
				keepers = 0;
				for (int i = 0; i < ids.length; i++) {
					if (!unwanted[i]) {
						// If range creation throws, the index does not advance, so that row's
						// channel values are skipped along with it.
						try {
							probes[keepers] = GenomicRange.create(ids[i], positions[i], positions[i]);
							ampch1Wanted[keepers] = ampch1[i];
							ampch2Wanted[keepers++] = ampch2[i];
						} catch (DataCheckException e) {
							if (!hasErrors) {
								System.err.println("Loader2: one or more data checks");
								System.err.println(e.getMessage());
								hasErrors = true;

							}
						}
					}
				}
				return Triple.of(null, ampch1Wanted, ampch2Wanted);
			}
		}

	}

	@Override
	protected GenomicRange[] getProbes() {
		return probes;
	}

	private Transform<Map<String, String>, Boolean> createFilter() {
		return new Transform<Map<String, String>, Boolean>() {
			@Override
			public Boolean apply(Map<String, String> map) {
				// A row passes when it has a non-empty id (header mode) or a numeric position
				// (positional mode), and both channel values parse as doubles.
				return (!idFromHeader || !map.get(idColumn).equals("")) && 
						(idFromHeader || TextUtil.isDouble(map.get(POSITION_COLUMN))) &&
						TextUtil.isDouble(map.get(AMPCH1_COLUMN)) && TextUtil.isDouble(map.get(AMPCH2_COLUMN));
			}
		};
	}

	@Override
	protected String getNoProbesMessage() {
		return "Check BlueFuse Probe Id settings. This must match the column\n"
				+ "header name either ID or NAME that contains the probe ids\n"
				+ "in the BlueFuse array data. If this matched then no probes\n"
				+ "were mapped into regions. Corrupted data file";

	}

	@Override
	public boolean isAvailable(Sample s, String type) {
		return (ProbeFiles.probeFile(s, type).exists());
	}
}
