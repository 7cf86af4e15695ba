/*
 * Loads a CDF chip layout through the Fusion CDF reader and keeps, for each probe set, its name
 * and the flat cell indexes of probes whose probe and target bases are complementary, for the
 * first two probe groups only. The three public lists are parallel and indexed by probe set. write
 * and read store the same data in a compact binary form: chip type, probe set count, then per
 * probe set a name and two length-prefixed int arrays, so the order of writes must match the order
 * of reads.
 */
package app.nexus.io.affycel;

import affymetrix.fusion.cdf.FusionCDFData;
import affymetrix.fusion.cdf.FusionCDFProbeGroupInformation;
import affymetrix.fusion.cdf.FusionCDFProbeInformation;
import affymetrix.fusion.cdf.FusionCDFProbeSetInformation;

import app.util.AppException;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CdfFile {
	
	public final String chipType;
	/**Names of the probe sets*/
	public final List<String> probeSetNames;
	/**Parallel list to probeSetNames, containing the cel indexes of the first group's probes whose probe and target bases are complementary*/
	public final List<int[]> firstGroupCells;
	/**Parallel list to probeSetNames, containing the cel indexes of the second group's probes whose probe and target bases are complementary, may be empty*/
	public final List<int[]> secondGroupCells;
	/**
	 * One shared zero-length array stands for a missing group and for every zero-length array read
	 * back, so no allocation is made per empty entry.
	 */
	private static final int[] EMPTY_CELLS = new int[0];
	
	/**
	 * Writes the chip type, then the count, then name, first-group indexes and second-group
	 * indexes per probe set, which is the sequence read expects.
	 */
	public void write(DataOutputStream to) throws IOException {
		to.writeUTF(chipType);
		to.writeInt(probeSetNames.size());
		for(int i = 0; i < probeSetNames.size(); ++i) {
			to.writeUTF(probeSetNames.get(i));
			int[] a = firstGroupCells.get(i);
			writeIndices(to, firstGroupCells.get(i));
			writeIndices(to, secondGroupCells.get(i));
		}
	}
	
	/**
	 * Expects a stream produced by write; a negative count makes the ArrayList constructor throw
	 * IllegalArgumentException.
	 */
	public static CdfFile read(DataInputStream from) throws IOException {
		String chip = from.readUTF();
		int n = from.readInt();
		List<String> names = new ArrayList<String>(n);
		List<int[]> cells1 = new ArrayList<int[]>(n);
		List<int[]> cells2 = new ArrayList<int[]>(n);
		for(int i = 0; i < n; ++i) {
			names.add(from.readUTF());
			cells1.add(readIndices(from));
			cells2.add(readIndices(from));
		}
		return new CdfFile(chip, names, cells1, cells2);
	}
	
	private static int[] readIndices(DataInputStream from) throws IOException {
		int len = from.readInt();
		// Zero-length entries come back as the shared EMPTY_CELLS instance, as the parsing
		// constructor also produces.
		if(len == 0) return EMPTY_CELLS;
		int[] cells = new int[len];
		for(int i = 0; i < cells.length; ++i)
			cells[i] = from.readInt();
		return cells;
	}
	
	private void writeIndices(DataOutputStream to, int[] cells) throws IOException {
		to.writeInt(cells.length);
		for(int i = 0; i < cells.length; ++i)
			to.writeInt(cells[i]);
	}

	private CdfFile(String chipType, List<String> probeSetNames, List<int[]> group1Cells, List<int[]> group2Cells) {
		this.chipType = chipType;
		this.probeSetNames = probeSetNames;
		this.firstGroupCells = group1Cells;
		this.secondGroupCells = group2Cells;
	}
	
	/**
	 * Throws AppException with the reader's error text if the file cannot be parsed.
	 */
	public CdfFile(File cdfFile) {
		FusionCDFData cdf = new FusionCDFData();
		cdf.setFileName(cdfFile.getAbsolutePath());
		if(!cdf.read())
			throw new AppException("Unable to read CDF file " + cdfFile.getAbsolutePath() + " Error: " + cdf.getError());
		chipType = cdf.getChipType();
		int locusCount = cdf.getHeader().getNumProbeSets();
		probeSetNames = new ArrayList<String>(locusCount);
		firstGroupCells = new ArrayList<int[]>(locusCount);
		secondGroupCells = new ArrayList<int[]>(locusCount);
		FusionCDFProbeSetInformation locus = new FusionCDFProbeSetInformation();
		// The column count is the row stride for flat indexes, y*cols + x: with 1164 columns, a
		// probe at x=3, y=2 gets index 2331.
		int maxCells = cdf.getHeader().getCols();
		// Lets the group number g2 select which parallel list receives the result.
		List<List<int[]>> groups = Arrays.asList(firstGroupCells, secondGroupCells);
		FusionCDFProbeGroupInformation group = new FusionCDFProbeGroupInformation();
		FusionCDFProbeInformation probe = new FusionCDFProbeInformation();
		for(int l = 0; l < locusCount; ++l) {
			probeSetNames.add(cdf.getProbeSetName(l));
			cdf.getProbeSetInformation(l, locus);
			int g1 = locus.getNumGroups();
			for(int g2 = 0; g2 < 2; ++g2) {
				// Probe sets with fewer than two groups get EMPTY_CELLS so both lists stay aligned
				// with probeSetNames; groups beyond the second are never read.
				if(g2 >= g1) {
					groups.get(g2).add(EMPTY_CELLS);
					continue;
				}
				locus.getGroup(g2, group);
				int cellNum = group.getNumCells();
				// The buffer holds every cell of the group, then only the first k complementary
				// indexes are copied out: 20 cells with 10 complementary pairs give a 10-element
				// array.
				int[] cellIndices = new int[cellNum];
				int k = 0;
				for(int g3 = 0; g3 < cellNum; ++g3) {
					group.getCell(g3, probe);
					if(isComplementaryPair(probe))
						cellIndices[k++] = probe.getY()*maxCells + probe.getX();
				}
				int[] cell2 = new int[k];
				System.arraycopy(cellIndices, 0, cell2, 0, k);
				groups.get(g2).add(cell2);
			}
		}
		// Safe to release the reader's data here because every name and index has already been
		// copied into the lists.
		cdf.clear();
	}
	
	/**
	 * True when the second group holds no complementary cells, which includes probe sets with only
	 * one group.
	 */
	public boolean isEmpty(int locus) {
		return secondGroupCells.get(locus).length == 0;
	}
	
	public boolean hasCells(int locus) {
		return !isEmpty(locus);
	}
	
	/**
	 * Case-insensitive match of A/T and G/C in either order; any other base letter counts as not
	 * complementary.
	 */
	private static boolean isComplementaryPair(FusionCDFProbeInformation p) {
		char p1 = Character.toLowerCase(p.getPBase());
		char p2 = Character.toLowerCase(p.getTBase());
		return (p1 == 'a' && p2 == 't') || (p1 == 't' && p2 == 'a') || (p1 == 'g' && p2== 'c') || (p1 == 'c' && p2 == 'g');
	}
	
	public static void main(String[] args) {
		File celFile = new File(args[0]);
		CdfFile r = new CdfFile(celFile);
	}


}
