/*
 * Builds one zipped package (.cnf) from a CDF layout file, probeset annotation CSVs and a set of
 * CEL samples, with CHP genotype files as an option. buildCdfArchive runs every step in a fixed
 * order over a single ZipOutputStream: probeset definitions, chromosome region flags, a quantile
 * reference profile, per-sample normalization into temporary files, gender classification,
 * median-polish probe effects and probeset intensities, then genotype call files and B-allele
 * cluster medians. Every per-sample temporary file uses the same layout: for each probeset in CDF
 * order, its first-group cell values and then its second-group values. Because of this, a running
 * offset into the probe-effect array stays in step with sequential reads from every stream.
 * Progress goes to the InputField and to standard error.
 */
package app.nexus.io.affycel;

import app.math.QuantileMapper;
import stats.math.regression.MedianPolish;
import app.ui.InputField;
import app.util.ArrayUtils;
import app.util.IntArrays;
import app.util.MapUtils;
import app.util.Pair;
import app.util.TextUtil;
import app.util.Triple;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVStrategy;

public class CelCdfPackager {

	/**
	 * ZERO_VALUE and ONE_VALUE serve as indexes into the three-element B-allele score array.
	 */
	private static final int ZERO_VALUE = 0;
	private static final int ONE_VALUE = 1;
	
	/**
	 * Throws IllegalArgumentException when the CDF path is missing or is a directory. Returns the
	 * written archive. Zip entries are written one after another, and each helper opens and closes
	 * its own entry, so the order of the calls below fixes the order of the entries.
	 */
	public static File buildCdfArchive(File cdfFile, List<File> annotationDirs,
			List<File> inputDirs, String outputDir, String outputFileName, InputField info) throws IOException {
		if(!cdfFile.exists() || cdfFile.isDirectory()) {
			throw new IllegalArgumentException("cdf file does not exist or is directory");
		}
		// Compares names without regard to case, so CEL and CHP lists from the same samples sort
		// into the same order and can later be paired by position.
		Comparator<File> FILE_COMPARATOR = new Comparator<File>() {
			@Override
			public int compare(File a, File b) {
				return a.getName().compareToIgnoreCase(b.getName());
			}
		};
		//We can check in chp and cel match
		List<File> FILES_CHP = collectFilesBySuffix(inputDirs, ".chp");
		Collections.sort(FILES_CHP, FILE_COMPARATOR);
		
		List<File> FILES_CEL = collectFilesBySuffix(inputDirs, ".cel");
		Collections.sort(FILES_CEL, FILE_COMPARATOR);

		if(FILES_CHP.size() > 0) {
			// Throws if any CEL sample lacks a CHP file. CHP-only samples are tolerated here, and
			// the loop below drops them.
			checkCelChpMatch(FILES_CEL, FILES_CHP);
			// Keep only CHP files that have a CEL sample, so both lists pair up by position.
			Set<String> celNames = sampleNames(FILES_CEL);
			for(int k = FILES_CHP.size() - 1; k >= 0; k--) {
				if(!celNames.contains(baseName(FILES_CHP.get(k)))) {
					FILES_CHP.remove(k);
				}
			}
		}

		info.setText("Loading cdf file");
		CdfFile cdf = new CdfFile(cdfFile);

		//first write the cdf info...
		info.setText("writing cdf info");
		
		// A name that is blank after trimming counts as undefined. For example, a directory of
		// "/out" with no name gives "/out/<chipType>.cnf".
		boolean DEFINED_DIR  = outputDir != null && !"".equals(outputDir.trim());
		boolean DEFINED_NAME = outputFileName != null && !"".equals(outputFileName.trim());
		
		File ZIP_FILE;
		if(DEFINED_DIR && DEFINED_NAME) {
			ZIP_FILE = new File(outputDir, outputFileName + ".cnf");
		}
		else if(!DEFINED_DIR && DEFINED_NAME) {
			ZIP_FILE = new File(outputFileName + ".cnf");
		}
		else if(DEFINED_DIR && !DEFINED_NAME) {
			ZIP_FILE = new File(outputDir, cdf.chipType + ".cnf");
		}
		else {
			ZIP_FILE = new File(cdf.chipType + ".cnf");
		}
		
		ZipOutputStream zos = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(ZIP_FILE.getAbsoluteFile())));
		
		writeProbesetDefinitions(zos, cdf);
		System.err.println("CDF info written");

		//Now write gomical ochromosomal infoz
		info.setText("writing probe locations");
		// Both bitsets are indexed by probeset position in the CDF and mark X and Y chromosome
		// probesets. They steer profile selection, gender scoring and probeset intensities later
		// on.
		Pair<BitSet, BitSet> flaggedX = writeChromosomeRegions(zos, annotationDirs, cdf);
		System.err.println("locations written");
		
		BitSet X_FLAGS = flaggedX.first;
		BitSet Y_FLAGS = flaggedX.second;

		info.setText("creating profile");
		// These cell indices feed both the reference profile and the per-sample quantile mapping,
		// so both steps see the same subset.
		int[] WANTED_INDIES = CelProcessor.filterIndices(cdf, X_FLAGS, Y_FLAGS);
		// The reference profile is built with 10000 quantile points.
		float[] PROFILE = aggregateProfile(FILES_CEL, WANTED_INDIES, 10000);

		info.setText("writing profile");
		writeFloatEntry(zos, PROFILE, "profile.dat");

		info.setText("normalizing");
		Pair<List<File>, List<double[]>> normed = normalizeAndScoreSamples(cdf, FILES_CEL, PROFILE, WANTED_INDIES, X_FLAGS, Y_FLAGS);
		List<File> normedCelFiles  = normed.first;
		List<double[]> genderScores = normed.second;
		
		// sexes.first holds the male sample positions and sexes.second the female ones, both
		// counted in CEL order. They are passed on as LOW_GENDERS and HIGH_GENDERS.
		Pair<int[], int[]> sexes = classifyGender(genderScores);
		System.err.println("cels normalized");
		
		info.setText("computing probe effects");
		Pair<float[], float[]> effects = computeProbeEffects(cdf, normedCelFiles, X_FLAGS, Y_FLAGS, sexes.first, sexes.second);
		System.err.println("probe effects computed");
		
		float[] PROBE_EFFECTS = effects.first;
		float[] PROBESET_INTENSITIES = effects.second;
		
		writeFloatEntry(zos, PROBE_EFFECTS, "probe_effects.dat");
		System.err.println("probe effects written");

		writeFloatEntry(zos, PROBESET_INTENSITIES, "probeset_intensities.dat");
		System.err.println("probeset intensities written");

		info.setText("creating call files");
		List<File> CALL_FILES;
		// With CHP files present, their calls are used directly. Otherwise genotypes are called
		// from the normalized intensity table.
		if(FILES_CHP.size() > 0) {
			CALL_FILES = createCallFiles(FILES_CHP, cdf);
		}
		else {
			CALL_FILES = splitGenotypeFile(writeIntensityTable(normedCelFiles, PROBE_EFFECTS, cdf));
		}

		info.setText("creating b-allele info");
		// The call files and the normalized files must list samples in the same order. Both derive
		// from the name-sorted CEL list, and the CHP list is pruned to match it.
		writeBAlleleFrequencies(CALL_FILES, normedCelFiles, PROBE_EFFECTS, cdf, zos);
		System.err.println("B allele stuff written");

		//lets close this beauty...
		zos.close();

		System.err.println("File " + ZIP_FILE.getAbsolutePath() + " created");
		return ZIP_FILE;
	}
	
	/**
	 * Only score[0], the X ratio, decides the class; score[1] is just logged. A score of 0.9 puts
	 * that sample position among the females, while exactly 0.82 counts as male.
	 */
	private static Pair<int[], int[]> classifyGender(List<double[]> genderScores) {
		List<Integer> MALES = new ArrayList<Integer>();
		List<Integer> FEMALES = new ArrayList<Integer>();
		
		for(int i=0; i< genderScores.size(); i++) {
			double[] score = genderScores.get(i);
			System.err.println("gender score " + i + " " + score[0] + "\t" + score[1]);
			if(score[0] > 0.82) {
				FEMALES.add(i);
			}
			else {
				MALES.add(i);
			}
		}
		return Pair.of(IntArrays.toInts(MALES), IntArrays.toInts(FEMALES));
	}
	
	//Write a float array to output stream
	private static void writeFloatEntry(ZipOutputStream zos, float[] floatArray, String name) throws IOException {
		// Entry layout is an int length followed by big-endian floats, so 3 values take 4 + 12 =
		// 16 bytes. The DataOutputStream is flushed, not closed, because closing it would also
		// close the zip stream.
		zos.putNextEntry(new ZipEntry(name));
		DataOutputStream dos = new DataOutputStream(new BufferedOutputStream(zos));
		writeFloats(dos, floatArray);
		dos.flush();
		zos.closeEntry();			
	}
	
	//Write the probeset definitions onto the zip stream
	private static void writeProbesetDefinitions(ZipOutputStream zos, CdfFile cdf) throws IOException {
		// The wrapper is flushed rather than closed so the shared zip stream stays open for the
		// entries that follow.
		zos.putNextEntry(new ZipEntry("probeset_definitions.dat"));
		DataOutputStream dos = new DataOutputStream(new BufferedOutputStream(zos));
		cdf.write(dos);
		dos.flush();
		zos.closeEntry();			
	}
	
	//Write an array of floats onto a dataoutputstream
	private static void writeFloats(DataOutputStream dos, float[] array) throws IOException {
		dos.writeInt(array.length);
		for(float i : array) {
			dos.writeFloat(i);
		}
	}
	
	//Open input streams from the list of cell files
	private static List<DataInputStream> openInputStreams(List<File> celFiles) throws IOException {
		// Each stream is read strictly in sequence, so callers must consume values in exactly the
		// order the files were written.
		List<DataInputStream> streams = new ArrayList<DataInputStream>(celFiles.size());
		for(File file : celFiles) {
			streams.add(new DataInputStream(new BufferedInputStream(new FileInputStream(file))));
		}
		return streams;
	}

	//Write b-allele frequencies
	private static void writeBAlleleFrequencies(List<File> callFiles, List<File> celFiles, float[] probeEffects, CdfFile cdf, ZipOutputStream zos) throws IOException {

		// Each normalized stream is read for na+nb floats per probeset. Each call stream gives one
		// byte per probeset whose second group is non-empty, matching how createCallFiles and
		// splitGenotypeFile write them. Three doubles are written only for those probesets.
		List<DataInputStream> CALLS = openInputStreams(callFiles);
		List<DataInputStream> CELLS = openInputStreams(celFiles);

		zos.putNextEntry(new ZipEntry("b_allele_freq_clusters.dat"));
		DataOutputStream dos = new DataOutputStream(new BufferedOutputStream(zos));
		int offset = 0;
		int BAD_BS = 0;
		for(int i=0; i<cdf.firstGroupCells.size(); i++) {
			int na = cdf.firstGroupCells.get(i).length;	     
			int nb = cdf.secondGroupCells.get(i).length;	     
			double[] bs = computeBAlleleScores(CALLS, CELLS, probeEffects, offset, na, nb);
			//now write them.
			if(nb > 0) {
				for(int j=0; j< bs.length; j++) {
					dos.writeDouble(bs[j]);
				}
				// Counts probesets whose medians are not ascending across the three call groups.
				// Comparisons with NaN are false, so a group with no samples is never counted.
				if(bs[ZERO_VALUE] > bs[ONE_VALUE] || bs[ONE_VALUE] > bs[2]) {
					BAD_BS++;
				}
			}
			// The offset advances by both group sizes for every probeset, including those with no
			// second group, so it keeps indexing probe effects in file layout order.
			offset = offset + na + nb;
		}
		System.err.println("Bad B alleles count : " + BAD_BS);
		dos.flush();			
		zos.closeEntry();
	}
	
	/**
	 * Per sample, computes the B fraction of the two group medians; for example, medians 2 and 6
	 * give 6 / 8 = 0.75. Both reads always run, so the CEL streams advance even when nb is zero.
	 * Call bytes are read only when nb > 0, which keeps the call streams aligned with their files.
	 * The result holds the median fraction for call bytes 6, 8 and 7 in that order, with NaN for a
	 * call no sample has.
	 */
	private static double[] computeBAlleleScores(List<DataInputStream> CALLS, List<DataInputStream> CELLS, float[] probeEffects, int offset, int na, int nb) throws IOException {
		double[] baf = new double[CALLS.size()];
		for(int k=0; k < CELLS.size(); k++) {								
			DataInputStream dis   = CELLS.get(k);
			double average_a = readNormalizedMean(dis, probeEffects, offset, na);

			double average_b = readNormalizedMean(dis, probeEffects, offset + na, nb);

			baf[k] = average_b / (average_a + average_b);					
		}
		if(nb > 0) {
			// read in B allele calls
			byte[] calls = new byte[CALLS.size()];
			for(int k=0; k<calls.length; k++) {
				DataInputStream dis   = CALLS.get(k);
				calls[k] = dis.readByte();
			}				
			double[][] groupByCall = groupByCall(calls, baf);
			double[] scores = new double[3];
			for(int x = 0; x < 3; x++) {
				if(groupByCall[x] == null) {
					scores[x] = Double.NaN;
				}
				else {
					scores[x] = ArrayUtils.median(groupByCall[x]);
				}
			}
			return scores;
		}
		else {
			return new double[] {Double.NaN, Double.NaN, Double.NaN};
		}
	}
	
	//Count the non empty second groups
	private static int countNonEmptyGroups(CdfFile cdf) {
		// The result equals the number of records in the intensity table and in each call file.
		int NE_COUNT = 0;
		for(int i=0; i< cdf.secondGroupCells.size(); i++) {
			if(cdf.secondGroupCells.get(i).length > 0) {
				NE_COUNT++;
			}
		}
		return NE_COUNT;
	}
	
	/**
	 * Writes a temporary table: the sample count, then the non-empty probeset count, then for each
	 * probeset with a second group, one (A, B) float pair per sample. For example, 3 samples and 2
	 * such probesets take 8 + 2·3·8 = 56 bytes.
	 */
	private static File writeIntensityTable(List<File> celFiles, float[] probeEffects, CdfFile cdf) throws IOException {
		List<DataInputStream> CELLS = openInputStreams(celFiles);
	
		File outframe = File.createTempFile("adkls", "dksla");
		DataOutputStream dos = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(outframe)));
		dos.writeInt(celFiles.size());
		dos.writeInt(countNonEmptyGroups(cdf));
		
		int offset = 0;
		for(int i = 0; i<cdf.firstGroupCells.size(); i++) {
			int na = cdf.firstGroupCells.get(i).length;	     
			int nb = cdf.secondGroupCells.get(i).length;
			// Runs for every probeset so all streams advance past its cells, even when nothing is
			// written for it.
			double[][] intens = readIntensityPairs(CELLS, probeEffects, offset, na, nb);
			if(nb > 0) {
				for(int j = 0; j < intens[0].length; j++) {
					dos.writeFloat((float)intens[0][j]);
					dos.writeFloat((float)intens[1][j]);
				}
			}
			offset = offset + na + nb;
		}
		dos.flush();
		dos.close();
		return outframe;
	}
	
	/**
	 * Returns x as each sample's first-group median and y as its second-group median, both after
	 * subtracting probe effects. A zero nb reads nothing for y.
	 */
	private static double[][] readIntensityPairs(List<DataInputStream> CELLS, float[] probeEffects, int offset, int na, int nb) throws IOException {
		double[] x = new double[CELLS.size()];
		double[] y = new double[CELLS.size()];
		for(int k=0; k<CELLS.size(); k++) {
			DataInputStream dis   = CELLS.get(k);
			x[k] = readNormalizedMean(dis, probeEffects, offset, na);
			y[k] = readNormalizedMean(dis, probeEffects, offset + na, nb);
		}						
		return new double[][] {x, y};
	}
	
	//Read in a normalized mean
	private static float readNormalizedMean(DataInputStream dis, float[] probe_effects, int offset, int probe_count) throws IOException {
		// Subtracts the effect at offset+i from each value read and returns the median. Values 5,
		// 7, 9 with effects 1, 1, 1 give 4, 6, 8, whose median is 6.
		float[] values = new float[probe_count];
		for(int i = 0; i < probe_count; i++) {
			values[i] = dis.readFloat() - probe_effects[offset + i];
		}		
		return ArrayUtils.medianFloat(values);
	}
	
	//Break into groups by call family
	private static double[][] groupByCall(byte[] calls, double[] values) {
		// A counting pass sizes one array per call byte. The counts are then reset to serve as
		// write cursors, so each group keeps sample order. Calls [6, 8, 6] with values [.1, .5,
		// .2] give [[.1, .2], [.5], null]. Call bytes other than 6, 8 and 7 are dropped.
		Map<Byte, Integer> callCounts = new HashMap<>();  
		for (byte call : calls) {
			Integer c = callCounts.get(call);
			if(c == null) { c = 0; }
			callCounts.put(call, c + 1);
		}
		Map<Byte, double[]> callGroups = new HashMap<>();
		// Iterates over a copy of the key set because the loop body writes back into the same map.
		for (Byte key : new HashSet<>(callCounts.keySet())) {
			callGroups.put(key, new double[callCounts.get(key)]);
			callCounts.put(key, 0);
		}
		for (int i = 0; i < calls.length; i++) {
			byte call = calls[i];
			int index = callCounts.get(call);
			callGroups.get(call)[index] = values[i];
			callCounts.put(call, index + 1);
		}
		return new double[][] { callGroups.get((byte)6),callGroups.get((byte)8),callGroups.get((byte)7) };
	}
	
	//Split a genotype matrix into one file per sample
	private static List<File> splitGenotypeFile(File gFile) throws IOException {
		// Reads the table from writeIntensityTable, calls genotypes one probeset at a time across
		// all samples, and appends one byte per sample to that sample's own temporary file. The
		// returned files follow the sample order of the table.
		DataInputStream dis = new DataInputStream(new BufferedInputStream(new FileInputStream(gFile)));
		int sample_count = dis.readInt();
		int probe_count = dis.readInt();
		
		List<File> outfiles = new ArrayList<>(sample_count);
		List<DataOutputStream> streams = new ArrayList<>(sample_count);
		for(int i=0; i< sample_count; i++) {
			File file = File.createTempFile("ksxa", "rueo");
			outfiles.add(file);			
			streams.add(new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file))));
		}
		GenotypeCaller GC = new GenotypeCaller();
		for(int i=0; i< probe_count; i++) {
			float[] xs = new float[sample_count];
			float[] ys = new float[sample_count];
			for(int j=0; j< sample_count; j++) {
				// j increases fastest, i.e. "probe oriented"
				xs[j] = dis.readFloat();
				ys[j] = dis.readFloat();
			}	
			byte[] geno = GC.callGenotypes(xs, ys);
			for(int j=0; j< sample_count; j++) {
				streams.get(j).writeByte(geno[j]);
			}
		}
		for(DataOutputStream os : streams) {
			os.close();
		}
		return outfiles;
	}
	
	//Create call files
	private static List<File> createCallFiles(List<File> FILES_CHP, CdfFile cdf) throws IOException {
		// For each CHP, writes one byte per probeset with a non-empty second group, in CDF order.
		// Probesets missing from the CHP get byte 11, so positions stay aligned with the B-allele
		// reader.
		List<File> CALLS = new ArrayList<File>();
		for(File chpFile : FILES_CHP) {
			GenotypeChpReader chp = new GenotypeChpReader(chpFile, cdf);			
			// Maps each CHP probeset name to its position, so each CDF probeset is found by name
			// rather than by position.
			Map<String, Integer> INDEX_CACHE = MapUtils.arrayToIndexMap(chp.probeSetNames);
			File outFile = File.createTempFile("bskc", "dils");
			outFile.deleteOnExit();
			DataOutputStream dos = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(outFile)));
			
			for(int i=0; i< cdf.secondGroupCells.size(); i++) {
				if(cdf.secondGroupCells.get(i).length > 0) {
					Integer INDEX = INDEX_CACHE.get(cdf.probeSetNames.get(i));
					if(INDEX != null) {
						dos.writeByte(chp.alleleCalls[INDEX]);
					}
					else {
						dos.writeByte(11);
					}
				}
			}
			dos.close();
			CALLS.add(outFile);
			System.err.println("created call file " + CALLS.size() + " of " + FILES_CHP.size()); 
		}
		return CALLS;
	}
	
	/**
	 * Duplicate base names in either list throw inside sampleNames. A mismatch throws only when
	 * some CEL sample has no CHP; both difference sets are printed first.
	 */
	private static void checkCelChpMatch(List<File> FILES_CEL, List<File> FILES_CHP) {
		
		Set<String> cel = sampleNames(FILES_CEL);
		Set<String> chp = sampleNames(FILES_CHP);
		
		if(!cel.equals(chp)) {
			//THERE IS SOME DIFFERENCE IN BETWEEN THE SAMPLES
			Set<String> celOnly = new TreeSet<String>(cel);
			celOnly.removeAll(chp);
			Set<String> chpOnly = new TreeSet<String>(chp);
			chpOnly.removeAll(cel);

			if(celOnly.size() > 0) {
				System.err.println("Samples with cel but no chp: " + celOnly);
				System.err.println("Samples with chp but no cel: " + chpOnly);
				throw new IllegalArgumentException("cel and chp mismatch.");
			}
		}		
	}
	
	/**
	 * Used for both CEL and CHP lists. Names are sorted, and a repeated base name throws
	 * IllegalArgumentException.
	 */
	private static Set<String> sampleNames(List<File> chpFiles) {
		Set<String> set = new TreeSet<String>();
		for(File chp : chpFiles) {
			if(!set.add(baseName(chp))) {
				throw new IllegalArgumentException("Duplicate entry " + baseName(chp));
			}
		}
		return set;
	}
	
	/**
	 * Keeps the text before the first dot, so "S1.rep.CEL" gives "S1". Inputs come from suffix
	 * filters, so a dot is present.
	 */
	private static String baseName(File f) {
		String name = f.getName();
		int index = name.indexOf('.');
		return name.substring(0, index);
	}
		
	//Compute probe effects
	private static Pair<float[], float[]> computeProbeEffects(CdfFile cdf, List<File> celFiles, BitSet X_FLAGS, BitSet Y_FLAGS, int[] LOW_GENDERS, int[] HIGH_GENDERS) throws IOException {
		// For each probeset, runs median polish separately on its first and second blocks across
		// all samples. Column effects are stored in layout order as probe effects. The per-sample
		// row effects of both blocks are summed, and the probeset intensity is the median of that
		// sum over the matching samples. X is tested first, so a probeset flagged both X and Y
		// uses the HIGH_GENDERS set.
		List<DataInputStream> CELLS = openInputStreams(celFiles);
		
		int probe_count = 0;
		// The total cell count sizes the probe-effect array, one slot per value in each normalized
		// file row.
		for(int i=0; i< cdf.firstGroupCells.size(); i++) {
			probe_count += cdf.firstGroupCells.get(i).length;
			probe_count += cdf.secondGroupCells.get(i).length;
		}
		float[] probeEffects = new float[probe_count];
		float[] probesetIntensities = new float[cdf.firstGroupCells.size()];
		Arrays.fill(probesetIntensities, Float.NaN);
		
		int offset = 0;
		float[] sum = new float[CELLS.size()];
		for(int i=0; i < cdf.firstGroupCells.size(); i++) {
			int na = cdf.firstGroupCells.get(i).length;	    		
			
			// The per-sample sum is reused across probesets and must be cleared for each one.
			Arrays.fill(sum, 0);	    		
			if(na > 0) {
				Triple<Double, double[], double[]> res = readCenteredBlock(CELLS, na);
				for(int k=0; k < sum.length; k++) {
					sum[k] += res.second[k]; 
				}
				for(double effect : res.third) {
					probeEffects[offset++] = (float)effect;
				}
			}
			int nb = cdf.secondGroupCells.get(i).length;	    		
			if(nb > 0) {
				Triple<Double, double[], double[]> res = readCenteredBlock(CELLS, nb);
				for(int k=0; k < sum.length; k++) {
					sum[k] += res.second[k]; 
				}
				for(double effect : res.third) {
					probeEffects[offset++] = (float)effect;
				}
			}
			
			if(X_FLAGS.get(i)) {
				probesetIntensities[i] = ArrayUtils.medianFloat(ArrayUtils.takeFloats(sum, HIGH_GENDERS));
			}
			else if(Y_FLAGS.get(i)) {
				probesetIntensities[i] = ArrayUtils.medianFloat(ArrayUtils.takeFloats(sum, LOW_GENDERS));
			}
			else {
				probesetIntensities[i] = ArrayUtils.medianFloat(sum);
			}
		}
		for(DataInputStream dis : CELLS) {
			dis.close();
		}
		return Pair.of(probeEffects, probesetIntensities);
	}	
	
	private static double[][] readFloatMatrix(List<DataInputStream> CELLS, int nprobe) throws IOException {
		// Rows are samples and columns are probes. Each stream advances by exactly nprobe floats.
		double[][] intens = new double[CELLS.size()][nprobe];
		for(int j=0; j< CELLS.size(); j++) {
			for(int k=0; k<nprobe; k++) {
				intens[j][k] = CELLS.get(j).readFloat();
			}
		}
		return intens;
	}
	
	/**
	 * Takes the third element of the median polish result as per-probe effects indexed by column.
	 * Each sample's row effect is the median of its values minus those effects: [4, 6, 9] minus
	 * [1, 2, 3] gives [3, 4, 6], whose median is 4. The first element is passed through unchanged.
	 */
	private static Triple<Double, double[], double[]> readCenteredBlock(List<DataInputStream> CELLS, int nprobe) throws IOException {
		double[][] intens = readFloatMatrix(CELLS, nprobe);
		Triple<Double, double[], double[]> res = MedianPolish.medianPolish(intens);
		double[] rowEffect = new double[CELLS.size()];
		double[] centred = new double[nprobe];
		//extract row effects
		for (int k = 0; k < CELLS.size(); k++) {
			for(int m=0; m< nprobe; m++) {
				centred[m] = intens[k][m]-res.third[m];
			}
			rowEffect[k] = ArrayUtils.median(centred);
		}
		return Triple.of(res.first, rowEffect, res.third);
	}
	
	//Normalize the samples
	private static Pair<List<File>, List<double[]>> normalizeAndScoreSamples(
			CdfFile cdf, List<File> celFiles, 
			float[] PROFILE, int[] WANTED_INDIES, 
			BitSet X_FLAGS, BitSet Y_FLAGS) throws IOException {
		
		// Per CEL file, maps the wanted intensities against the profile, writes the intensities to
		// a layout-ordered temporary file, and scores gender from the same array. The file list
		// and the score list stay in CEL order.
		List<File> NORMED_CELLS = new ArrayList<File>();						
		List<double[]> genderScores = new ArrayList<double[]>();		
		int i=0;
		for(File celFile : celFiles) {
			CelFile cel = new CelFile(celFile);
			float[] orig = cel.intensities;
			QuantileMapper.mapSubsetToQuantiles(PROFILE, orig, WANTED_INDIES);
			//write probe intensities into file
			File probeValues = writeProbeValuesTemp(orig, cdf);
			NORMED_CELLS.add(probeValues);			
			//Limit this just in case non specific binding thrown in...
			i++;
			System.err.println("normalized " + i + " of " + celFiles.size());
			// Uses the profile entry at 0.95 of its length as the cap; with 10000 points that is
			// index 9500.
			double cap = PROFILE[(int)(0.95 * PROFILE.length)];
			double[] genderScore = scoreGender(orig, cdf, X_FLAGS, Y_FLAGS, (float)cap);
			System.err.println("Gender Scores " + celFile.getName() + "\t" + genderScore[0] + "\t" + genderScore[1]);
			genderScores.add(genderScore);
		}
		return Pair.of(NORMED_CELLS, genderScores);
	}
	
	//Score genders
	private static double[] scoreGender(float[] orig, CdfFile cdf, BitSet X_FLAGS, BitSet Y_FLAGS, float INTENSITY_CAP) {
		// For each probeset, adds the mean capped first-group value to the mean capped
		// second-group value. An empty group contributes 0 because its divisor is raised to 1.
		// Those sums are averaged over X, Y and other probesets, and X and Y are returned as
		// ratios to the other average; for example, 900 over 1000 gives 0.9.
		int ps_ct = 0;
		double ps_sum = 0;

		int xps_ct = 0;
		double xps_sum = 0;

		int yps_ct = 0;
		double yps_sum = 0;
		for(int i = 0; i < cdf.firstGroupCells.size(); i++) {
			double sum = 0;	    		
			int group_size = cdf.firstGroupCells.get(i).length;	    		
			for(int j : cdf.firstGroupCells.get(i)) {
				//restrict to 95th percentile to avoid non specific binding's influence
				sum += Math.min(INTENSITY_CAP, orig[j]);
			}
			double ave = sum / Math.max(1, group_size); //at least 1...
			sum = 0;	    		
			group_size = cdf.secondGroupCells.get(i).length;	    		
			for(int j : cdf.secondGroupCells.get(i)) {
				sum += Math.min(INTENSITY_CAP, orig[j]);
			}
			ave += sum / Math.max(1, group_size);

			if(X_FLAGS.get(i)) {
				xps_ct ++;
				xps_sum += ave;
			}
			else if(Y_FLAGS.get(i)) {
				yps_ct ++;
				yps_sum += ave;
			}
			else {
				ps_ct ++;
				ps_sum += ave;
			}
		}
		ps_sum = ps_sum / ps_ct;

		xps_sum = xps_sum / xps_ct;
		yps_sum = yps_sum / yps_ct;

		xps_sum = xps_sum / ps_sum;
		yps_sum = yps_sum / ps_sum;
		
		return makePair(xps_sum, yps_sum);
	}	
		
	//Write probe values temp
	private static File writeProbeValuesTemp(float[] orig, CdfFile cdf) throws IOException {
		// Writes floats probeset by probeset, first group then second, which is the layout every
		// later reader assumes. The file is removed when the JVM exits.
		File f = File.createTempFile("axx", ".pros");
		f.deleteOnExit();
		DataOutputStream dos = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(f)));
		for(int i=0; i< cdf.firstGroupCells.size(); i++) {
			for(int j : cdf.firstGroupCells.get(i)) {
				dos.writeFloat(orig[j]);
			}
			for(int j : cdf.secondGroupCells.get(i)) {
				dos.writeFloat(orig[j]);
			}
		}	
		dos.close();		
		return f;
	}
	
	//Aggregate the profile
	private static float[] aggregateProfile(List<File> FILES_CEL, int[] WANTED_INDIES, int points) {
		// Copies the wanted intensities of each CEL into one reused buffer and accumulates it into
		// the mapper. The result is the mapper's average over all files.
		QuantileMapper mapper = new QuantileMapper(points);
		int i=0;
		float[] buffer = new float[WANTED_INDIES.length];
		for(File celFile : FILES_CEL) {
			CelFile cel = new CelFile(celFile);
			ArrayUtils.takeFloatsInto(cel.intensities, WANTED_INDIES, buffer);
			mapper.accumulate(buffer);
			i++;
			System.err.println("aggregating " + i + " of " + FILES_CEL.size());
		}
		return mapper.average();
	}
	
	//Collect the files
	private static List<File> collectFilesBySuffix(List<File> dirs, String ext) {
		// Concatenates matches from every directory in list order. Duplicate sample names are
		// rejected later by sampleNames.
		List<File> files = new ArrayList<File>();
		for(File d : dirs) {
			files.addAll(listFilesEndingWith(d, ext));
		}
		return files;
	}
	
	//Write chromosome regions
	private static Pair<BitSet, BitSet> writeChromosomeRegions(ZipOutputStream zos, List<File> annotationDirs, CdfFile cdf) throws IOException {
		// Entry layout is an int probeset count, then per probeset a UTF chromosome, start and
		// stop doubles, and a flag byte. Unannotated probesets get an empty string, NaN, NaN and
		// flag 0 so positions stay aligned with the CDF. Later annotation sources overwrite
		// earlier records that share an id.
		int psetCount = cdf.probeSetNames.size();
		Map<String, ProbeSetRecord> annots = new HashMap<String, ProbeSetRecord>(3 * psetCount / 2 );
		for(File topDir : annotationDirs) {
			readProbesetAnnotations(topDir, annots);
		}

		zos.putNextEntry(new ZipEntry("flagged_chromosome_regions.dat"));
		DataOutputStream dos = new DataOutputStream(new BufferedOutputStream(zos));
		int goodCount = 0;
		int badCount = 0;    	
		int xCount = 0;
		int yCount = 0;
		System.err.println("probeSet Count:" + psetCount);
		BitSet X_FLAGS = new BitSet(psetCount);
		BitSet Y_FLAGS = new BitSet(psetCount);

		dos.writeInt(psetCount);
		//DATABASE IS INDEXED TO CDF ANYWAY
		for(int i=0; i<psetCount; i++) {
			ProbeSetRecord ps = annots.get(cdf.probeSetNames.get(i));
			if(ps == null) {
				dos.writeUTF("");
				dos.writeDouble(Double.NaN);
				dos.writeDouble(Double.NaN);
				dos.writeByte(0);
				badCount++;
			}
			else {
				dos.writeUTF(ps.chromosome);
				dos.writeDouble(ps.start);
				dos.writeDouble(ps.stop);
				dos.writeByte(ps.flag);
				goodCount++;
				if(ps.isXChromosome()) {
					X_FLAGS.set(i);
					xCount++;
				}
				if(ps.isYChromosome()) {
					Y_FLAGS.set(i);
					yCount++;
				}
			}
		}
		dos.flush();			
		zos.closeEntry();
		
		System.err.println("good ones :  " + goodCount);
		System.err.println("bad ones : " + badCount);
		System.err.println("x chrom ones : " + xCount);
		System.err.println("y chrom ones : " + yCount);

		return Pair.of(X_FLAGS, Y_FLAGS);
	}
	
	//Parse annotation files
	private static void readProbesetAnnotations(File annoFile, Map<String, ProbeSetRecord> map) throws IOException {
		// Lines starting with '#' are skipped. The header row maps column names to positions, with
		// "Probe Set ID" and "Chromosome" looked up directly.
		CSVStrategy strategy = new CSVStrategy(',', '"', '#');
		CSVParser parser = new CSVParser( new BufferedReader(new FileReader(annoFile)), strategy);

		String[] line = parser.getLine();
		if(line == null || line.length == 0) {
			return;
		}
		Map<String, Integer> index = MapUtils.arrayToIndexMap(line);

		int idCol  = index.get("Probe Set ID");
		int chrCol = index.get("Chromosome");

		int startCol = -1;
		int stopCol = -1;
		// Without a start/stop pair, "Physical Position" supplies both, giving a single-point
		// region.
		if(index.containsKey("Chromosome Start")) {
			startCol = index.get("Chromosome Start");
			stopCol  = index.get("Chromosome Stop");
		}
		else {
			startCol = index.get("Physical Position");
			stopCol = startCol;
		}

		int flagCol = -1;
		if(index.containsKey("Process Flag")) {
			flagCol = index.get("Process Flag");
		}
		
		int good = 0;
		int bad = 0;
		line = parser.getLine();
		while(line != null) {
			String id    = new String(TextUtil.unquote(line[idCol])); 
			String chrom = TextUtil.unquote(line[chrCol]);
			String start = TextUtil.unquote(line[startCol]);
			String stop  = TextUtil.unquote(line[stopCol]);
			String flag  = (flagCol == -1) ? null : TextUtil.unquote(line[flagCol]);
			try {
				// A missing flag column gives flag 3. Rows whose flag, start or stop fail to parse
				// are counted as bad and skipped.
				byte flagVal = (flag == null) ? 3 : Byte.parseByte(flag);
				map.put(id, new ProbeSetRecord(chrom, Double.parseDouble(start), Double.parseDouble(stop), flagVal));
				good++;
			}
			catch(NumberFormatException nfe) {
				bad++;
			}
			line = parser.getLine();
		}
		System.err.println("good : " + good);
		System.err.println("bad : " + bad);
	}

	private static double[] makePair(double x, double y) {
		double[] p = new double[2];
		p[0] = x;
		p[1] = y;
		return p;
	}
	
	/**
	 * Matches without regard to case, so "A.CEL" passes the ".cel" filter.
	 */
	private static List<File> listFilesEndingWith(File dir, final String suffix) {
		final String suff = suffix.toLowerCase();
		return Arrays.asList(dir.listFiles(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
				return name.toLowerCase().endsWith(suff);
			}
		}));
	}

	/**
	 * Holds one annotation row. The shared static cache makes records with equal chromosome labels
	 * share one String instance.
	 */
	private static class ProbeSetRecord {
		
		private static HashMap<String, String> chromosomeCache = new HashMap<String, String>(36);
		final String chromosome;
		final double start;
		final double stop;
		final byte flag;

		public ProbeSetRecord(String chrom, double start, double stop, byte flag) {
			String _chrom = chromosomeCache.get(chrom);
			if(_chrom == null) {
				_chrom = new String(chrom);
				chromosomeCache.put(_chrom, _chrom);	
			}
			this.chromosome = _chrom;
			this.start = start;
			this.stop = stop;
			this.flag = flag;
		}

		/**
		 * Case-insensitive match on "x" or "chrx", so "X" and "chrX" match but "23" does not.
		 */
		public boolean isXChromosome() {
			String chrom = chromosome.toLowerCase();
			return chrom.equals("x") || chrom.equals("chrx");
		}
		
		/**
		 * Case-insensitive match on "y" or "chry", so "Y" and "chrY" count as Y.
		 */
		public boolean isYChromosome() {
			String chrom = chromosome.toLowerCase();
			return chrom.equals("y") || chrom.equals("chry");
		}
	}
}
