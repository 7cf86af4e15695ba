/*
 * Describes one chromosome's cytoband layout and loads such layouts from tab-separated band rows.
 * read groups consecutive rows with the same first column into one chromosome, parses each row
 * into a Band and sorts the result with CHROMOSOME_ORDER. The constructor derives the covered span
 * from the bands. The instance methods then resolve band names to ranges, positions to band names,
 * and find the centromere end.
 */
package genome.model;

import app.util.RowReader;
import genome.valregs.GenomicRange;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

public class ChromosomeInfo implements Serializable {

	private static final long serialVersionUID = 25622726142L;

    /**
     * Stain codes: gposN is stored as the positive number N, so these zero and negative values
     * cannot clash with it.
     */
    public static final int STAIN_GNEG = 0;
    public static final int STAIN_GVAR = -1;
    public static final int STAIN_ACEN = -2;
    public static final int STAIN_STALK = -3;
    
	/**
	 * read sets this to the end of the chromosome's last band.
	 */
	public final int size;
	public final Band[] bands;

    public final String name;
    /**
     * With no bands, minStart stays Integer.MAX_VALUE and maxEnd stays 0.
     */
    public int minStart, maxEnd;

	public ChromosomeInfo(String name, int size, Band[] bands) {
        this.name = name;
		this.size = size;
		this.bands = bands;

        minStart = Integer.MAX_VALUE;
        maxEnd = 0;
		for (Band b : bands) {
            if (minStart > b.start) {
                minStart = b.start;
            }
            if (maxEnd < b.end) {
                maxEnd = b.end;
            }
		}
	}

    public String getName() {
        // For example, "chr7" becomes "7"; a name without the prefix is returned unchanged.
        return (name.startsWith("chr") ? name.substring(3) : name);
    }

    /**
     * Returns the end of the first centromere band of this chromosome.
     * @return end of the first centromere band,
     * or Double.NaN if there is no centromere for this chromosome.
     */
    public double getCentromereEnd() {
        for (int i=0 ; i<bands.length ; i++) {
            if (bands[i].stain == STAIN_ACEN) {
                return bands[i].end;
            }
        }
        return Double.NaN;
    }

    public GenomicRange getRegion(String name) {
        int startBand = -1;
        String nameDotted = name + ".";
        for (int i=0 ; i<bands.length ; i++) {
            // The prefix test subsumes the other two, so "p1" matches "p1", "p11.2" and "p13"
            // alike.
            if (bands[i].name.equals(name) || bands[i].name.startsWith(nameDotted) || bands[i].name.startsWith(name)) {
                startBand = i;
                break;
            }
        }
        if (startBand == -1) {
            return null;
        }

        int endBand = startBand;
        // Extends only over adjacent matching bands; a later match after a non-matching band is
        // ignored.
        for (int i=startBand+1 ; i<bands.length && (bands[i].name.equals(name) || bands[i].name.startsWith(nameDotted) || bands[i].name.startsWith(name)) ; i++) {
            endBand = i;
        }

        // The chromosome index is looked up from the full name, prefix included, not from getName.
        return new GenomicRange(GenomicRange.indexOfChromosome(this.name), bands[startBand].start, bands[endBand].end);
    }

    public String getBandName(double location) {
        if (bands == null || bands.length == 0) {
            return "";
        }
        // Positions outside the banded span are clamped to the first or last band.
        if (location < bands[0].start) {
            return bands[0].name;
        }
        if (location >= bands[bands.length-1].end) {
            return bands[bands.length-1].name;
        }
        for (int i=0 ; i<bands.length ; i++) {
            // Bands are treated as half-open intervals, so a position equal to a band's end
            // belongs to the next band.
            if (bands[i].start <= location && bands[i].end > location) {
                return bands[i].name;
            }
        }
        // Reached for a position inside a gap between bands, or for NaN.
        throw new IllegalStateException();
    }

	public static class Band implements Serializable {

		private static final long serialVersionUID = 14161414561274L;

		public final int start, end;
		public final String name;
		public final int stain;

		public Band(int start, int end, String name, int stain) {
            this.start = start;
            this.end = end;
			this.name = name;
            this.stain = stain;
		}
	}

    public static ChromosomeInfo[] read(File cytobandFile) throws IOException {
        return read(new BufferedReader(new FileReader(cytobandFile)));
    }

    public static ChromosomeInfo[] read(Reader reader) throws IOException {
        String[][] rows = RowReader.readRows(reader);
        // The reader is closed here, which is also how read(File) releases its file.
        reader.close();
        int start = 0, end;
        List<ChromosomeInfo> chromosomes = new LinkedList<ChromosomeInfo>();
        while (start < rows.length) {
            String name = rows[start][0];
            // Only consecutive rows are grouped, so a name that reappears after another chromosome
            // yields a second entry.
            for (end=start+1 ; end<rows.length && name.equals(rows[end][0]) ; end++) {
                // Keep going while the chromosome name matches
            }
            Band[] bands = new Band[end-start];
            for (int i=0 ; i<end-start ; i++) {
                bands[i] = parseBand(rows[i+start]);
            }
            // Size is the end of the last row in the group, which assumes rows are ordered by
            // position.
            chromosomes.add(new ChromosomeInfo(name, bands[bands.length-1].end, bands));
            start = end;
        }
        ChromosomeInfo[] result = new ChromosomeInfo[chromosomes.size()];
        chromosomes.toArray(result);
        Arrays.sort(result, CHROMOSOME_ORDER);
        return result;
    }

    private static Band parseBand(String[] row) {
        int start = Integer.parseInt(row[1]);
        int end = Integer.parseInt(row[2]);
        String name = row[3];
        // Column 4 is the stain, for example "gpos75" becomes 75; any unrecognised text raises
        // IllegalArgumentException.
        String stainText = row[4].trim().toLowerCase();
        int stain;
        if ("gneg".equals(stainText)) {
            stain = STAIN_GNEG;
        } else if (stainText.startsWith("gpos")) {
            stain = Integer.parseInt(stainText.substring("gpos".length()));
        } else if ("gvar".equals(stainText)) {
            stain = STAIN_GVAR;
        } else if ("acen".equals(stainText)) {
            stain = STAIN_ACEN;
        } else if ("stalk".equals(stainText)) {
            stain = STAIN_STALK;

        } else {
            throw new IllegalArgumentException();
        }

        return new Band(start, end, name, stain);
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder(getClass().getSimpleName());
        builder.append("[name=" + name);
        builder.append(", minStart=" + minStart);
        builder.append(", maxEnd=" + maxEnd);
        builder.append(", size=" + size);
        builder.append("]");
        return builder.toString();
    }

    /**
     * Orders numbered chromosomes first, then X, then Y, then names starting with M. Numbered
     * names compare by length before text, so "2" sorts before "10".
     */
    private static final Comparator<ChromosomeInfo> CHROMOSOME_ORDER =
	   new Comparator<ChromosomeInfo>() {

        @Override
		public int compare(ChromosomeInfo info1, ChromosomeInfo info2) {
            String name1 = info1.getName();
            String name2 = info2.getName();
            if (name1.startsWith("M")) {
                return 1;
            }
            if (name2.startsWith("M")) {
                return -1;
            }
            if (name1.equals("Y")) {
                return 1;
            }
            if (name2.equals("Y")) {
                return -1;
            }
            if (name1.equals("X")) {
                return 1;
            }
            if (name2.equals("X")) {
                return -1;
            }

            if (name1.length() == name2.length()) {
				return name1.compareTo(name2);
			}
			else {
				return (name1.length() < name2.length() ? -1 : 1);
			}
		}

	};
}
