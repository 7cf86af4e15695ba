/*
 * Turns parsed rows of a custom data file, each a map from column header to text, into genomic
 * region lists, using column names from a CustomDataType. The constructor rejects headers that
 * match none of three location layouts: a single full-location column, chromosome with start and
 * end positions, or a probe id column. buildResult picks a location function for the layout and
 * pairs log-ratio and B-allele regions, while getValues maps only the log-ratio column through
 * either a probe/full-location path or a chromosome/position path. Probe ids are resolved only
 * once setProbeLocations has supplied the id-to-range map.
 */
package app.nexus.process;

import genome.valregs.GenomicRange;
import genome.valregs.RegionFactory;
import genome.model.RegionList;
import genome.model.RegionCollection;
import genome.model.SegmentStats;
import app.util.AppException;
import app.util.InvalidValueException;
import app.util.Mapper;
import app.util.Numbers;
import app.util.TextUtil;

import java.util.Map;
import java.util.Set;

// Converts the rows of a custom data file into genomic regions.
public class CustomDataConverter {

	private CustomDataType columns;
	private Iterable<Map<String, String>> rows;
	private Set<String> columnNames;
	/**
	 * Null until setProbeLocations is called; once set, mapColumn always resolves rows by probe
	 * id.
	 */
	private Map<String, GenomicRange> probeLocations;

	public CustomDataConverter(CustomDataType columns, Iterable<Map<String, String>> rows,
			Set<String> columnHeaders) throws InvalidValueException {

		this.columns = columns;
		this.rows = rows;
		this.columnNames = columnHeaders;

		if (!columns.matchesFullLocation(columnHeaders) &&
				!columns.matchesChromosomeBp(columnHeaders) &&
				!columns.matchesProbe(columnHeaders)) {

			throw new InvalidValueException("Data doesn't contain proper location columns.");
		}
	}

	public void setProbeLocations(Map<String, GenomicRange> probeLocations) {
		this.probeLocations = probeLocations;
	}

	public RegionList<Double> getValues() {
		return mapColumn(new Mapper<String, Double>() {
			@Override
			public Double apply(String value) {
				// Text that does not parse as a number becomes null, so that row is left out of
				// the list.
				return parseDouble(value);
			}
		});
	}

	private Mapper<Map<String, String>, GenomicRange> createLocationFunction() {

		Mapper<Map<String, String>, GenomicRange> locationFunction = null;

		// Layouts are tried in a fixed order, full location first, so a file matching several
		// layouts uses the earliest one; when none matches, the method returns null.
		if (columns.matchesFullLocation(columnNames)) {
			locationFunction = new Mapper<Map<String, String>, GenomicRange>() {
				@Override
				public GenomicRange apply(Map<String, String> row) {
					return parseRange(row.get(fullLocationColumn));
				}
				// Field initializers of the anonymous class run when it is created, so the column
				// name is read once, not per row.
				private String fullLocationColumn = CustomDataConverter.this.columns.getFullLocation();
			};
		} else if (columns.matchesChromosomeBp(columnNames)) {

			locationFunction = new Mapper<Map<String, String>, GenomicRange>() {
				@Override
				public GenomicRange apply(Map<String, String> row) {
					String chr = row.get(chromosomeColumn);
					Double bpstart = parseDouble(row.get(bpStartColumn));
					Double bpend = parseDouble(row.get(bpEndColumn));

					// A missing or non-numeric chromosome, start or end gives no location rather
					// than an error.
					if (chr == null || bpstart == null || bpend == null) {
						return null;
					}

					try {
						return GenomicRange.create(chr, bpstart, bpend);
					} catch (InvalidValueException ex) {
						return null;
					}
				}

				String chromosomeColumn = CustomDataConverter.this.columns.getChromosome();
				String bpStartColumn = CustomDataConverter.this.columns.getBpStart();
				String bpEndColumn = CustomDataConverter.this.columns.getBpEnd();
			};
		} else if (columns.matchesProbe(columnNames) && probeLocations != null) {

			locationFunction = new Mapper<Map<String, String>, GenomicRange>() {
				@Override
				public GenomicRange apply(Map<String, String> row) {
					String probeId = row.get(probeColumn);
					return probeLocations.get(probeId);
				}
				private String probeColumn = CustomDataConverter.this.columns.getProbe();
			};
		}

		return locationFunction;
	}

	public ValuePair buildResult() {

		Mapper<Map<String, String>, GenomicRange> locationFunction = createLocationFunction();

		RegionCollection logRatios = SegmentStats.newListWithCapacity(10000);
		RegionCollection bAlleles = SegmentStats.newListWithCapacity(10000);

		String logRatioColumn = columns.getLogRatio();
		String bAlleleColumn = columns.getBAlleleFreq();

		for (Map<String, String> row : rows) {

			GenomicRange location = locationFunction.apply(row);
			// Rows without a location are skipped. Log ratio and B-allele frequency are then kept
			// independently, each only when finite, so the two lists can differ in length.
			if (location != null) {

				double logRatio = TextUtil.toDouble(row.get(logRatioColumn));
				if (Numbers.isFinite(logRatio)) {
					logRatios.add(RegionFactory.createDoubleRegion(location, logRatio));
				}

				double value = TextUtil.toDouble(row.get(bAlleleColumn));
				if (Numbers.isFinite(value)) {
					bAlleles.add(RegionFactory.createDoubleRegion(location, value));
				}
			}
		}

		return new ValuePair(logRatios.build(), bAlleles.build());
	}

	private <T> RegionList<T> mapColumn(Mapper<String, T> function) {

		String fullLocationColumn = columns.getFullLocation();
		// probe ids or a full location column; otherwise chromosome and bp columns
		boolean needsProbes = (probeLocations != null)
				|| (fullLocationColumn != null && columnNames.contains(fullLocationColumn));

		if (needsProbes)
			return mapByProbe(function);
		else
			return mapByLocation(function);
	}

	private <T> RegionList<T> mapByProbe(Mapper<String, T> mapper) {

		int mapped = 0;
		int unmapped = 0;

		String probeColumn = columns.getProbe();
		String fullLocationColumn = columns.getFullLocation();
		String columnToMap = columns.getLogRatio();
		String missingColumn = null;

		if (columnToMap == null || columnToMap.length() == 0) {
			// An empty or unset log-ratio column name falls back to the header LogRatio.
			columnToMap = "LogRatio";
		}

		// Check column names.
		if (probeLocations != null) {
			if (probeColumn == null) {
				throw new AppException("No Probe column defined.");
			} else if (!columnNames.contains(probeColumn)) {
				throwMissingColumn(probeColumn);
			}
		} else {
			// Without a probe map the full-location column must exist; the first missing column
			// found is the one reported.
			if (!columnNames.contains(fullLocationColumn)) {
				missingColumn = "Full Location";
			} else if (!columnNames.contains(columnToMap)) {
				missingColumn = "LogRatio";
			}

			if (missingColumn != null) {
				throwMissingColumn(missingColumn);
			}
		}

		// build the data list
		RegionCollection regions = SegmentStats.newListWithCapacity(10000);

		for (Map<String, String> row : rows) {
			GenomicRange loc;
			if (probeLocations != null) {
				// Ids not in the map are counted and skipped so their share can be checked after
				// the loop.
				loc = probeLocations.get(row.get(probeColumn));
				if (loc == null) {
					unmapped++;
					continue;
				} else
					mapped++;
			} else {
				loc = parseRange(row.get(fullLocationColumn));
			}

			T value = mapper.apply(row.get(columnToMap));
			if (loc != null && value != null) {
				regions.add(RegionFactory.createRegion(loc, value));
			}
		}

		// check for unmapped values.
		if (probeLocations != null && (mapped + unmapped != 0)) {
			// Integer truncation: 11 unmapped of 200 is 5.5%, truncated to 5, which passes; 12 of
			// 200 gives 6 and throws.
			int errorPct = (int) ((((double) unmapped) / (mapped + unmapped)) * 100);
			if (errorPct > 5) {
				throw new AppException("Unable to map " + errorPct + "% of probe ids");
			}
		}

		return regions.build();
	}


	private <T> RegionList<T> mapByLocation(Mapper<String, T> function) {

		String chrCol = columns.getChromosome();
		String bpStartCol = columns.getBpStart();
		String bpEndCol = columns.getBpEnd();
		String columnToMap = columns.getLogRatio();
		// Holds the first absent column, checked in the order chromosome, start, end, value
		// column.
		String missingColumn = null;

		if (columnToMap == null || columnToMap.length() == 0) {
			columnToMap = "LogRatio";
		}

		// check columns
		if (!columnNames.contains(chrCol)) {
			missingColumn = "Chromosome";
		} else if (!columnNames.contains(bpStartCol)) {
			missingColumn = "BP Start";
		} else if (!columnNames.contains(bpEndCol)) {
			missingColumn = "BP End";
		} else if (!columnNames.contains(columnToMap)) {
			missingColumn = "LogRatio";
		}

		if (missingColumn != null) {
			throwMissingColumn(missingColumn);
		}


		RegionCollection regions = SegmentStats.newListWithCapacity(10000);

		for (Map<String, String> row : rows) {
			String chr = row.get(chrCol);
			Double start = parseDouble(row.get(bpStartCol));
			Double end = parseDouble(row.get(bpEndCol));
			T value = function.apply(row.get(columnToMap));
			// Any null among chromosome, start, end or mapped value drops the row.
			if (chr != null & start != null & end != null && value != null) {

				try {
					regions.add(RegionFactory.createRegion(chr, start, end, value));
				} catch (InvalidValueException e) {
					// rows with an invalid region are skipped
				}
			}
		}

		return regions.build();
	}

	private void throwMissingColumn(String column) {
		// Thrown without a throws clause on any caller, so it reaches the caller of getValues
		// directly.
		throw new AppException(column + " column specified in " + "customdatatypes.txt" + " does not match\n" +
				"any column in the data file.");
	}

	// "chr4:117000000-119000000"
	private GenomicRange parseRange(String location) {
		// Splits "chr4:117000000-119000000" into chromosome and range, then the range into start
		// and end; any other part count, a non-numeric bound or a range GenomicRange rejects
		// yields null.
		String[] end = TextUtil.split(location, ':');
		if (end.length != 2) {
			return null;
		}

		String chr = end[0];
		String[] range = TextUtil.split(end[1], '-');
		if (range.length != 2) {
			return null;
		}

		try {
			return GenomicRange.create(chr, Double.parseDouble(range[0]), Double.parseDouble(range[1]));
		} catch (NumberFormatException ex) {
			return null;
		} catch (InvalidValueException ex) {
			return null;
		}
	}

	private Double parseDouble(String s) {
		try {
			// Double.parseDouble throws NullPointerException on null, so a missing cell and
			// unparseable text both come back as null.
			return Double.parseDouble(s);
		} catch (NullPointerException e) {
			return null;
		} catch (NumberFormatException e) {
			return null;
		}
	}
}
