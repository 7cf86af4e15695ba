/*
 * Packages selected samples of a project into an upload directory as a project metadata file plus
 * per-sample zip archives. prepareUpload first screens each sample's QC counts against
 * MAX_VALUE_COUNT, then calls exportSamples, which builds the project metadata through
 * buildProjectData and buildSampleData; buildSampleData screens each sample's region counts again.
 * Only when no sample has failed does exportSamples write the project file and call exportSample
 * for each sample, which writes the probe and core archives. setDataset must run before
 * prepareUpload, because uploadDir and dataset come from it. failedSamples, sampleNames and
 * sampleCounter are shared by all these steps and keep their contents for the life of the
 * instance.
 */
package app.client.upload;

import genome.valregs.Region;
import genome.valregs.RegionMap;
import genome.model.RegionCollection;
import genome.model.RegionList;
import genome.model.SegmentStats;
import app.client.CallValuesBuilder;
import app.nexus.ui.sampledrilldown.CallInfo;
import app.client.SampleMapBuilder;
import app.framework.ProductInfo;
import app.io.TextMapFile;
import app.io.ZipUtil;
import bd.net.DomainInterface;
import bd.net.cn.DBProject;
import bd.net.cn.DBProjectData;
import bd.net.cn.DBSample;
import bd.net.cn.DBSampleData;
import bd.net.cn.OrganismBuild;
import app.bratetix.FileSpec;
import app.bratetix.io.SampleDescriptor;
import nexus.data.BuildSource;
import nexus.data.Project;
import nexus.data.Sample;
import nexus.data.SampleDetail;
import nexus.data.SampleQcMetrics;
import nexus.data.SampleResults;
import app.ui.FileDialogs;
import app.ui.InputField;
import app.ui.NullTaskMonitor;
import app.util.AppException;
import app.util.ListUtil;
import app.util.MapUtils;
import app.util.ParamMap;
import app.util.Function;
import app.util.UserInputException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class SampleUploader {

	/**
	 * Keys written into dbInfo.txt by writeCoreData, each with the value "true" or "false",
	 * recording which optional data went into the core archive.
	 */
	public static final String probeDataKey = "hasProbeData";
	public static final String snpDataKey = "hasSnpData";
	public static final String mutationDataKey = "hasMutationData";

	/**
	 * Maps an archive kind to its zip file name, so "coredata" gives "coredata.zip" and
	 * "probedata" gives "probedata.zip".
	 */
	private static final Map<String, String> archiveNames = MapUtils.zipLists(ListUtil.listOfArray("coredata", "probedata"), ListUtil.listOfArray("coredata.zip", "probedata.zip"));
	/**
	 * Limit used for the QC aberration and LOH counts in prepareUpload and for the region counts
	 * in buildSampleData; a count of 10001 fails a sample, while 10000 passes.
	 */
	private static final int MAX_VALUE_COUNT = 10000;

	private Project dataset;
	private File uploadDir;
	/**
	 * Set by prepareUpload; null before that call, or after an export that stopped early because
	 * of the progress field.
	 */
	List<File> resultFiles;

	private boolean anonymizeSamples;
	private boolean includeProbes;
	private boolean includeSnps;
	private boolean includeMutations;
	private List<String> includedAttributes;

	/**
	 * Next number for an anonymous name; it starts at 1, so the first name handed out is sample_1.
	 */
	private int sampleCounter;
	/**
	 * Maps a real label to its anonymous name, so buildSampleData and writeCoreData give the same
	 * sample the same name.
	 */
	private HashMap<String, String> sampleNames;
	/**
	 * Labels of samples that exceeded the limit, added by prepareUpload and buildSampleData; once
	 * it holds any entry, later sample data is dropped.
	 */
	private ArrayList<String> failedSamples;

	public SampleUploader(DomainInterface di, boolean anonymize,
			boolean includeProbes, boolean includeSnps, boolean includeMutations) {
		anonymizeSamples = anonymize;
		this.includeProbes = includeProbes;
		this.includeSnps = includeSnps;
		this.includeMutations = includeMutations;
		sampleCounter = 1;
		sampleNames = new HashMap<String, String>();
		failedSamples = new ArrayList<String>();
	}

	public void setIncludedAttributes(List<String> attr) {
		includedAttributes = attr;
	}

	public List<String> getFailedSamples() {
		return failedSamples;
	}

	/** returns the files that should be uploaded */
	public List<File> getResultFiles() {
		return resultFiles;
	}
	
	/** sets the dataset and creates its upload directory */
	public void setDataset(Project t) {
		this.dataset = t;
		// The upload folder sits inside the project's own folder, so clearUploadDir deletes only
		// this subfolder.
		uploadDir = new File(t.getFile(), "upload");
		FileDialogs.ensureDirectory(uploadDir);
	}

	public File getUploadDir() {
		return uploadDir;
	}
	
	public Project getDataset() {
		return dataset;
	}

	/**
	 * With anonymization on, the labels A, B, A give sample_1, sample_2, sample_1, because each
	 * label is stored on first use.
	 */
	private String sampleName(Sample s) {
		if (!anonymizeSamples)
			return s.getLabel();
		else {
			String sn = sampleNames.get(s.getLabel());
			if (sn == null) {
				sn = "sample_" + sampleCounter++;
				sampleNames.put(s.getLabel(), sn);
			}
			return sn;
		}
	}

	/**
	 * Returns the per-sample directories; the list is empty if building the metadata recorded a
	 * failure, and the result is null if the progress field becomes editable. An IOException is
	 * rethrown wrapped in AppException.
	 */
	private List<File> exportSamples(List<Sample> list, InputField progress) throws UserInputException {
		try {
			progress.setText("Compressing data...");
			uploadDir.mkdirs();

			// only write the project file and samples to the upload directory
			// if no sample exceeds the max number of allowed values
			DBProjectData data = buildProjectData(dataset, list);

			List<File> files = new ArrayList<File>();

			if (failedSamples.isEmpty()) {
				TextMapFile.writeFile(projectDir(), data.toMap());

				// The progress fraction goes up once per sample; with 4 samples it reports 0,
				// 0.25, 0.5, 0.75 and 1.
				double i = 0;
				double num = list.size();
				progress.setValue(i);

				for (Sample s : list) {
					File f = exportSample(s);

					files.add(f);
					progress.setValue((++i) / num);
					// The field's editable state is checked after each sample; when it is true the
					// method returns null, leaving the directories already written on disk, and
					// prepareUpload then returns false.
					if (progress.isEditable())
						return null;
				}
			}

			return files;
		} catch (IOException e) {
			throw new AppException(e);
		}
	}

	public void clearUploadDir() {
		if (uploadDir.exists())
			FileDialogs.deleteRecursively(uploadDir);
	}

	/**
	 * Target of the project metadata map written by exportSamples.
	 */
	private File projectDir() {
		return new File(uploadDir, "project");
	}

	// return true if upload could be prepared
	public boolean prepareUpload(List<Sample> list, InputField progress)
			throws UserInputException {
		for (Sample s : list) {
			SampleQcMetrics qc = s.getQcMetrics();
			// Null metrics are skipped, and only a count strictly above the limit marks the sample
			// as failed.
			if ((qc.getTotalCnAberrations() != null && qc
					.getTotalCnAberrations() > MAX_VALUE_COUNT)
					|| (qc.getLoh() != null && qc.getLoh() > MAX_VALUE_COUNT)) {
				failedSamples.add(s.getLabel());
			}
		}

		// return if any samples exceed max value count
		if (!failedSamples.isEmpty()) {
			return false;
		}

		dataset = dataset;

		resultFiles = exportSamples(list, progress);

		// return if any samples exceeded max value count during export
		if (!failedSamples.isEmpty()) {
			return false;
		}

		return (resultFiles != null);
	}

	/**
	 * The target folder is uploadDir/samples/ plus the last name in the sample's own path, so two
	 * samples whose source folders share that name would write to the same target.
	 */
	private File exportSample(Sample s) throws IOException {
		File snpDir = new File(s.getDirectoryPath());
		File sampleDir = new File(new File(uploadDir, "samples"), snpDir
				.getName());
		sampleDir.mkdirs();

		// The SNP flag is true only when SNPs are requested and the sample's "snps" text file
		// exists; it is recorded in dbInfo.txt.
		boolean snpDataWritten = includeSnps
				&& s.getTxtFile("snps").exists();

		File probeArchive = null;
		if (includeProbes) {
			// The probe archive is null when zipFiles returns false, and the core archive then
			// records hasProbeData as false.
			probeArchive = writeProbeData(sampleDir, snpDir, includeSnps);
		}

		// write the core data archive
		writeCoreData(s, sampleDir, probeArchive != null, snpDataWritten,
				includeMutations && s.hasAnalysis());

		return sampleDir;
	}

	/**
	 * Creates a DBProjectData object corresponding to this dataset.
	 * 
	 * @throws IOException
	 */
	private DBProjectData buildProjectData(Project t, List<Sample> list)
			throws IOException {
		// extract species and build info from the project
		BuildSource bs = t.getOrganism();
		OrganismBuild build = new OrganismBuild(bs.getOrganism(),
				bs.getAssembly());

		// build metadata
		Map<String, String> prjMap = new HashMap<String, String>();
		prjMap.put("projectname", t.getName());

		Properties prj = t.getProperties();
		prjMap.put("description", prj.getProperty("description"));
		prjMap.put("keywords", prj.getProperty("keywords"));
		prjMap.put("platforms", prj.getProperty("platforms"));
		prjMap.put("Product version", ProductInfo.getMajorVersionStatic());
		prjMap.put("Product build", ProductInfo.getBuildVersion());

		// The sample count is given to the project, and each sample's ID comes from
		// prj.sampleID(i) in buildSampleData.
		DBProject a = new DBProject("", build, list.size(), prjMap);

		List<DBSampleData> s = new ArrayList<DBSampleData>();
		for (int i = 0; i < list.size(); i++) {
			DBSampleData v = buildSampleData(a, i, list.get(i));

			// Once any sample has failed, no later sample is added; the failing call itself
			// returns null.
			if (failedSamples.isEmpty())
				s.add(v);
		}
		return new DBProjectData(a, s);
	}

	/**
	 * Builds a DBSampleData object from selected call probe regions on a
	 * sample. The result object includes the CallValue objects as well as the
	 * sample metadata.
	 */
	private DBSampleData buildSampleData(DBProject prj, int i, Sample s) {
		ParamMap map = new ParamMap();

		map.put("Name", sampleName(s));
		map.put("Data Type", s.getDataType());

		SampleQcMetrics qc = s.getQcMetrics();

		map.putFloat("Quality", qc.getQuality());
		map.putFloat("Ploidy", qc.getPloidy());
		map.putFloat("Contamination %", qc.getContaminationPercent());
		
		// add summary information
		for (int j = 0; j < SampleQcMetrics.CHIP_SUMMARY_FIELDS.length; j++)
			map.put(SampleQcMetrics.CHIP_SUMMARY_FIELDS[j].label,
					qc.getChipSummaryString(j));

		map.putFloat("% Genome Changed", qc.getLohPercent());
		map.putInteger("One copy gain", qc.getOneCopyGain());
		map.putInteger("One copy loss", qc.getOneCopyLoss());
		map.putInteger("Two or more copy gain", qc.getTwoOrMoreCopyGain());
		map.putInteger("Two copy loss", qc.getTwoCopyLoss());

		if(includeMutations) {
			map.put("Seq. Variation Data Type", s.getMutationProcessingType());
			map.putInteger("Point Mutations", qc.getOneCopyCount());
			map.putInteger("Insertions", qc.getTwoCopyCount());
			map.putInteger("Deletions", qc.getThreeCopyCount());
			map.putInteger("Inversions", qc.getFourCopyCount());
			map.putInteger("Seq. Variants", qc.getFiveCopyCount());
		}

		// add attributes
		Map<String, String> attr = new HashMap<String, String>(
				s.getAttributes().size() * 2);
		for (String key : s.getAttributes().keySet()) {
			if (includedAttributes.contains(key))
				attr.put(key, s.getAttributes().get(key));
		}

		DBSample sample = new DBSample(prj.sampleID(i), map.toMap(), attr);

		SampleDetail gds = SampleResults.createDetail(s);
		RegionMap<Integer> valueCalls = gds.callRegions;
		RegionMap<Integer> vs = gds.valueRegions;

		// Empty defaults, so toCallValues still receives maps when mutations are excluded.
		RegionMap<Integer> mutations = new RegionMap<Integer>(SegmentStats.emptySeries);
		RegionMap<Integer> mutValues = new RegionMap<Integer>(SegmentStats.emptySeries);
		if (includeMutations) {
			mutations = selectBestSegments(gds.mutationRegions);
			mutValues = selectBestSegments(gds.mutationRegions);
		}

		// check vs max value count
		if (valueCalls.countAll() > MAX_VALUE_COUNT
				|| vs.countAll() > MAX_VALUE_COUNT)
			failedSamples.add(s.getLabel());

		// failedSamples is shared across samples, so a failure recorded for an earlier sample also
		// makes this call return null.
		if (failedSamples.isEmpty()) {
			return new DBSampleData(sample, CallValuesBuilder.toCallValues(valueCalls), CallValuesBuilder.toCallValues(vs), 
					SampleMapBuilder.buildSampleMap(s.loadRecords("call notes", CallInfo.callInfoCodec)),
					SampleMapBuilder.buildSampleMap(s.loadRecords("zygosity notes", CallInfo.callInfoCodec)),
					CallValuesBuilder.toCallValues(mutations), CallValuesBuilder.toCallValues(mutValues));
		} else
			return null;
	}
	
	/** Walks the regions of each chromosome in a RegionMap and collects every
	 * region that exceeds the previously collected one of that chromosome.
	 * @param regions the RegionMap to select from
	 * @return a RegionMap of the collected regions */
	private RegionMap<Integer> selectBestSegments(RegionMap<Integer> regions) {
		// For values 3, 1, 5, 4 in order, the walk collects 3 and then 5.
		RegionCollection<Integer> mutations = SegmentStats.newList();

		for (Integer chrom : regions.chromosomeIds()) {
			RegionList<Integer> lohSet = regions.regionsOf(chrom);
			Region<Integer> best = null;
			for (Region<Integer> r : lohSet) {
				if (best == null || best.getValue() < r.getValue()) {
					best = r;
					mutations.add(best);
				}
			}
		}
		return new RegionMap<Integer>(mutations.build());
	}

	/** returns the file that contains all core data */
	private File writeCoreData(Sample s, File destDir, boolean writeProbeData,
			boolean writeSnpData, boolean writeMutationData) throws IOException {
		// This is the sample's source folder; destDir is the upload target.
		File sampleDir = new File(s.getDirectoryPath());

		File sampleArchive;
		// write db info
		Properties prop = new Properties();
		prop.setProperty(probeDataKey, Boolean.toString(writeProbeData));
		prop.setProperty(snpDataKey, Boolean.toString(writeSnpData));
		prop.setProperty(mutationDataKey, Boolean.toString(writeMutationData));
		// dbInfo.txt and descriptor.set sit at the top of uploadDir and are overwritten for each
		// sample, so each pair must be zipped before the next sample is exported.
		File dbFile = new File(uploadDir, "dbInfo.txt");
		app.io.BasePanel.writeProperties(prop, dbFile);

		// write descriptor file
		FileSpec fs = s.buildSampleInfo();
		// Write only the included attributes
		Map<String, String> attr = MapUtils.filterEntries(
				fs.attributes,
				new Function<Map.Entry<String, String>, Boolean>() {
					@Override
					public Boolean apply(Map.Entry<String, String> arg) {
						return includedAttributes.contains(arg.getKey());
					}
				});
		// Rebuilds the spec with only the included attributes, putting the other maps into new
		// HashMaps.
		fs = new FileSpec(fs.name, attr, fs.folder, new HashMap<String, String>(
				fs.options), new HashMap<String, String>(fs.fileMap),
				new HashMap<String, String>(fs.extra));
		File descFile = new File(uploadDir, "descriptor.set");
		// Writes the sample name under "Sample Name", using the anonymous name when anonymization
		// is on.
		SampleDescriptor.writeSampleFile(descFile, fs, "Sample Name",
				sampleName(s));

		// pack files into zip
		List<String> fileNames = new ArrayList<String>();
		String[] coreFiles = { "calls.txt", "callthresholds.txt",
				"segments.ivg", "settings.xml",
				"snpsegments.ivg", "zygosity.txt",
				"zygositythresholds.txt",
				"call notes.txt", "zygosity notes.txt" };
		Collections.addAll(fileNames, coreFiles);
		if (writeMutationData) {
			String[] mutationFiles = { "mutation notes.txt",
					"settings-mutation.xml",
					"raw-mutation.txt",
					"calls-mutation.txt",
					"descriptor-mutation.set" };
			Collections.addAll(fileNames, mutationFiles);
		}

		// Names with no matching file in the source folder are skipped.
		List<File> files = existingFiles(sampleDir, fileNames
				.toArray(new String[0]));
		files.add(dbFile);
		files.add(descFile);

		sampleArchive = new File(destDir, archiveNames.get("coredata"));
		zipFiles(sampleArchive, files);

		return sampleArchive;
	}

	/**
	 * Keeps the order of names and returns a mutable list, so callers can append more files to it.
	 */
	private static ArrayList<File> existingFiles(File dir, String[] names) {
		ArrayList<File> list = new ArrayList<File>();
		for (String n : names) {
			File f = new File(dir, n);
			if (f.exists())
				list.add(f);
		}
		return list;
	}

	private File writeProbeData(File destDir, File sampleDir,
			boolean writeSnpData) throws IOException {
		// snps.ivg is packed only when SNP data is included.
		String[] probeFiles = writeSnpData ? new String[] {
				"probes.ivg", "snps.ivg",
				"combinedprobes.ivg" }
				: new String[] { "probes.ivg",
						"combinedprobes.ivg" };

		File probeArchive = new File(destDir, archiveNames.get("probedata"));
		// Returns null when ZipUtil.zip reports false for the probe archive.
		if (zipFiles(probeArchive, existingFiles(sampleDir, probeFiles)))
			return probeArchive;
		else
			return null;
	}

	private static boolean zipFiles(File zipFile, List<File> files)
			throws IOException {
		// Each file is stored in the archive under its bare name, without a folder path.
		List<String> fileNames = new ArrayList<String>();
		for (File f : files)
			fileNames.add(f.getName());

		// A NullTaskMonitor is passed, so zipping reports no progress.
		return ZipUtil.zip(zipFile, files, fileNames, new NullTaskMonitor());
	}
}
