/*
 * Gets per-bin systematic correction parameters by reading a tab-separated cache file, or computes
 * them from the reference sequence and can write them back to that file. Every parameter type
 * except BINWIDTH is stored. The header is "Location" followed by those type names. Each row holds
 * "chrom:start-end" and then values in paramTypes order, with chromosomes in array order and bins
 * in group order. load and save use this same layout. load checks the header, each row's location
 * and the column count, and writes values straight into the shared bins. applyCorrections runs the
 * sequence-based visitors and then the neighbour interpolator.
 */
package bd.nexus.bam;

import genome.model.ChromosomeInfo;
import nexus.data.BuildSource;
import bd.nexus.settings.DefaultSettingsRegistry;
import app.util.AppException;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.regex.Pattern;

class ParamsCache {
	
	/**
	 * The same charset is used for reading and writing, so a saved file reads back the same way.
	 */
	private static final Charset CHARSET = StandardCharsets.ISO_8859_1;
	private static final int ZERO_INDEX = 0;
	
	private static final Pattern TAB_PATTERN = Pattern.compile("\t");
	private final BuildSource source;
	private final ChromosomeInfo[] chromosomes;
	private final Word[] paramTypes;
	private final BinGroups groups;
	private final Path cacheFile;
	private final String header;
	
	ParamsCache(BuildSource source, BinConfig config, BinGroups groups) {
		this.source = source;
		this.chromosomes = source.getChromosomes();
		this.paramTypes = config.getParamTypes();
		this.groups = groups;
		this.cacheFile = cachePath(source, config);
		// Built once so that load can compare the file's first line against it exactly.
		this.header = headerFor(paramTypes);
	}
	
	boolean cacheExists() {
		return Files.exists(cacheFile);
	}
	
	void load() {
		try (BufferedReader br = Files.newBufferedReader(cacheFile, CHARSET)) {
			String line = br.readLine();
			if (line == null) {
				throw new AppException("Systematic correction parameters cache file is empty ("+cacheFile+")");
			}
			else if (!line.equals(header)) {
				throw new AppException("Unexpected header in systematic correction cache file ("+cacheFile+"): '"+line+
						"' != '"+header+"'");
			}
			// Rows must appear in the order save writes them; a row out of order fails the
			// location check below.
			for (int i=ZERO_INDEX; i < chromosomes.length; ++i) {
				String chromosome = chromosomes[i].name;
				ArrayList<Bin> group = groups.getGroup(i);
				for (Bin indexedDepth : group) {
					line = br.readLine();
					if (line == null) {
						throw new AppException("Unexpected end-of-file in systematic corrections params cache file ("+
								cacheFile+") at "+chromosome+":"+indexedDepth.getStart()+"-"+indexedDepth.getEnd());
					}
					// Pattern.split drops trailing empty strings, so a line made only of tabs
					// gives zero fields.
					String[] params = TAB_PATTERN.split(line);
					if (params.length == ZERO_INDEX) {
						throw new AppException("Empty systematic correction params cache file line ("+line+")");
					}
					// Example: a bin from 1000 to 2000 on chr1 must start its row with
					// "chr1:1000-2000".
					String expectedID = chromosome+":"+indexedDepth.getStart()+"-"+indexedDepth.getEnd();
					if (!params[ZERO_INDEX].equals(expectedID)) {
						throw new AppException("Params mismatch: '"+expectedID+"' != '"+params[0]+" ("+line+")");
					}
					// Column 0 holds the location. iParam moves only past stored columns, while
					// iParamType keeps the bin's slot index, so the BINWIDTH slot is left
					// untouched. With types [GC, BINWIDTH, MAP], a row has 3 fields and iParam
					// ends at 3.
					int iParam = ZERO_INDEX+1;
					for (int iParamType=0; iParamType<paramTypes.length; ++iParamType) {
						if (isVariableBin(paramTypes[iParamType])) {
							String param = params[iParam++];
							double paramValue;
							try {
								paramValue = Double.parseDouble(param);
							} catch (NumberFormatException e) {
								throw new AppException("Unable to parse param '"+param+"' as number: "+e.getMessage()+
										"("+line+")");
							}
							indexedDepth.setValue(iParamType, paramValue);
						}
					}
					// Extra columns mean the file was written with different parameter types.
					if (iParam != params.length) {
						throw new AppException("Unused params on line ("+line+")");
					}
				}
			}
		} catch (IOException e) {
			throw new AppException("Unable to read systematic correction parameters from cache file ("+cacheFile+"): "+
					e.getMessage());
		}
	}
	
	void save() {
		// The directory must exist before the writer can create the file.
		this.ensureParentDir();
		try (BufferedWriter bw = Files.newBufferedWriter(cacheFile, CHARSET)) {
			bw.write(header); bw.write('\n');
			for (int i=ZERO_INDEX; i < chromosomes.length; ++i) {
				String chromosome = chromosomes[i].name;
				ArrayList<Bin> group = groups.getGroup(i);
				for (Bin indexedDepth : group) {
					bw.write(chromosome+":"+indexedDepth.getStart()+"-"+indexedDepth.getEnd());
					double[] values = indexedDepth.getValues();
					for (int iVal=0; iVal<paramTypes.length; ++iVal) {
						if (isVariableBin(paramTypes[iVal])) {
							// Double's string form is read back exactly by parseDouble in load,
							// including NaN.
							bw.write("\t"+values[iVal]);
						}
					}
					bw.write('\n');
				}
			}
		} catch (IOException e) {
			throw new AppException("Unable to write systematic correction parameters to cache file ("+cacheFile+"): "+
					e.getMessage());
		}
	}
	
	void applyCorrections() {
		// The interpolator runs second, so it sees the values the sequence visitors wrote.
		runTransforms();
		applyInterpolation();
	}
	
	private static boolean isVariableBin(Word paramType) {
		// BINWIDTH is left out of the cache because SystematicCorrector recomputes it from depth
		// and the median on every run.
		return !paramType.equals(Word.BINWIDTH);
	}
	
	private static String stripExtension(Path file) {
		String trackName = file.getFileName().toString();
		// Only a four-character ".bpr" or ".bed" suffix is removed, so "sample.bed" becomes
		// "sample" and other extensions stay.
		if (trackName.endsWith(".bpr") || trackName.endsWith(".bed")) { trackName = trackName.substring(0, trackName.length()-4); }
		return trackName;
	}
	
	private static Path cachePath(BuildSource settings, BinConfig config) {
		String trackType = DefaultSettingsRegistry.mapToFamily("BAM (self-reference)");
		// Example: "sample.bed" with bin size 1000 gives "v0_sample_b1000.txt" inside the family
		// directory under the organism directory.
		String file = "v0_"+stripExtension(config.getPath())+"_b"+config.getBinSize()+".txt";
		return settings.getOrganismDir().toPath().resolve(trackType).resolve(file);
	}
	
	private static String headerFor(Word[] paramTypes) {
		// The +1 leaves room for the "Location" column.
		ArrayList<String> list = new ArrayList<>(paramTypes.length+1);
		list.add("Location");
		for (Word paramType : paramTypes) {
			if (isVariableBin(paramType)) list.add(paramType.name());
		}
		return String.join("\t", list);
	}
	
	private void ensureParentDir() {
		Path dir = cacheFile.getParent();
		if (!Files.isDirectory(dir)) {
			try {
				Files.createDirectories(dir);
			} catch (IOException e) {
				throw new AppException("Unable to create systematic correction directory to cache parameters: "+
						e.getMessage());
			}
		}
	}
	
	private void runTransforms() {
		ReferenceSequenceReader reader = new ReferenceSequenceReader(source);
		ChunkVisitor[] filters = new ChunkVisitor[] {
			new GcSubbinCounter(paramTypes),
			new GcBinner(paramTypes),
			new GcContentAnnotator(paramTypes)
		};
		{
			// If no visitor has work left, the reference is never read.
			boolean needed = false;
			for (ChunkVisitor f : filters) {
				if (f.hasMore()) {
					needed = true;
					break;
				}
			}
			if (!needed) return;
		}
		for (int i=0; i<chromosomes.length; ++i) {
			String chromName = chromosomes[i].name;
			ArrayList<Bin> chrom = groups.getGroup(i);
			// Chromosomes without bins are skipped, so their sequence is never loaded.
			if (chrom == null || chrom.isEmpty()) continue;
			byte[] sequence = reader.readSequence(chromName);
			for (ChunkVisitor filter : filters) {
				// hasMore is checked for each chromosome, so a visitor that has finished is not
				// called again.
				if (filter.hasMore()) filter.handleChunk(chrom, sequence);
			}
		}
	}
	
	private void applyInterpolation() {
		BinVisitor[] interpolators = new BinVisitor[] {
			new BinInterpolator(paramTypes)
		};
		boolean needed = false;
		for (BinVisitor f : interpolators) {
			if (f.hasMore()) {
				needed = true;
				break;
			}
		}
		if (!needed) return; 
		for (int i=0; i<chromosomes.length; ++i) {
			ArrayList<Bin> chrom = groups.getGroup(i);
			if (chrom == null || chrom.isEmpty()) continue;
			// This slides a (previous, current, next) window along the bins. For bins A, B and C
			// the calls are (null,A,B) and (A,B,C), and after the loop (B,C,null). A single bin
			// gets (null,A,null).
			Bin lastDepth = null, currDepth = chrom.get(ZERO_INDEX);
			for (int iNext=ZERO_INDEX+1; iNext < chrom.size(); ++iNext) {
				Bin nextDepth = chrom.get(iNext);
				for (BinVisitor interpolator : interpolators) {
					if (interpolator.hasMore()) interpolator.accept(lastDepth, currDepth, nextDepth);
				}
				lastDepth = currDepth;
				currDepth = nextDepth;
			}
			for (BinVisitor interpolator : interpolators) {
				if (interpolator.hasMore()) interpolator.accept(lastDepth, currDepth, null);
			}
		}
	}
}
