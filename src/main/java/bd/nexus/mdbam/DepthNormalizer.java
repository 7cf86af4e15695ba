/*
 * Turns a sample's raw read depth into bias-corrected log2 ratios against a reference of binned
 * median counts. create first checks that the reference's species and build match the sample, then
 * builds one DepthBin per reference bin, adds the sample's raw depth counts into the covering
 * bins, and finally converts each group of bins to one log2 ratio. The bins are held twice: a
 * per-chromosome TreeMap keyed by start is used for lookup while adding depth, and a
 * per-chromosome array of groups, holding the same objects, is used for summing. The ratios go
 * through QuadraticCorrector, and the finished values become a region list along with the
 * percentage of NaN values.
 */
package bd.nexus.mdbam;

import genome.valregs.RegionFactory;
import genome.model.ChromosomeInfo;
import genome.model.RegionCollection;
import genome.model.RegionList;
import genome.model.SegmentStats;
import nexus.data.BuildSource;
import bd.nexus.ui.loader.MultiscaleSamplePanel;
import app.ui.InputField;
import app.util.AppException;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

public class DepthNormalizer {

	private static final double LOG2 = Math.log(2.0);
	/**
	 * Floor on the ratio, so no log2 value is below -5.
	 */
	private static final double MIN_RATIO = 1 / 32d;
	/**
	 * Returned by create when the progress field is editable at one of its checkpoints.
	 */
	private static final DepthNormalizer EMPTY = new DepthNormalizer(SegmentStats.emptySeries, 0);

	private final RegionList<Double> values;
	private final double nanPercent;

	/**
	 * Instances come only from create, either this EMPTY result or normalize's output.
	 */
	private DepthNormalizer(RegionList<Double> values, double nanPercent) {
		this.values = values;
		this.nanPercent = nanPercent;
	}

	public RegionList<Double> getValues() {
		return values;
	}

	public double getNanPercent() {
		return nanPercent;
	}

	/**
	 * Each stage reports progress through textDest and checks isEditable before going on. Read
	 * errors on the reference or the sample are turned into AppException messages that name the
	 * path.
	 */
	public static DepthNormalizer create(BuildSource source, Path referencePath, Path samplePath, InputField textDest) {
		ChromosomeInfo[] chromosomes;
		ParsedSample parsedSample;
		MdBamConfig bamSettings;

		try {
			//
			// Parse reference
			//
			ArrayList<String> headerLines = BamHeaders.readHeaderLines(referencePath);
			bamSettings = new MdBamConfig(headerLines);
			bamSettings.setBamReferencePath(referencePath);

			//
			// Verify reference matches sample
			//
			String sampleSpecies = source.getOrganism();
			String sampleBuild = source.getAssembly();
			if (!sampleSpecies.equals(bamSettings.getGenomeSpecies())) {
				String msg = "Sample species (" + sampleSpecies + ") doesn't match reference file species (" +
						bamSettings.getGenomeSpecies() + ")";
				throw new AppException(msg);
			}
			if (!sampleBuild.equals(bamSettings.getGenomeBuild())) {
				String msg = "Sample genome build (" + sampleBuild + ") doesn't match reference file genome build (" +
						bamSettings.getGenomeBuild() + ")";
				throw new AppException(msg);
			}

			chromosomes = source.getChromosomes();

			//
			// Parse reference bins (and create parallel collection of counts)
			//
			if (textDest.isEditable()) {
				// Returns the empty result without parsing the reference bins.
				return EMPTY;
			}
			textDest.setText("Reading reference");
			parsedSample = parse(source, bamSettings);
		} catch (IOException ex) {
			throw new AppException("Unable to read reference (" + referencePath + "):" + ex.getMessage());
		}

		//
		// Sum overlapping counts
		//
		if (textDest.isEditable()) {
			return EMPTY;
		}
		try {
			// The sample path must pass the panel's depth filter before any depth is read.
			if (!MultiscaleSamplePanel.DEPTH_FILTER.accept(samplePath.toFile())) {
				throw new AppException("Unrecognized sample file extension (" + samplePath + ")");
			}
			textDest.setText("Adding raw depth counts");
			addRawDepth(parsedSample.binsByChrom, chromosomes, bamSettings, samplePath);
		} catch (IOException ex) {
			throw new AppException("Unable to read sample file (" + samplePath + "): " + ex.getMessage());
		}

		//
		// Calculate and return normalized log-ratios
		//
		if (textDest.isEditable()) {
			return EMPTY;
		}
		textDest.setText("Converting counts to log-ratios");
		// The number of systematic-correction parameters becomes the degree handed to the
		// corrector.
		return normalize(bamSettings.getMinimumBinWidth(), bamSettings.getSysCorrParams().size(), source,
				parsedSample.table, parsedSample.countsByChrom);
	}

	/**
	 * Builds, for each chromosome in the reference, one array of DepthBins per bin group. The
	 * lookup map and the group arrays hold the same bin objects, so counts added through one are
	 * seen through the other.
	 */
	private static ParsedSample parse(BuildSource source, MdBamConfig bamSettings)
			throws IOException {
		ChromosomeInfo[] chromosomes = source.getChromosomes();
		ReferenceBinGroups genomeTable = new ReferenceBinGroups(bamSettings, source);
		genomeTable.load(bamSettings.getBamReferencePath());
		HashMap<String, TreeMap<Integer, DepthBin>> sampleChromTable = new HashMap<>(chromosomes.length);
		HashMap<String, DepthBin[][]> countsByChrom = new HashMap<>(chromosomes.length);

		for (Map.Entry<String, ArrayList<BinStats>> entry : genomeTable.chromEntries()) {
			String chrName = entry.getKey();
			ArrayList<BinStats> binGroups = entry.getValue();
			int numberOfGroups = binGroups.size();

			TreeMap<Integer, DepthBin> equalBinsTable = new TreeMap<>();
			DepthBin[][] parallelArray = new DepthBin[numberOfGroups][];

			for (int i = 0; i < numberOfGroups; ++i) {
				BinStats binGroup = binGroups.get(i);
				int numberOfBins = binGroup.getCount();
				int[] starts = binGroup.getStarts();
				int[] ends = binGroup.getEnds();

				DepthBin[] bins = new DepthBin[numberOfBins];
				for (int k = 0; k < numberOfBins; ++k) {
					int start = starts[k];
					int end = ends[k];
					// Only the first bin of a group carries the group's score as its median count;
					// the others get 0, which normalize then checks.
					double medianCount = (k == 0) ? binGroup.getScore() : 0;
					DepthBin depthBin = new DepthBin(start, end, medianCount);

					// Bin starts must be unique within a chromosome, since the TreeMap is keyed by
					// start and floorEntry lookups depend on that.
					if (equalBinsTable.put(start, depthBin) != null) {
						throw new AppException("Duplicate sample bin start (" + start + ")");
					}

					bins[k] = depthBin;
				}
				parallelArray[i] = bins;
			}

			if (sampleChromTable.put(chrName, equalBinsTable) != null) {
				throw new AppException("Duplicate chromosome (" + chrName + ")");
			}

			if (countsByChrom.put(chrName, parallelArray) != null) {
				throw new AppException("Duplicate chromosome (" + chrName + ")");
			}
		}

		return new ParsedSample(genomeTable, sampleChromTable, countsByChrom);
	}

	/**
	 * The depth array holds start and count pairs at even and odd positions. Each raw bin spans
	 * minimumBinWidth bases and is added only to the reference bin that contains it whole.
	 */
	private static void addRawDepth(HashMap<String, TreeMap<Integer, DepthBin>> sampleTable,
									ChromosomeInfo[] chromosomes, MdBamConfig bamSettings, Path samplePath)
			throws IOException {
		int minimumBinWidth = bamSettings.getMinimumBinWidth();
		RawDepthLoader depthFile = new RawDepthLoader(bamSettings, chromosomes, samplePath);

		for (Map.Entry<String, TreeMap<Integer, DepthBin>> entry : sampleTable.entrySet()) {
			String chrName = entry.getKey();
			int[] depth = depthFile.get(chrName);
			if (depth == null) {
				// No depth for this chromosome
				continue;
			}

			TreeMap<Integer, DepthBin> chrSeries = entry.getValue();
			for (int i = 0; i < depth.length; i += 2) {
				int start = depth[i];
				long count = depth[i + 1];
				int end = start + minimumBinWidth - 1;

				// Finds the reference bin with the greatest start not past the raw start. With
				// width 1000, a raw bin at 5000 ends at 5999: a reference bin 5000-5999 takes it,
				// but one at 5000-5499 does not.
				Map.Entry<Integer, DepthBin> bin = chrSeries.floorEntry(start);
				if (bin == null) {
					// The raw bin lies before the first reference bin of the chromosome.
					continue;
				}

				DepthBin depthBin = bin.getValue();
				if (start < depthBin.getStart()) {
					throw new IllegalStateException("Raw depth bin starts before reference bin");
				}
				if (end > depthBin.getEnd()) {
					continue;
				}

				depthBin.addCount(count);
			}
		}
	}

	/**
	 * Gives the expected count per minimum-width bin: the total binned count spread evenly over
	 * the genome. For example, width 1000, 6,000,000 counts and a genome length of 3,000,000,000
	 * give 2.
	 */
	private static double computeScale(int minimumBinWidth, BuildSource source, HashMap<String, DepthBin[][]> bins) {
		long sumBinnedCounts = 0;
		for (DepthBin[][] chrSequence : bins.values()) {
			for (DepthBin[] binGroup : chrSequence) {
				for (DepthBin bin : binGroup) {
					sumBinnedCounts += bin.getCount();
				}
			}
		}

		// A zero total would make the scale zero and every ratio a division by zero, so it is
		// rejected.
		if (sumBinnedCounts <= 0) {
			String msg = "Unable to calculate normalization: sample has no binnable reads (" + sumBinnedCounts + ")";
			throw new AppException(msg);
		}

		return minimumBinWidth * sumBinnedCounts / source.getGenomeLength();
	}

	/**
	 * Produces one value per bin group, walking chromosomes in the build's order so that a
	 * chromosome's position in that array becomes its region index.
	 */
	private static DepthNormalizer normalize(int minimumBinWidth, int polynomialDegree, BuildSource source,
											 ReferenceBinGroups genomeTable, HashMap<String, DepthBin[][]> bins) {
		ChromosomeInfo[] chromosomes = source.getChromosomes();
		double scale = computeScale(minimumBinWidth, source, bins);

		//
		// Convert counts to log2-ratios
		//
		HashMap<String,double[]> valuesTable = new HashMap<>(bins.size());
		for (ChromosomeInfo chromInfo : chromosomes) {
			String chrName = chromInfo.name;
			DepthBin[][] chrBins = bins.get(chrName);
			if (chrBins == null) {
				continue;
			}
			double[] values = new double[chrBins.length];
			valuesTable.put(chrName, values);

			for (int i = 0; i < chrBins.length; ++i) {
				DepthBin[] binGroup = chrBins[i];
				DepthBin firstBin = binGroup[0];
				// A group's reference is its first bin's median count, and its sample count is the
				// sum over all bins in the group.
				double refCount = firstBin.getMedianCount();
				long sampleCount = firstBin.getCount();

				//
				// All bins after the first one should have a reference count of zero
				//
				for (int k = 1; k < binGroup.length; ++k) {
					DepthBin bin = binGroup[k];
					if (bin.getMedianCount() != 0) {
						throw new AppException("Only first sample bin should have reference count");
					}
					sampleCount += bin.getCount();
				}

				//
				// The first bin of each group should have a median count
				//
				if (refCount == 0) {
					throw new AppException("Unexpected binGroup with median-count = 0");
				}

				//
				// Divide the scaled sample total by the reference median count and take the log2.
				// Round all ratios < (1/32) up to (1/32)
				//
				double ratio = sampleCount / scale / refCount;
				if (ratio < MIN_RATIO) {
					ratio = MIN_RATIO;
				}
				values[i] = Math.log(ratio) / LOG2;
			}
		}

		//
		// Correct the log-ratios
		//
		QuadraticCorrector corrector = new QuadraticCorrector(polynomialDegree, genomeTable, valuesTable);
		// Corrects the arrays in valuesTable in place; the loop below reads them after this call.
		corrector.correct();

		//
		// Count the number of values
		//
		int valuesCount = 0;
		for (double[] vector : valuesTable.values()) {
			valuesCount += vector.length;
		}
		RegionCollection resultBuilder = SegmentStats.newListWithCapacity(valuesCount);

		//
		// Copy the values into a RegionList object
		//
		int sumValueCount = 0, sumNanCount = 0;
		for (int chrom = 0, n = chromosomes.length; chrom < n; ++chrom) {
			String chrName = chromosomes[chrom].name;
			ArrayList<BinStats> binGroups = genomeTable.getBinGroups(chrName);
			double[] values = valuesTable.get(chrName);
			if (values == null) {
				continue;
			}

			for (int i = 0; i < values.length; ++i) {
				double value = values[i];
				sumValueCount++;

				if (Double.isNaN(value)) {
					sumNanCount++;
					// NaN values are counted for the percentage but get no region.
					continue;
				}

				// Value i belongs to the reference's group i, and its region runs from the group's
				// first start to its last end.
				BinStats binGroup = binGroups.get(i);
				resultBuilder.add(RegionFactory.createDoubleRegion(chrom, binGroup.getFirstStart(),
						binGroup.getLastEnd(), value));
			}
		}

		double nanPercent;
		if (sumValueCount == 0) {
			nanPercent = 0.0;
		} else {
			// For example, 5 NaN values out of 200 give 2.5.
			nanPercent = sumNanCount * 100.0 / sumValueCount;
		}

		return new DepthNormalizer(resultBuilder.build(), nanPercent);
	}

	/**
	 * Holds parse's outputs: the reference groups and the two views of the same DepthBins.
	 */
	private static class ParsedSample {
		final ReferenceBinGroups table;
		final HashMap<String, TreeMap<Integer, DepthBin>> binsByChrom;
		final HashMap<String, DepthBin[][]> countsByChrom;

		ParsedSample(ReferenceBinGroups table, HashMap<String, TreeMap<Integer, DepthBin>> binsByChrom,
					 HashMap<String, DepthBin[][]> countsByChrom) {
			this.table = table;
			this.binsByChrom = binsByChrom;
			this.countsByChrom = countsByChrom;
		}
	}

	/**
	 * One reference bin with its fixed span and median count, plus the sample count added to it by
	 * addRawDepth.
	 */
	private static class DepthBin {
		private final int start, end;
		private final double medianCount;
		private long count;

		DepthBin(int start, int end, double medianCount) {
			this.count = 0;
			this.start = start;
			this.end = end;
			this.medianCount = medianCount;
		}

		int getStart() {
			return start;
		}

		int getEnd() {
			return end;
		}

		double getMedianCount() {
			return medianCount;
		}

		long getCount() {
			return count;
		}

		void addCount(long count) {
			this.count += count;
		}
	}
}
