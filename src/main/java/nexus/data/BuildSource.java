package nexus.data;

import genome.valregs.GenericRegion;
import genome.valregs.GenomicRange;
import genome.valregs.Region;
import genome.valregs.RegionFactory;
import genome.valregs.RegionMap;
import genome.model.ChromosomeInfo;
import genome.model.Genome;
import genome.model.RegionCollection;
import genome.model.RegionList;
import genome.model.SegmentStats;
import app.framework.SilentException;
import app.io.TextTableReader;
import bd.bratetix.annotations.AnnotationTable;
import bd.bratetix.annotations.SelectionStore;
import bd.bratetix.annotations.UserSetLoader;
import bd.nexus.data.organsim.ExonIndex;
import bd.nexus.data.organsim.LineSink;
import bd.nexus.data.organsim.ProbeMappingRegistry;
import bd.nexus.data.organsim.Transcript;
import bd.nexus.data.organsim.TranscriptLoader;
import app.nexus.io.CustomTrack;
import nexus.ui.options.OptionsManager;
import app.ui.ApplicationUi;
import app.ui.FileDialogs;
import app.ui.NullTaskMonitor;
import app.ui.ProgressHandler;
import app.util.AppException;
import app.util.InvalidLocationException;
import app.util.MapUtils;
import app.util.Pair;
import app.util.PropertyStore;
import app.util.TabularFile;
import app.util.TextUtil;
import app.util.UserInputException;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Aggregates access to the static annotation resources of an organism and assembly in the
 * "Organisms" folder: chromosome bands, gene sets, CNV tracks, miRNA annotations, gene
 * annotations, user sets and custom tracks.  This class also exposes utility methods for
 * dealing with chromosome identities and coordinates.
 */
public class BuildSource implements Genome {
	public final static String BIOLOGICAL_PROCESS = "Biological Process";
	public final static String CELLULAR_COMPONENT = "Cellular Component";
	public final static String MOLECULAR_FUNCTION = "Molecular Function";

	public static final String ORGANISMS_DIR = "Organisms";
	public static final String MIRNAS_FILE = "mirnas.txt";
	private static final String CHR_ALIASES_FILE = "chr_aliases.txt";
	public final static String GENES_FILE = "genes.txt";
	public final static String REFSEQ_GENES_FILE = "refseq_genes.txt";
	public static final String SYSTEMATIC_CORRECTION_DIR = "SystematicCorrection";
	public final static String HUMAN = "Human";

	public final static List<String> MITOCHONDRIAL_NAMES = Arrays.asList(
			"chrMT", "chrM", "MT", "M");

	private static final String SYMBOL_COLUMN = "Symbol";

	/**
	 * Cached instance for the most recently requested organism and assembly.
	 */
	private static BuildSource instance;

	private final File organismDir;
	private final String organism;
	private final String assembly;

	private final ChromosomeInfo[] bands;

	private final double[] cumulativeLengths;

	private final String[] chromosomeNames;

	private final Map<String, String> chrAliases;

	private ExonIndex geneSet;

	private TrackTable cnvTrack;

	private final RegionMap<String> mirnas;

	private final Map<String, Integer> chrIndex;

	private AnnotationTable<String> annotations;

	private AnnotationTable<GenomicRange> positionAnnotations;

	private UserSetLoader userSets;

	private Properties geneBases;

	private ProbeMappingRegistry probeMappings;

	private Properties regionBases;

	private Pair<String, String> cnvLinks;

	private CnvSourceIndex genesDb;

	private String cnvTrackName;

	private LineSink settings;

	private CustomTrackStore variantSource;

	private String geneFileName;

	private boolean refSeqOnly;

	private static BuildSource currentInstance;

	public static BuildSource getCurrentInstance() {
		return currentInstance;
	}

	/**
	 * Constructs a new annotation object for an organism/assembly pair.
	 * @param organismName
	 *         the folder name of the organism for the constructed object
	 * @param assemblyName
	 *         the folder name of the genomic assembly for the constructed object
	 * @param lineSink
	 *         for helping the construction remember the last-loaded CNV and gene annotation data
	 */
	private BuildSource(String organismName, String assemblyName, LineSink lineSink) {
		organism = organismName;
		assembly = assemblyName;
		// ORGANISMS_DIR is relative, so the folder resolves against the working directory at
		// construction time and stays fixed from then on.
		organismDir = new File(new File(ORGANISMS_DIR, organism).getAbsoluteFile(), assembly);
		try {
			// Order matters here. Offsets, names and the name index all derive from the bands, and
			// the gene loader and miRNA parser below look chromosomes up in chrIndex.
			bands = ChromosomeInfo.read(new File(organismDir, "cytoband.txt"));
			cumulativeLengths = computeCumulativeLengths(bands);
			chromosomeNames = namesOf(bands);
			chrIndex = MapUtils.arrayToIndexMap(chromosomeNames);
			chrAliases = readChrAliases(new File(organismDir, CHR_ALIASES_FILE));

			// Must be set before loadGeneSet and getCnvTrack, which both read it.
			settings = lineSink;
			geneSet = loadGeneSet();

			// fall back to the default CNV source when the remembered one is not available
			if (settings != null) { 
				if (!getCnvSourceIndex().containsSource(settings.getSource())) {
					settings.setSource("Database of Genomic Variants (Toronto)");
				}
				cnvTrackName = settings.getSource();
			}
			// cnvTrack is still null here, so this always loads the remembered source.
			cnvTrack = getCnvTrack();
			mirnas = loadRegions(new File(organismDir, MIRNAS_FILE));
			annotations = loadAnnotations(new File(organismDir, "annotations.txt"));
			initUserSets();
			geneBases = PropertyStore.load(new File(organismDir, "genebases.txt"));
			regionBases = PropertyStore.load(new File(organismDir, "regionbases.txt"));
		} catch (IOException e) {
			System.err.println(e.getMessage());
			throw new AppException("Annotation files for " + organismName + ' ' + 
					assemblyName + " are missing.");
		}
		currentInstance = this;
		// Positions throughout the program are read against the build loaded last.
		GenomicRange.setOrganism(this);
	}

	private static Map<String, String> readChrAliases(File file) {
		// A missing alias file is allowed; lookups then fall back to exact and "chr"-prefixed
		// names only.
		if (!file.exists()) {
			return new HashMap<String, String>(0);
		}
		try {
			String[][] rows = TabularFile.readRows(file.getPath());
			HashMap<String, String> aliases = new HashMap<String, String>();
			// Row 0 is a header. Rows with fewer than two columns are skipped, both columns are
			// normalised to "chr" form, and a repeated source name keeps the last target.
			for (int i = 1; i < rows.length; i++) {
				if (rows[i].length >= 2) {
					aliases.put(chrName(rows[i][0]), chrName(rows[i][1].toUpperCase()));
				}
			}
			return aliases;
		} catch (IOException e) {
			throw new RuntimeException("Unable to read " + CHR_ALIASES_FILE);
		}
	}

	/**
	 * Returns the cached instance, creating a new one when the organism or assembly differ.
	 */
	public static BuildSource getOrCreate(String organismName, String assemblyName, 
			LineSink lineSink) {
		// A cached instance is reused for the same organism and assembly even when a different
		// lineSink is passed; that sink is then ignored.
		if (instance == null || !instance.getOrganism().equals(organismName) || 
				!instance.getAssembly().equals(assemblyName)) {
			instance = new BuildSource(organismName, assemblyName, lineSink);
		}
		return instance;
	}

	public static String[] listOrganisms() {
		File dir = new File(ORGANISMS_DIR);
		return dir.exists() ? FileDialogs.listSubdirectoryNames(dir) : new String[0];
	}

	/**
	 * The organisms that have the named assembly.
	 */
	public static String[] getOrganismsFor(String assembly) {
		List<String> result = new ArrayList<String>();
		for (String organism : listOrganisms()) {
			if (Arrays.asList(listAssemblies(organism)).contains(assembly))
				result.add(organism);
		}
		return result.toArray(new String[0]);
	}

	public static String[] listAssemblies(String organism) {
		return FileDialogs.listSubdirectoryNames(new File(ORGANISMS_DIR, organism));
	}

	private static double[] computeCumulativeLengths(ChromosomeInfo[] bands) {
		// One slot longer than bands. Entry i is the genome-wide start of chromosome i and the
		// last entry is the genome length, so sizes 100 and 150 give {0, 100, 250}.
		double[] computedLengths = new double[bands.length + 1];
		for (int i = 0; i < bands.length; i++) {
			computedLengths[i + 1] = computedLengths[i] + bands[i].size;
		}
		return computedLengths;
	}

	/**
	 * Lists the custom track names of this organism folder.
	 * @param isOrdered
	 *         whether to list them in order.
	 * @return an array of custom track names
	 */
	public String[] listTrackNames(boolean isOrdered) {
		return getCustomTrackStore().listTrackNames(isOrdered);
	}

	public String[] getCustomTrackBaseNames() {
		String[] names = listCustomMarkFiles();
		for (int i = 0; i < names.length; i++) {
			// The filter guarantees a ".txt" suffix in any case, so four characters come off:
			// "Track.TXT" gives "Track".
			names[i] = names[i].substring(0, names[i].length() - 4);
		}
		return names;
	}

	private String[] listCustomMarkFiles() {
		File dir = new File(organismDir, "custommarks");
		return dir.exists() && dir.isDirectory() ? dir.list(
				new FilenameFilter() {
					@Override
					public boolean accept(File dir, String name) {
						return name.toLowerCase().endsWith(".txt");
					}
				}) : new String[0];
	}

	public File getOrganismDir() {
		return organismDir;
	}

	private CustomTrackStore getCustomTrackStore() {
		if (variantSource == null) {
			variantSource = new CustomTrackStore(organismDir);
		}
		return variantSource;
	}

	public CustomTrack getCustomTrack(String name) {
		return getCustomTrackStore().getCustomTrack(name);
	}

	public List<int[]> getPositionsOrNull(String trackName) {
		try {
			return getCustomTrackStore().getPositions(trackName);
		} catch (IOException e) {
			// Read failures are swallowed, so callers must treat null as no positions.
			return null;
		}
	}

	/**
	 * The positions of the given binary position file as one-base regions, each valued by its own
	 * range, or null when the file gives no positions.
	 */
	public RegionMap<GenomicRange> getSnpRegions(String trackName) {
		List<int[]> positions = getPositionsOrNull(trackName);
		if (positions == null || positions.isEmpty()) return null;
		RegionCollection<GenomicRange> regions = SegmentStats.newList();
		for (int chr = 0; chr < positions.size(); chr++) {
			for (int position : positions.get(chr)) {
				GenomicRange range = new GenomicRange(chr, position, position);
				regions.add(new GenericRegion<GenomicRange>(range, range));
			}
		}
		return new RegionMap<GenomicRange>(regions.build());
	}

	public List<int[]> getPositions(String trackName) throws IOException {
		return getCustomTrackStore().getPositions(trackName);
	}

	public void importFile(String filePath, ProgressHandler handler) {
		getCustomTrackStore().importFile(filePath, handler);
	}

	public String resolveChromosome(String chrLabel) {
		if (chrLabel == null) {
			return null;
		}
		// Labels that indexOf has cached are found here and returned unchanged rather than in
		// their "chr" form.
		if (chrIndex.containsKey(chrLabel)) {
			return chrLabel;
		}
		// Tries only the exact label and "chr" plus the upper-cased label. So "x" resolves to
		// "chrX", but "chrx" and aliases do not.
		String key  = "chr" + chrLabel.toUpperCase();
		if (chrIndex.containsKey(key)) {
			return key;
		}
		return null;
	}

	/**
	 * @param chromosomeIndex
	 * @return chromosome name
	 */
	@Override
	public String getName(int chromosomeIndex) {
		// Out-of-range indices yield a made-up name, so 30 gives "chr30", which need not be a key
		// of chrIndex.
		return chromosomeIndex >= 0 && chromosomeIndex < bands.length ? bands[chromosomeIndex].name : 
			"chr" + chromosomeIndex;
	}

	/**
	 * 
	 * @param bands
	 * @return list of chromosome names
	 */
	private static String[] namesOf(ChromosomeInfo[] bands) {
		String[] names = new String[bands.length];
		for (int i = 0; i < names.length; i++) {
			names[i] = bands[i].name;
		} 
		return names;
	}

	/** The chromosomes as read from cytoband.txt */
	@Override
	public ChromosomeInfo[] getChromosomes() {
		return bands;
	}

	@Override
	public String[] getNames() {
		return chromosomeNames;
	}

	Map<String, Integer> getChrIndex() {
		return chrIndex;
	}

	public int getChromosomeCount() {
		return chromosomeNames.length;
	}

	@Override
	public ChromosomeInfo getChromosome(int chrIndex) {
		return bands[chrIndex];
	}

	@Override
	public ChromosomeInfo getChromosome(String name) {
		Integer index = chrIndex.get(name);
		if (index == null) {
			return null;
		}
		return bands[index.intValue()];
	}

	public ChromosomeInfo[] excludeChromosomes(List<String> excludedNames) {
		List<ChromosomeInfo> chromosomeList = new ArrayList<ChromosomeInfo>();
		for (ChromosomeInfo band : bands) {
			// Names must match exactly, and chromosome order is kept.
			if (excludedNames.indexOf(band.name) == -1) {
				chromosomeList.add(band);
			}
		}
		return chromosomeList.toArray(new ChromosomeInfo[0]);
	}

	/**
	 * @param start
	 *          exclusive limit chromosome
	 * @param end
	 *          exclusive limit chromosome
	 * @return array of chromosomes between start and end
	 */
	public ChromosomeInfo[] getChromosomesBetween(String start, String end) {
		// Both names must be exact keys of chrIndex. An unknown name yields null, whose unboxing
		// throws NullPointerException.
		return getChromosomesBetween(chrIndex.get(start), chrIndex.get(end));
	}

	/**
	 * @param start
	 *          exclusive limit chromosome index
	 * @param end
	 *          exclusive limit chromosome index
	 * @return array of chromosomes between start and end
	 */
	public ChromosomeInfo[] getChromosomesBetween(int start, int end) {
		// Both ends are exclusive. Adjacent indices give an empty array, and end below start
		// throws NegativeArraySizeException.
		ChromosomeInfo[] between = new ChromosomeInfo[end - start - 1];
		int idx = 0;
		for (int i = start + 1; i < end; i++) {
			between[idx++] = bands[i];
		}
		return between;
	}

	/** Genome-wide offset of the chromosome's start; NaN for an unknown name. */
	@Override
	public double getLengthOf(String chrId) {
		Integer index = chrIndex.get(chrId);
		if (index == null) {
			return Double.NaN;
		}
		return cumulativeLengths[index.intValue()];
	}

	public double getCumulativeLength(int index) {
		// An index equal to the chromosome count gives NaN, not the genome length; getGenomeLength
		// returns that.
		if (index < chromosomeNames.length) {
			return cumulativeLengths[index];
		}
		return Double.NaN;
	}

	/**
	 * Convenience function for getting a genome-wide coordinate.
	 * @param chrId
	 * @param base
	 * @return genomic coordinate
	 */
	public double toGenomeCoordinate(String chrId, double base) {
		if (chrId == null) {
			return base;
		}
		// An unknown chrId makes the result NaN. With offsets {0, 100, 250}, chromosome 1 and base
		// 20 give 120.
		return getLengthOf(chrId) + base;
	}

	/**
	 * Convenience function for getting a genome-wide coordinate.
	 * @param index
	 *          chromosome index
	 * @param base
	 *          chromosomal coordinate
	 * @return genomic coordinate
	 */
	public double toGenomeCoordinate(int index, double base) {
		if (index < 0) {
			return base;
		}
		return getCumulativeLength(index) + base;
	}

	/**
	 * Fetches the chromosome name alias from chr_aliases.txt (if any).
	 * @param chrId
	 * @return aliased name, null if no alias was found
	 */
	public String getAlias(String chrId) {
		return chrAliases.get(chrName(chrId));
	}

	/**
	 * @param chrId
	 *          chromosome ID
	 * @return index of a chr id, condoning missing "chr" prefix and aliases, or -1 if not found
	 */
	@Override
	public int indexOf(String chrId) {
		Integer result = chrIndex.get(chrId);
		if (result != null) {
			return result;
		}
		String key = chrName(chrId);
		Integer canonical = chrIndex.get(key);
		if (canonical == null) {
			String alias = chrAliases.get(key);
			if (alias != null) {
				canonical = chrIndex.get(alias);
			}
		}
		if (canonical != null) {
			// Caches the label as given so the next lookup hits directly. This grows the shared
			// map returned by getChrIndex, and resolveChromosome and getChromosome(String) then
			// accept the label too.
			chrIndex.put(new String(chrId), canonical);
			return canonical.intValue();
		}
		return -1;
	}

	/**
	 * Converts the given chromosome ID such as "X", "8", "chrX", "Chr8" to "chrX" and "chr8".
	 * @param id
	 *          chromosome ID
	 * @return chromosome name from an ID
	 */
	private static String chrName(String id) {
		return "chr" + canonical(id);
	}

	/**
	 * Yields "XYZ" if given ID is "chrXyz", "CHRXYZ", or "xyz" without prefix.
	 * @param id
	 *          chromosome ID
	 * @return upper-case chromosome ID without the "chr" prefix, for example "MT" or "X" or "12"
	 */
	private static String canonical(String id) {
		// The length check keeps a bare "chr" from being stripped to an empty ID. "Chr8" gives
		// "8", "chrMt" gives "MT" and "x" gives "X".
		if (id.length() > 3 && "chr".equals(id.substring(0, 3).toLowerCase())) {
			return id.substring(3).toUpperCase();
		}
		return id.toUpperCase();
	}

	/**
	 * Range of a single position; a null chrId means pos is genome-wide.
	 */
	public GenomicRange pointRange(String chrId, double pos) {
		if (chrId == null) {
			// The genome-wide pos becomes a chromosome offset. With offsets {0, 100, 250}, 120
			// becomes position 20 on chromosome 1.
			ChromosomeInfo band = chromosomeAt(pos);
			double chrPos = pos - getLengthOf(band.name);
			return new GenomicRange(indexOf(band.name), chrPos, chrPos);
		}
		return new GenomicRange(indexOf(chrId), pos, pos);
	}

	/**
	 * Get range around a base of given size, clipped to the chromosome ends
	 * @param chrId
	 * @param pos
	 * @param a
	 *          half width of the range
	 * @return GenomicRange around a position; pos is genome-wide if chromosome id is not given
	 */
	public GenomicRange rangeAround(String chrId, double pos, double a) {
		ChromosomeInfo band = chrId == null ? chromosomeAt(pos) : getChromosome(chrId);
		if (chrId == null) {
			pos -= getLengthOf(band.name);
		}
		// Clipped to [0, band.size]. With size 1000, pos 50 and a 100 give 0 to 150.
		double s = Math.max(pos - a, 0);
		double e = Math.min(pos + a, band.size);
		return new GenomicRange(indexOf(band.name), s, e);
	}

	public GenomicRange spanRegion(String chrId, double left, double right) {
		if (chrId == null) {
			// The midpoint picks the chromosome, so a span crossing two chromosomes is clipped to
			// the one holding the midpoint. Left clamps to 0 and right to band.size - 1.
			ChromosomeInfo band = chromosomeAt((left + right) / 2);
			double chrLeft = left - getLengthOf(band.name);
			double chrRight = right - getLengthOf(band.name);
			return new GenomicRange(indexOf(band.name), chrLeft >= 0 ? chrLeft : 0, chrRight <
					band.size ? chrRight : band.size - 1);
		}
		return new GenomicRange(indexOf(chrId), left, right);
	}

	/**
	 * Splits a region across chromosome ends. If left and right lie on different chromosomes,
	 * the result holds the tail of the left chromosome, the head of the right chromosome and
	 * every whole chromosome in between; otherwise a single range.
	 * @param chromosome
	 * @param left
	 * @param right
	 * @return per-chromosome ranges
	 */
	public GenomicRange[] splitAcrossChromosomes(String chromosome, double left, double right) {
		GenomicRange leftRange = pointRange(chromosome, left);
		GenomicRange rightRange = pointRange(chromosome, right);
		GenomicRange[] split;
		if (leftRange.getChromosome() != rightRange.getChromosome()) {
			// Assumes the left point lies on an earlier chromosome than the right one; otherwise
			// getChromosomesBetween gets a negative length.
			ChromosomeInfo leftBand = bands[leftRange.getChromosome()];
			List<GenomicRange> ranges = new ArrayList<GenomicRange>();
			// create the two obvious ranges overlapping the chromosome ends
			ranges.add(new GenomicRange(leftRange.getChromosome(), leftRange.getStart(), leftBand.size));
			ranges.add(new GenomicRange(rightRange.getChromosome(), 0, rightRange.getEnd()));
			ChromosomeInfo[] intervening = getChromosomesBetween(leftRange.getChromosome(),
					rightRange.getChromosome());
			if (intervening != null) { // whole chromosomes between the left and right points
				GenomicRange[] smallerRanges = new GenomicRange[intervening.length + 2];
				for (int i = 0; i < intervening.length; i++) {
					ranges.add(new GenomicRange(indexOf(intervening[i].name), 0, intervening[i].size));
				}
			}
			// The result is not in genome order. It holds the left tail, the right head, then the
			// chromosomes in between, so points on indices 0 and 3 give ranges on 0, 3, 1, 2.
			split = ranges.toArray(new GenomicRange[0]);
		} else {
			split = new GenomicRange[] {
				new GenomicRange(leftRange.getChromosome(), leftRange.getStart(), rightRange.getEnd())
			};
		}
		return split;
	}

	public List<String> getGeneFileNames() {
		List<String> geneFiles = new ArrayList<String>();
		geneFiles.add(GENES_FILE);
		if (new File(organismDir, REFSEQ_GENES_FILE).exists()) {
			geneFiles.add(REFSEQ_GENES_FILE);
		}
		return geneFiles;
	}

	/**
	 * Loads the gene file named by the settings (genes.txt if it is missing) when it or the
	 * transcript option changed; otherwise returns the previously loaded gene set.
	 * @return the loaded gene-exon set
	 */
	public ExonIndex loadGeneSet() {
		String fileName = settings.getLine();
		boolean shouldRefSeqOnly = !OptionsManager.getInstance().getDataOptions().isNumbExonsRelTrans();
		// The loaded set is reused only while both the file name and the transcript option match
		// the last load.
		if (geneFileName != null && geneFileName.equals(fileName) && refSeqOnly == shouldRefSeqOnly) {
			return geneSet;
		}
		// A null setting still reaches the existence check below, which then falls back to
		// genes.txt.
		String safeFileName = (fileName == null ? "impossible file name" : fileName);
		File geneFile = new File(organismDir, safeFileName);
		if (!geneFile.exists()) {
			geneFile = new File(organismDir, GENES_FILE);
			geneFileName = GENES_FILE;
			// Writes the fallback back to the settings so later calls ask for genes.txt.
			settings.setLine(geneFileName);
		}
		TranscriptLoader geneLoader = new TranscriptLoader(chrIndex);
		geneLoader.load(geneFile);
		geneSet = geneLoader.build(shouldRefSeqOnly);
		geneFileName = safeFileName;
		refSeqOnly = shouldRefSeqOnly;
		return geneSet;
	}

	public boolean isRefSeqOnly() {
		return refSeqOnly;
	}

	public RegionMap<String> getStartRegions() {
		return loadGeneSet().getStartSet();
	}

	public RegionMap<String> getEndRegions() {
		return loadGeneSet().getEndSet();
	}

	/**
	 * The gene symbols at the places of their genes.
	 */
	public RegionMap<String> getSymbols() {
		return loadGeneSet().getStartSet();
	}

	/**
	 * Loads the CNV track of the source named by the settings; returns the previously loaded
	 * track when the source did not change, or an empty track if loading yields nothing.
	 * @return copy number track
	 */
	public TrackTable getCnvTrack() {
		String name = settings.getSource();
		// cnvTrackName is assigned before or together with cnvTrack, so it is non-null whenever
		// cnvTrack is.
		if (cnvTrack != null && cnvTrackName.equals(name)) {
			return cnvTrack;
		}
		TrackTable track = loadCnvTrack(name);
		// Null means the source file is missing. The empty track returned then is not cached, so
		// the next call tries again.
		if (track != null) {
			cnvTrack = track;
			cnvTrackName = name;
			return track;
		}
		return TrackTable.empty();
	}

	private TrackTable loadCnvTrack(String name) {
		try {
			if (getCnvSourceIndex().getSourcePath(name) == null) {
				// This empty track is cached by getCnvTrack like a loaded one.
				return TrackTable.empty();
			}
			if (new File(organismDir, getCnvSourceIndex().getSourcePath(name)).exists()) {
				File variationFile = new File(organismDir, getCnvSourceIndex().getSourcePath(name));
				// Runs before the track is built, so getCnvLinks reflects the most recently loaded
				// source.
				cnvLinks = loadCnvLinks(variationFile);
				CnvFileParser parser = new CnvFileParser(this);
				RegionMap<TrackTable.Row> map = parser.parse(variationFile);
				return new TrackTable(map, parser.getUsedColumns());
			}
			return null;
		} catch (UserInputException e) {
			// The message is shown here before SilentException unwinds the caller.
			ApplicationUi.getInstance().showError(e.getMessage(), "CNV Track Error");
			throw new SilentException();
		}
	}

	public boolean hasMirnas() {
		return mirnas != null && mirnas.countAll() > 0;
	}

	public RegionMap<String> getMirnas() {
		return mirnas;
	}

	public double[] getCumulativeLengths() {
		return cumulativeLengths;
	}

	@Override
	public String getAssemblyName() {
		return organism + ' ' + assembly; 
	}

	public String getOrganism() {
		return organism;
	}

	public String getAssembly() {
		return assembly;
	}

	public ProbeMappingRegistry getProbeMappings() {
		if (probeMappings == null) {
			probeMappings = ProbeMappingRegistry.create(organismDir, settings);
		}
		return probeMappings;
	}

	public CnvSourceIndex getCnvSourceIndex() {
		if (genesDb == null) {
			genesDb = CnvSourceIndex.fromDirectory(organismDir);
		}
		return genesDb;
	}

	private Pair<String, String> loadCnvLinks(File sourceFile) {
		Properties links = PropertyStore.load(new File(organismDir, "cnvlinks.txt"));
		for (String key : links.stringPropertyNames()) {
			// The first key starting with the source file's base name wins, and its text after the
			// first '.' becomes the link name. Properties iteration order is not fixed, so with
			// several matches any may be chosen.
			if (key.startsWith(FileDialogs.baseName(sourceFile.getName()))) {
				return Pair.of(key.substring(key.indexOf('.') + 1), links.getProperty(key));
			}
		}
		// otherwise the first key without a file prefix
		for (String key : links.stringPropertyNames()) {
			if (key.indexOf('.') == -1) {
				return Pair.of(key, links.getProperty(key));
			}
		}
		// Reached when cnvlinks.txt has neither a matching key nor a key without a '.'. This
		// propagates out of loadCnvTrack uncaught.
		throw new IllegalStateException("Wrong cnvlinks.txt file");
	}

	/**
	 * Finds the array index of a cumulative position.
	 * 
	 * @param pos
	 *          cumulative position in bp
	 * @return index to the chromosome band containing given bp coordinate, clamped to the
	 * valid range
	 */
	public int indexAt(double pos) {
		// Finds the chromosome whose start offset is the last one not above pos. A miss returns
		// -(insertion point) - 1, so -r - 2 is the slot before the insertion point. With offsets
		// {0, 100, 250}, pos 120 gives -3 and then 1, and an exact hit on 100 also gives 1.
		int smallerIndex = Arrays.binarySearch(cumulativeLengths, pos);
		if (smallerIndex < 0) {
			smallerIndex = -smallerIndex - 2;
		}
		// Negative positions clamp to the first chromosome. The genome end (250 above) or anything
		// beyond clamps to the last, so callers never get an out-of-range index.
		if (smallerIndex < 0) {
			smallerIndex = 0;
		} else if (smallerIndex >= bands.length) {
			smallerIndex = bands.length - 1;
		}
		return smallerIndex;
	}

	public ChromosomeInfo chromosomeAt(double pos) {
		return bands[indexAt(pos)];
	}

	/**
	 * Chromosome names mapped to their indices.
	 */
	public Map<String, Integer> getChromosomeIndices() {
		return chrIndex;
	}

	public double getGenomeLength() {
		return cumulativeLengths[bands.length];
	}

	private AnnotationTable<String> loadAnnotations(File annotationFile) {
		AnnotationTable.AnnotationTableBuilder<String> builder = new AnnotationTable.AnnotationTableBuilder<String>(true);
		// A missing annotations.txt yields an empty table rather than an error.
		if (!annotationFile.exists()) {
			return builder.build();
		}
		TextTableReader reader = new TextTableReader(annotationFile, true);
		// Assigns names to the first four columns. The Symbol column becomes the row key and is
		// removed from the copied map.
		reader.renameColumns(new String[] {
				SYMBOL_COLUMN, BIOLOGICAL_PROCESS, CELLULAR_COMPONENT, MOLECULAR_FUNCTION
		});
		for (Map<String, String> map : reader) {
			String geneName = map.get(SYMBOL_COLUMN);
			// Copying leaves the reader's own row map untouched.
			Map<String, String> annotations = new HashMap<String, String>(map);
			annotations.remove(SYMBOL_COLUMN);
			builder.addRow(geneName, annotations);
		}
		reader.reset();
		return builder.build();
	}

	private void initUserSets() {
		userSets = new UserSetLoader();
		userSets.loadFiles(new NullTaskMonitor());
	}

	public UserSetLoader getUserSets() {
		// reload when the stored selections no longer match the loaded sets
		SelectionStore selectionStore = new SelectionStore();
		// Reloads whenever the set names stored by SelectionStore differ from the loaded ones,
		// whether names were added or removed.
		if (!userSets.getLoadedSets().keySet().equals(selectionStore.getSelectionNames())) {
			initUserSets();
		}
		return userSets;
	}

	public AnnotationTable<String> getAnnotations() {
		return annotations;
	}

	public AnnotationTable<GenomicRange> getPositionAnnotations() {
		return positionAnnotations;
	}

	public Properties getGeneBases() {
		return geneBases;
	}

	public Properties getRegionBases() {
		return regionBases;
	}

	public Pair<String, String> getCnvLinks() {
		return cnvLinks;
	}

	private RegionMap<String> loadRegions(File regionFile) {
		RegionCollection regions = SegmentStats.newList();
		if (!regionFile.exists()) {
			return new RegionMap<String>(regions.build());
		}
		String[][] records = null;
		try {
			records = TabularFile.readRows(regionFile.getPath());
		} catch (IOException e) {
			e.printStackTrace();
			return new RegionMap<String>(regions.build());
		}
		int chrCol = 0;
		int startCol = 3;
		int endCol = 4;
		int idCol = 8;
		for (int i = 0; i < records.length; i++) {
			// Uses tab columns 0 (chromosome), 3 and 4 (start, end) and 8 (attributes); rows with
			// fewer columns are skipped.
			if (records[i].length <= idCol) {
				continue;
			}
			try {
				// The file's chromosome is prefixed with "chr" as is. Rows whose result is not an
				// exact key of chrIndex are dropped.
				String chrId = "chr" + records[i][chrCol];
				Integer index = chrIndex.get(chrId);
				if (index != null) {
					double start = Double.parseDouble(records[i][startCol]);
					double end = Double.parseDouble(records[i][endCol]);
					String attr = records[i][idCol];
					final String MIRNA_ID = "ID=\"";
					int keyAt = attr.indexOf(MIRNA_ID);
					if (keyAt >= 0) {
						// The ID runs from after ID=" up to the last quote in the field, so
						// ID="abc" yields abc.
						String id = new String(attr.substring(keyAt + MIRNA_ID.length(),
								attr.lastIndexOf('\"')));
						regions.add(RegionFactory.createRegion(index.intValue(), start, end, id));
					}
				}
			} catch (NumberFormatException e) {
				// A row with a non-numeric start or end is logged and skipped, and the rest still
				// load.
				e.printStackTrace();
			}
		}
		return new RegionMap<String>(regions.build());
	}

	public String[] getTranscriptNames(String chrId, GenomicRange range) {
		return geneSet.getTranscriptNames(chrId, range);
	}

	public List<Transcript> getTranscripts(String chrId, GenomicRange range) {
		return geneSet.getTranscripts(chrId, range);
	}

	public RegionList<String> getExonsOfTranscript(String transcriptName, String chrId,
			GenomicRange range) {
		return geneSet.getExonsOfTranscript(transcriptName, chrId, range);
	}

	public File getAffyCelDir() {
		return new File(organismDir, "AffyCel");
	}

	public File getSystematicCorrectionDir() {
		return new File(organismDir, SYSTEMATIC_CORRECTION_DIR);
	}

	public int getTranscriptIndex(String geneName, String transcriptId) {
		return geneSet.getTranscriptIndex(geneName, transcriptId);
	}

	public RegionList<String> expandRegions(GenomicRange[] regions, double epsilon) {
		return geneSet.expandRegions(regions, epsilon);
	}

	public GenomicRange findContainingRegion(GenomicRange range) {
		RegionList<String> startTranscripts = getStartRegions().regionsOverlapping(range);
		for (int i = 0; i < startTranscripts.size(); i++) {
			Region<String> transcript = startTranscripts.get(i);
			if (geneSet.hasRegion(transcript.getValue(), range)) {
				return transcript.getLocation();
			}
		}
		return null;
	}

	public boolean isYeast() {
		return organism.equals("Yeast");
	}

	public GenomicRange parseLocation(String location) throws InvalidLocationException {
		String[] chrToPositions = TextUtil.split(location, ':');
		if (chrToPositions.length < 2) {
			// Without a colon, the whole label must be an exact chromosome name, and the range
			// covers the full chromosome from 0 to its size.
			ChromosomeInfo band = getChromosome(location);
			if (band == null) {
				throw new InvalidLocationException();
			}
			return GenomicRange.create(band.name, 0, band.size);
		}
		String[] positions = TextUtil.split(chrToPositions[1], '-');
		if (positions.length < 2) {
			throw new InvalidLocationException();
		}
		// Expects "name:start-end" and does not check the name here. Non-numeric positions throw
		// NumberFormatException rather than InvalidLocationException.
		return GenomicRange.create(chrToPositions[0], Double.parseDouble(positions[0]),
				Double.parseDouble(positions[1]));
	}

}
