/*
 * Loads a per-position, per-base weight table from a tab-delimited file and scores probe sequences
 * against it. The constructor finds the Position and A, C, G and T columns by header name, fills
 * one row per position, and rejects any gap in the positions. psiValues then scores each probe
 * twice through affinity: once as read, and once with its middle base complemented.
 */
package bd.norvitia.io.affycel;

import app.util.AppException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Position-dependent base affinities of the probes of an Affymetrix array type, read from the
 * tab-delimited affinities.txt: a header line naming the columns "Position", "A", "C", "G" and
 * "T", then one line per probe position (1 for the first base) with the affinity each base adds
 * at that position. A probe's affinity (psi) is the sum over its bases.
 */
public class AffinityTable {

	/**
	 * COMPLEMENTS holds each BASES letter's complement at the same index: A to T, C to G, G to C,
	 * T to A.
	 */
	private static final String BASES = "ACGT";
	private static final String COMPLEMENTS = "TGCA";

	/**
	 * weights[k][b] is the weight of base BASES.charAt(b) at 0-based position k; no row is null
	 * after construction.
	 */
	private final double[][] weights;

	public AffinityTable(File affinityFile) {
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new FileReader(affinityFile));
			String headerLine = reader.readLine();
			if (headerLine == null)
				throw new AppException("Affinity file " + affinityFile.getPath() + " is empty.");
			String[] header = headerLine.split("\t");
			// Header names are trimmed and matched case-insensitively, and the columns can be in
			// any order; a missing name throws.
			int positionColumn = indexOf(header, "Position", affinityFile);
			int[] baseColumns = new int[BASES.length()];
			for (int b = 0; b < baseColumns.length; b++)
				baseColumns[b] = indexOf(header, BASES.substring(b, b + 1), affinityFile);

			List<double[]> rows = new ArrayList<double[]>();
			String line;
			while ((line = reader.readLine()) != null) {
				if (line.trim().length() == 0)
					continue;
				String[] fields = line.split("\t");
				int position = Integer.parseInt(fields[positionColumn].trim());
				// Lines may come in any order, so the list is padded with nulls up to the
				// position. For example, position 3 arriving first gives [null, null, row]. A
				// repeated position overwrites the earlier row.
				while (rows.size() < position)
					rows.add(null);
				double[] row = new double[baseColumns.length];
				for (int b = 0; b < row.length; b++)
					row[b] = Double.parseDouble(fields[baseColumns[b]].trim());
				rows.set(position - 1, row);
			}
			weights = rows.toArray(new double[rows.size()][]);
			// A row still null marks a position between 1 and the largest one that no line
			// supplied.
			for (int i = 0; i < weights.length; i++)
				if (weights[i] == null)
					throw new AppException("Affinity file " + affinityFile.getPath() + " has no line for position " + (i + 1) + ".");
		} catch (IOException e) {
			throw new AppException(e, "Could not read affinity file " + affinityFile.getPath());
		} catch (NumberFormatException e) {
			throw new AppException(e, "Affinity file " + affinityFile.getPath() + " has a value that is not a number.");
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException ignored) {
				}
			}
		}
	}

	private static int indexOf(String[] header, String name, File file) {
		for (int i = 0; i < header.length; i++)
			if (header[i].trim().equalsIgnoreCase(name))
				return i;
		throw new AppException("Affinity file " + file.getPath() + " has no \"" + name + "\" column.");
	}

	/**
	 * Two values per probe: at 2i the affinity of probe i's sequence (the cell at (x, y)), at 2i+1
	 * that of its mismatch partner at (x, y + 1), whose middle base is the complement.
	 */
	public double[] psiValues(List<CelProbe> probes) {
		double[] psis = new double[2 * probes.size()];
		for (int i = 0; i < probes.size(); i++) {
			String sequence = probes.get(i).probeSequence.toUpperCase();
			psis[2 * i] = affinity(sequence, -1);
			// For a 25-base probe the complemented index is 12, the true middle. For even lengths
			// it is the upper of the two middle bases, e.g. index 12 of 24.
			psis[2 * i + 1] = affinity(sequence, sequence.length() / 2);
		}
		return psis;
	}

	/**
	 * Sums the base weights of the sequence; the base at complementedPosition (none if negative)
	 * counts as its complement. Bases other than A, C, G and T add nothing.
	 */
	private double affinity(String sequence, int complementedPosition) {
		// A sequence longer than the table would have no weights for its tail, so it is rejected
		// instead of indexing past the array.
		if (sequence.length() > weights.length)
			throw new AppException("Probe sequence " + sequence + " is longer than the " + weights.length + " positions of the affinity table.");
		double psi = 0;
		for (int k = 0; k < sequence.length(); k++) {
			int base = BASES.indexOf(sequence.charAt(k));
			if (base < 0)
				continue;
			if (k == complementedPosition)
				base = BASES.indexOf(COMPLEMENTS.charAt(base));
			psi += weights[k][base];
		}
		return psi;
	}
}
