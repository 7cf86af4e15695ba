/*
 * Collects read depth into per-chromosome bins and turns it into scored regions; subclasses decide
 * in accept which alignment records count. correctedValues hands the shared bin groups to the
 * corrector, which writes a score into bins in place, and then keeps only scored bins.
 * percentFiltered stays null until correctedValues has run over at least one bin.
 */
package bd.nexus.bam;

import genome.model.ChromosomeInfo;
import genome.model.RegionCollection;
import genome.model.RegionList;
import genome.model.SegmentStats;
import genome.valregs.RegionFactory;
import nexus.data.BuildSource;

import htsjdk.samtools.SAMRecord;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

abstract class DepthCollector {

	private final BuildSource settings;
	final ChromosomeInfo[] bins;
	final BinGroups depths;
	private final SystematicCorrector corrector;
	private final HashSet<String> validContigs;
	private Double percentFiltered = null;
	
	DepthCollector(BuildSource settings, BinGroups depths, SystematicCorrector corrector) {
		this.settings = settings;
		this.bins = settings.getChromosomes();
		this.depths = depths;
		this.corrector = corrector;
		// Sex and mitochondrial contigs are dropped, so the corrector leaves them out of its
		// median and its fit.
		this.validContigs = new HashSet<>(Arrays.asList(settings.getNames()));
		this.validContigs.removeAll(Arrays.asList("chrX", "chrY", "chrM", "chrMT"));
	}
	
	public abstract boolean accept(SAMRecord record, int mapQuality);
	
	public RegionList<Double> correctedValues() {
		corrector.correct(settings, validContigs, depths);
		return collectValidRegions();
	}
	
	double getPercentFiltered() {
		return percentFiltered;
	}
	
	private RegionList<Double> collectValidRegions() {
		int totalBins = 0;
		// Sums the group sizes so the builder is sized once.
		for (ArrayList<Bin> group : depths.getGroups()) totalBins += group.size();
		RegionCollection validBinsList = SegmentStats.newListWithCapacity(totalBins);
		int nValidBins = 0;
		int nTotalBins = 0;
		// Group i is taken to belong to bins[i], and i is stored as the region's chromosome index.
		for (int i=0; i<bins.length; ++i) {
			for (Bin indexedDepth : depths.getGroup(i)) {
				if (indexedDepth.hasScore()) {
					validBinsList.add(RegionFactory.createDoubleRegion(i,
							indexedDepth.getStart(), indexedDepth.getEnd(), indexedDepth.getScore()));
					nValidBins++;
				}
				nTotalBins++;
			}
		}
		if (nTotalBins > 0) {
			// For example, 950 scored bins out of 1000 gives 100*50/1000 = 5.0.
			percentFiltered = 100d*(nTotalBins - nValidBins)/nTotalBins;
		}
		return validBinsList.build();
	}
}
