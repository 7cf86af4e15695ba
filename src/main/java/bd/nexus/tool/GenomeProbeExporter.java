/*
 * Reads a tab-delimited feature table, keeps rows whose systematic-name field holds a location
 * such as chr7:1000-1060, and stores each location with the chosen feature column in a
 * per-chromosome region map. loadFeatures must run first, because both writers read that map.
 * writeProbeMapping emits each stored value with its location. writeGcProfile instead treats each
 * value as a base sequence, marks every covered base of a chromosome as GC or other, and writes
 * four GC statistics per probe. Chromosomes are indexed 0 to 23, with 22 and 23 for X and Y, both
 * when parsing and when naming.
 */
package bd.nexus.tool;

import genome.model.RegionList;
import genome.model.RegionCollection;
import genome.model.SegmentStats;
import genome.valregs.GenomicRange;
import genome.valregs.Region;
import genome.valregs.RegionFactory;
import genome.valregs.RegionMap;
import app.io.DelimitedReader;
import app.io.DelimitedWriter;
import app.util.TextUtil;

import java.io.File;
import java.util.Arrays;

public class GenomeProbeExporter {
	private static final int CODE_ZERO = 0, CODE_ONE = 1, CODE_TWO = 2;
	private static final int INDEX_FIRST = 0, INDEX_SECOND = 1, INDEX_THIRD = 2, INDEX_FOURTH = 3;
	
	/**
	 * Per-base marks in the array built by computeGcStats; zero means no probe covers the base, so
	 * it is left out of every fraction and ends a fragment.
	 */
	private static final byte STATE_NONE = 0, STATE_GC = 1, STATE_OTHER = 2;
	
	private static final String SYSTEMATIC_NAME_COLUMN = "SystematicName",
			PROBE_NAME_COLUMN = "ProbeName", SEQUENCE_COLUMN = "Sequence";
	
	/**
	 * Picks which export main runs: the GC profile from the sequence column, or the mapping from
	 * the probe-name column.
	 */
	private static boolean SEQUENCE_MODE = true;
	
	private String inputPath;
	/**
	 * Null until loadFeatures fills it; keys are chromosome indices.
	 */
	private RegionMap<String> regionsByChromosome;
	
	public GenomeProbeExporter(String inputPath) {
		this.inputPath = inputPath;
	}
	
	public static void main(String[] args) {
		GenomeProbeExporter exporter = new GenomeProbeExporter(
				"Y:\\Development\\Nexus CN\\Waved aCGH\\Partner Lab FFPE\\US23502418_251469310855_S01_CGH-v4_9x_010207.txt");
		if ( SEQUENCE_MODE ) {
			exporter.loadFeatures(SEQUENCE_COLUMN);
			exporter.writeGcProfile("C:\\RZcorrectionFile.txt");
		} else {
			exporter.loadFeatures(PROBE_NAME_COLUMN);
			exporter.writeProbeMapping("C:\\ProbMapping.txt", PROBE_NAME_COLUMN, SYSTEMATIC_NAME_COLUMN);
		}
	}

	/**
	 * Inverse of the indexing in parseLocation: index 0 gives chr1 and 21 gives chr22.
	 */
	private String chromosomeName(int index) {
		if ( index < 22 ) {
			return "chr" + (index + 1);
		} else {
			if ( index == 22 ) {
				return "chrX";
			} else if ( index == 23 ) {
				return "chrY";
			} else {
				throw new IllegalArgumentException("" + index);
			}
		}
	}
	
	/**
	 * Returns null unless the text is chr-prefixed, then a colon, then two numbers joined by a
	 * dash with start not above end. For chrX:5-9 the name lowercases to x, giving index 22. Names
	 * starting below x, such as chrUn, reach Integer.parseInt, whose NumberFormatException is
	 * caught and gives null; names starting above y throw instead.
	 */
	private GenomicRange parseLocation(String locStr) {
		String[] parts1 = TextUtil.split(locStr, ':');
		if ( parts1.length != 2 || !parts1[0].startsWith("chr") ) {
			return null;
		}
		String[] parts2 = TextUtil.split(parts1[1], '-');
		if ( parts2.length != 2 ) {
			return null;
		} else {
			try {
				double start = Double.parseDouble(parts2[0]),
						end = Double.parseDouble(parts2[1]);
				if ( start <= end ) {
					int index;
					String chrStr = parts1[0].substring(3).toLowerCase();
					char ch = chrStr.charAt(0);
					if ( ch < 'x' ) {
						index = Integer.parseInt(chrStr) - 1;
					} else if ( ch == 'x' ) {
						index = 22;
					} else {
						if ( ch != 'y' ) {
							throw new IllegalArgumentException(parts1[0]);
						} else {
							index = 23;
						}
					}
					return new GenomicRange(index, start, end);
				} else {
					return null;
				}
			} catch (NumberFormatException ex) {
				return null;
			}
		}
	}
	
	public void loadFeatures(String featureColumn) {
		DelimitedReader reader = new DelimitedReader(
				new File(inputPath), false);
		reader.seekHeader("FEATURE");
		// The column order given here fixes the indices read below: systematic name first, chosen
		// feature column third.
		reader.setColumns(new String[] {
			SYSTEMATIC_NAME_COLUMN, PROBE_NAME_COLUMN, featureColumn
		});
	
		RegionCollection list = SegmentStats.newList();
		
		// Rows lacking a location, with an unparsable one, or with no feature value are skipped
		// rather than failing the load.
		for ( String[] parts : reader ) {
			String locStr = parts[INDEX_FIRST];
			if ( locStr == null ) {
				continue;
			}
			GenomicRange l = parseLocation(locStr);
			if ( l == null ) {
				continue;
			}
			String feature = parts[INDEX_THIRD];
			if ( feature == null ) {
				continue;
			}
			list.add(RegionFactory.createRegion(l, 
					new String(feature)));
		}
		
		RegionList<String> all = list.build();
		regionsByChromosome = new RegionMap<>(all);
	}

	public void writeProbeMapping(String path, String probeColumn,
			String systematicColumn) {
		DelimitedWriter writer = new DelimitedWriter(new File(path));
		writer.writeHeader(new String[] {
			probeColumn, systematicColumn
		});
		
		// Sorting the integer indices puts chromosomes in order 1 to 22, then X, then Y.
		Integer[] chIds = regionsByChromosome.chromosomeIds().toArray(new Integer[0]);
		Arrays.sort(chIds);
		
		for ( Integer chIdObj : chIds ) { int chId = chIdObj;
			String chromosomeStr = chromosomeName(chId);
			RegionList<String> list = regionsByChromosome.regionsOf(chIdObj);
			if ( list == null ) {
				continue;
			}
			
			for ( Region<String> e : list ) {
				GenomicRange l = e.getLocation();
				String desc = e.getValue();
				
				// Each line is the stored feature value, a tab, then the location rebuilt from the
				// stored range with coordinates truncated to integers.
				StringBuilder builder = new StringBuilder(desc);
				builder.append('\t');
				builder.append(chromosomeStr);
				builder.append(":");
				builder.append(Integer.toString((int) l.getStart()));
				builder.append("-");
				builder.append(Integer.toString((int) l.getEnd()));
				writer.writeRaw(builder.toString());
			}
		}
		
		writer.close();
	}

	/**
	 * Counts only covered bases from start to end inclusive; if none is covered, count is zero and
	 * the float division yields NaN.
	 */
	private float gcFraction(byte[] chromosome, int start, int end) {
		int count = 0, countGc = 0;
		for ( int i = start; i <= end; ++i ) {
			if ( chromosome[i] != STATE_NONE ) {
				++count;
				if ( chromosome[i] == STATE_GC ) {
					++countGc;
				}
			}
		}
		return (float) countGc / (float) count;
	}
	
	// Marks every covered base as GC or other, then computes the GC fractions
	// around each probe, within it, within its contiguous fragment, and the fragment length.
	private RegionList<float[]> computeGcStats(RegionList<String> list) {
		// The array is sized by the largest end coordinate, so index end-1 of every probe fits.
		double chLength = list.get(list.size() - 1).getLocation()
				.getEnd();
		for ( int i = 0; i < list.size(); ++i ) {
			if ( chLength < list.get(i).getLocation().getEnd() ) {
				chLength = list.get(i).getLocation().getEnd();
			}
		}
		
		byte[] statuses = new byte[(int) chLength];
		for ( int i = 0; i < list.size(); ++i ) {
			Region<String> e = list.get(i);
			int start = (int) e.getLocation().getStart(),
					end = (int) e.getLocation().getEnd();
			String seq = e.getValue();
			// Sequence length must equal end minus start, so a probe at 100-160 needs 60 bases,
			// filling indices 100 to 159.
			if ( seq.length() != end - start ) {
				throw new IllegalStateException("" + seq.length() + " != " + (end - start));
			}
			for ( int j = 0; j < end - start; ++j ) {
				char ch = seq.charAt(j);
				byte status = ch == 'G' || ch == 'C' ? STATE_GC : STATE_OTHER;
				// Overlapping probes may disagree on a base; the later probe's mark wins and the
				// position is printed.
				if ( statuses[start + j] != STATE_NONE && statuses[start + j] != status ) {
					System.out.println("changed " + (start + j));
				}
				statuses[start + j] = status;
			}
		}
		
		RegionCollection results = SegmentStats.newList();
		for ( int i = 0; i < list.size(); ++i ) {
			float[] gcFs = new float[4];
			GenomicRange l = list.get(i).getLocation();
			int middle = (int) l.getMidpoint();
			// Window spans the midpoint plus or minus 1000 bases, clamped to the array, so a
			// midpoint of 130 gives indices 0 to 1130.
			gcFs[INDEX_FIRST] = gcFraction(statuses,
					middle - 1000 > 0 ? middle - 1000 : 0,
					middle + 1000 < statuses.length ? middle + 1000 : statuses.length - 1);
			// End is exclusive in the range, hence the minus one for the inclusive scan.
			gcFs[INDEX_SECOND] = gcFraction(statuses,
					(int) l.getStart(),
					(int) l.getEnd() - 1);
			// The fragment grows outward from the probe while neighbouring bases are covered, so
			// overlapping or abutting probes form one fragment; its inclusive length goes into the
			// fourth slot.
			int fragStart = (int) l.getStart();
			while ( fragStart > 0 && statuses[fragStart - 1] != STATE_NONE ) {
				--fragStart;
			}
			int fragEnd = (int) l.getEnd() - 1;
			while ( fragEnd < statuses.length - 1
					&& statuses[fragEnd + 1] != STATE_NONE ) {
				++fragEnd;
			}
			gcFs[INDEX_THIRD] = gcFraction(statuses,
					fragStart, fragEnd);
			gcFs[INDEX_FOURTH] = fragEnd - fragStart + 1;
			results.add(RegionFactory.createRegion(l, gcFs));
		}
		return results.build();
	}

	/**
	 * Needs loadFeatures to have read a sequence column, since computeGcStats reads each value as
	 * bases. Each line holds the location, then gc2kb, gcprobe, gcfragment and fraglength, the
	 * last printed as a float such as 61.0.
	 */
	public void writeGcProfile(String path) {
		DelimitedWriter writer = new DelimitedWriter(new File(path));
		writer.writeHeader(new String[] {
			"Location", "gc2kb", "gcprobe", "gcfragment", "fraglength"
		});

		Integer[] chIds = regionsByChromosome.chromosomeIds().toArray(new Integer[0]);
		Arrays.sort(chIds);
		
		for ( Integer chIdObj : chIds ) { int chId = chIdObj;
			String chromosomeStr = chromosomeName(chId);
			RegionList<String> list = regionsByChromosome.regionsOf(chIdObj);
			if ( list == null ) {
				continue;
			}
			
			// Statistics are computed per chromosome, so each base map covers only that
			// chromosome's probes.
			RegionList<float[]> gcRegionsList = computeGcStats(list);
			for ( Region<float[]> e : gcRegionsList ) {
				GenomicRange l = e.getLocation();
				float[] desc = e.getValue();
					StringBuilder builder = new StringBuilder(chromosomeStr);
					builder.append(":");
					builder.append(Integer.toString((int) l.getStart()));
					builder.append("-");
					builder.append(Integer.toString((int) l.getEnd()));
					builder.append('\t');
					builder.append(Float.toString(desc[INDEX_FIRST]));
					builder.append('\t');
					builder.append(Float.toString(desc[INDEX_SECOND]));
					builder.append('\t');
					builder.append(Float.toString(desc[INDEX_THIRD]));
					builder.append('\t');
					builder.append(Float.toString(desc[INDEX_FOURTH]));
					writer.writeRaw(builder.toString());
			}
		}
		
		writer.close();
	}

}
