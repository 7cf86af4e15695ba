/*
 * Builds per-sample binned read ratios from a BAM/SAM or ".depth" file against a pooled reference,
 * and caches them in the sample directory as raw_ratios.bin. load writes that file only when it is
 * absent. writeRawRatios loads the reference bins through readCachedReference, bins the sample's
 * reads into them with this object passed as the LoadListener, then normalizes and writes the
 * counts. loadRawRatios reads the file back and pairs the regions with optional B-allele
 * frequencies. The reference bins and their name persist between calls, so a reference is reread
 * only when the sample's "Pooled Reference" setting changes.
 */
package nexus.io.probeloader;

import genome.valregs.ArrayValue;
import genome.valregs.Region;
import genome.valregs.RegionFactory;
import genome.model.RegionCollection;
import genome.model.SegmentStats;
import genome.model.RegionList;
import bd.bratetix.process.ProcessConfigReader;
import nexus.data.BuildSource;
import nexus.data.Sample;
import app.nexus.io.BafSource;
import nexus.io.bam.BamReferenceCreator;
import nexus.io.bam.LoadListener;
import nexus.io.bam.RegionBins;
import app.nexus.process.ResultSeries;
import app.nexus.process.ValuePair;
import app.ui.InputField;
import app.ui.SubProgress;
import app.util.AppException;
import app.util.ProcessingException;

import htsjdk.samtools.SAMFileReader;
import htsjdk.samtools.SAMFormatException;
import htsjdk.samtools.ValidationStringency;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UTFDataFormatException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BamRatioLoader
		extends AbstractProbeFilter
		implements LoadListener {
	/**
	 * Bins of the loaded pooled reference, keyed by chromosome index; readCachedReference creates
	 * them and the sample's reads are then binned into them.
	 */
	private Map<Integer, RegionBins> binsByChromosome;
	/**
	 * Name of the reference held in binsByChromosome; null forces the next writeRawRatios to
	 * reload it.
	 */
	private String referenceName;
	/**
	 * Reference build of the sample being written; organism and assembly checks and the correction
	 * file use it.
	 */
	private BuildSource sample;
	/**
	 * Read from the reference file; when true, applyCorrectionFile runs after normalization.
	 */
	private boolean correctionEnabled;
	private InputField monitor;
	private final int minCount;
	private final int maxCount;
	/**
	 * Values of zero or less turn BAF off, and loadRawRatios then returns an empty series.
	 */
	private final int snpMode;
	private final File snpFile;
	private InputField progressTracker;
	/**
	 * Set by isSameSource; while true, loadRawRatios may reuse stored "snps" calls instead of
	 * recomputing BAF.
	 */
	private boolean sameSettings = true;


	public BamRatioLoader(
			final File snpFile,
			final int minCount,
			final int maxCount,
			final int snpMode) {
		super();
		this.minCount = minCount;
		this.maxCount = maxCount;
		this.snpMode = snpMode;
		this.snpFile = snpFile;
		// This is a static htsjdk default, so it applies to every SAMFileReader created later, not
		// only to this loader's.
		SAMFileReader.setDefaultValidationStringency(ValidationStringency.SILENT);
	}

	@Override
	public ResultSeries load(Sample sample, InputField monitor) {
		this.monitor = monitor;
		// Binning reports into the first half of the progress range; computeBaf uses the second
		// half.
		progressTracker = new SubProgress(monitor, 0, 0.5);
		try {
			// An existing raw_ratios.bin is read as it is, without binning again.
			if(!hasRawRatioFile(sample)) {
				// the sample hasn't been run before
				writeRawRatios(sample);
			}
			return loadRawRatios(sample);
		}
		catch(final IOException exception) {
			// load declares no checked exceptions, so I/O and processing failures are rethrown as
			// AppException.
			throw new AppException(exception);
		}
		catch(final ProcessingException exception) {
			throw new AppException(exception);
		}
		
	}

	private void writeRawRatios(final Sample sample) throws IOException {
		// Must be set before readCachedReference, which checks the reference organism and assembly
		// against it.
		this.sample = sample.getReference();
		Map<String, String> settings = sample.getSettings();
		String pooledReference = settings.get("Pooled Reference");
		if(referenceName == null || !referenceName.equals(pooledReference)) {
			referenceName = pooledReference;
			boolean loaded = false;
			try {
				readCachedReference();
				loaded = true;
			}
			finally {
				if(!loaded) {
					referenceName = null;
				}
			}
		}
		String filePath = settings.get("File");
		if(filePath == null || filePath.isEmpty()) {
			throw new AppException(ProcessConfigReader.descriptorError(
					"BAM (pooled reference)", sample.getLabel(), "File"));
		}
		File file = new File(filePath);
		// A one-element array serves as a mutable holder, so the total can be handed to the
		// loaders and to normalizeRegions.
		int[] totalReads = { 0 };
		if(filePath.endsWith(".depth")) {
			try {
				BamReferenceCreator.loadDepthFile(file, 0, totalReads, this);
			}
			catch(final EOFException exception) {
				throw new AppException("Invalid depth file: " + filePath);
			}
			catch(final UTFDataFormatException exception) {
				throw new AppException("Invalid depth file: " + filePath);
			}
		}
		else {
			try {
				totalReads[0] = BamReferenceCreator.binBamAlignments(
						file, binsByChromosome, false, this, 0, 1);
			}
			catch(final SAMFormatException exception) {
				throw new AppException(
						"Sample '" + sample.getLabel() + "': BAM/SAM file appears malformed.  " +
								"Please check with ValidateSamFile from Picard.");
			}
		}
		// Same test as isCancelled; on cancel nothing is written, so the next load bins the sample
		// again.
		if(monitor.isEditable()) {
			return;
		}
		// normalizeRegions fills this list, and its size is then passed to applyCorrectionFile.
		List normCoeffs = new ArrayList<>();
		BamReferenceCreator.normalizeRegions(binsByChromosome, totalReads, 0, 0, normCoeffs, false);
		if(correctionEnabled) {
			BamReferenceCreator.applyCorrectionFile(
					binsByChromosome, this.sample, normCoeffs.size(), totalReads.length);
		}
		File rawFile = new File(sample.getDirectory(), "raw_ratios.bin");
		FileOutputStream fileStream = new FileOutputStream(rawFile);
		DataOutputStream out = new DataOutputStream(fileStream);

		// Each chromosome is written as its int index followed by the RegionBins counts;
		// loadRawRatios reads those back as an int region count, then start, end and a float per
		// region.
		for(Map.Entry<Integer, RegionBins> entry : binsByChromosome.entrySet()) {
			out.writeInt(entry.getKey());
			entry.getValue().writeCounts(out, 0);
		}
		out.close();
	}

	/**
	 * Reads the pooled reference file: checks its organism and build against
	 * the sample, then loads the correction flag and the bins of every
	 * chromosome in the file.
	 * 
	 * @return the reference name
	 */
	private String readCachedReference() throws IOException {
		if(referenceName == null || referenceName.isEmpty()) {
			throw new AppException("Sample does not specify a reference file");
		}
		File refFile = new File(BamReferenceCreator.CONSENSUS_DIR, referenceName);
		FileInputStream fileStream = new FileInputStream(refFile);
		DataInputStream in = new DataInputStream(fileStream);
		String refGenome = in.readUTF();
		String build = in.readUTF();
		if(sample.getOrganism().equals(refGenome) &&
				sample.getAssembly().equals(build)) {
			correctionEnabled = in.readBoolean();
			binsByChromosome = new HashMap<Integer, RegionBins>();
			// Reads records until the stream is empty; each starts with a chromosome index, and a
			// repeated index reads into the same RegionBins.
			while(in.available() > 0) {
				int chrIndex = in.readInt();
				RegionBins dataByBin = binsByChromosome.get(chrIndex);
				if(dataByBin == null) {
					dataByBin = new RegionBins(false);
					binsByChromosome.put(chrIndex, dataByBin);
				}
				// A non-null result is an error message and stops the load.
				String errorMsg = dataByBin.readSample(in, 1, 1);
				if(errorMsg != null) {
					throw new AppException("Reference file '" + referenceName +
							"' (chr idx=" + chrIndex + "): " + errorMsg);
				}
			}
			in.close();
			return referenceName;
		}
		else {
			throw new AppException("Reference file organism (" + refGenome + ", " + build + ") " +
					"does not match sample organism (" + sample.getOrganism() + ", " +
					sample.getAssembly() + ")");
		}
	}

	@Override
	public void checkOrganism(String refOrg, String refBuild, File refFile) {
		// Applies the same organism and assembly check to the header of a reference file met
		// during loading.
		if(!sample.getOrganism().equals(refOrg) || !sample.getAssembly().equals(refBuild)) {
			throw new AppException("Reference file organism (" + refOrg + ", " + refBuild + ") " +
					"does not match project organism (" + sample.getOrganism() + ", " +
					sample.getAssembly() + ")");
		}
	}

	@Override
	public void checkBinSize(int refBinSize, File refFile) {}

	@Override
	public boolean isCancelled() {
		// An editable monitor is taken to mean the run was cancelled.
		return monitor.isEditable();
	}

	@Override
	public String loadChromosomeData(
			int chrIndex, DataInputStream in, int levelIndex, int binSize, int refCount)
			throws IOException {
		RegionBins regionBins = binsByChromosome.get(chrIndex);
		if(regionBins == null) {
			// A chromosome with no reference bins is read past, so the stream stays aligned on the
			// next chromosome.
			skipRatioEntries(in, levelIndex > 0);
		}
		else {
			regionBins.readDepths(in, levelIndex, binSize);
		}
		return null;
	}

	@Override
	public void setProgress(double progress) {
		progressTracker.setValue(progress);
	}

	// Skips the entries of a chromosome that the reference has no bins for.
	private void skipRatioEntries(DataInputStream in, boolean readShorts) throws IOException {
		// At level 0 each entry is int, int, float; above level 0 it is int, short, short, float,
		// so both forms take 12 bytes. For example, a count of 3 consumes 4 + 3×12 = 40 bytes.
		for(int regionCount = in.readInt(); regionCount > 0; --regionCount) {
			in.readInt();
			if(readShorts) {
				in.readShort();
				in.readShort();
			}
			else {
				in.readInt();
			}
			in.readFloat();
		}
	}

	private ResultSeries loadRawRatios(final Sample sample) throws IOException, ProcessingException {
		File rawFile = new File(sample.getDirectory(), "raw_ratios.bin");
		FileInputStream fileStream = new FileInputStream(rawFile);
		DataInputStream in = new DataInputStream(fileStream);
		// 1000 is only the starting capacity; the list grows as regions are added.
		RegionCollection regions = SegmentStats.newListWithCapacity(1000);
		while(in.available() > 0) {
			final int chrIndex = in.readInt();
			int regionCount = in.readInt();
			for(; regionCount > 0; --regionCount) {
				int start = in.readInt();
				int end = in.readInt();
				regions.add(RegionFactory.createDoubleRegion(chrIndex, start, end, in.readFloat()));
			}
		}
		in.close();
		RegionList<Double> baf = SegmentStats.emptySeries;
		if(snpMode > 0) {
			// Stored SNP calls are reused only when the file exists and the last isSameSource
			// found matching SNP settings; otherwise BAF is computed from the BAM.
			if(this.sameSettings && sample.getIvgFile("snps").exists()) {
				baf = snpCallValues(sample.loadCalls("snps").allRegions());
			}
			else {
				baf = computeBaf(sample);
			}
		}
		ValuePair data = new ValuePair(regions.build(), baf);
		return new ResultSeries(data);
	}

	/** The stored SNP calls as plain values at the same positions. */
	private static RegionList<Double> snpCallValues(RegionList<ArrayValue> calls) {
		RegionCollection<Double> values = SegmentStats.newListWithCapacity(calls.size());
		for (Region<ArrayValue> call : calls)
			values.add(RegionFactory.createRegion(call.getRegion(), call.getValue().value));
		return values.build();
	}

	private RegionList<Double> computeBaf(Sample sample) throws IOException {
		Map<String, String> settings = sample.buildSampleInfo().fileMap;
		String filePath = settings.get("File");
		// BAF can only be computed from a ".bam" path, so depth-file samples fail here when
		// snpMode is on.
		if(filePath.endsWith(".bam")) {
			if(snpFile.exists()) {
				monitor.setText("Generating BAF for sample " + sample.getLabel());
				return BafSource.readAlleleFrequencies(
						sample.getReference(),
						new File(filePath),
						snpFile.getPath(),
						new SubProgress(monitor, 0.5, 0.5),
						minCount,
						maxCount, snpMode);
			}
			else {
				throw new AppException("Unable to locate snp file " + snpFile.getPath() + " used to obtain BAF.");
			}
		}
		else {
			throw new AppException("Source file " + filePath + " is not a BAM file.");
		}
	}

	private boolean isSameSource(final BamRatioLoader other) {
		try {
			// Canonical paths let different spellings of the same SNP file compare equal.
			sameSettings = snpFile.getCanonicalPath().equals(other.snpFile.getCanonicalPath()) &&
					minCount == other.minCount &&
					maxCount == other.maxCount &&
					snpMode == other.snpMode;
			return sameSettings;
		}
		catch(final IOException exception) {
			throw new AppException(exception);
		}
	}

	@Override
	public boolean isSameKind(final ProbeLoader other) {
		// Because of short-circuiting, sameSettings is updated only when other is a
		// BamRatioLoader.
		if(other instanceof BamRatioLoader &&
				isSameSource((BamRatioLoader) other)) {
			return true;
		}
		return false;
	}


	@Override
	public boolean isSupported(final Sample sample) {
		// A sample is supported if its cached raw_ratios.bin exists, or if its "File" setting
		// names an existing file.
		boolean hasFiles = hasRawRatioFile(sample);
		if(!hasFiles) {
			String filePath = sample.getSettings().get("File");
			if(filePath != null && !filePath.isEmpty()) {
				hasFiles = new File(filePath).exists();
			}
		}
		return hasFiles;
	}

	private boolean hasRawRatioFile(final Sample sample) {
		File rawFile = new File(sample.getDirectory(), "raw_ratios.bin");
		return rawFile.exists();
	}

	@Override
	public void release(final Sample sample) {
		sample.clearUnprotectedFiles();
	}
}
