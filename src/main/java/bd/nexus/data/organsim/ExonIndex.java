/*
 * Indexes transcripts by gene and numbers their exons per strand. The constructor's buildIndexes
 * merges each gene's transcript locations into spans: every span goes into one map, and spans from
 * strand 1 and strand -1 transcripts also go into two strand maps. buildTranscriptRanks then
 * groups the spans by upper-cased gene name into GeneRegionIndex objects, files each transcript
 * under its gene, and numbers exons into allExons. Lookups such as getTranscripts,
 * getExonsOfTranscript and hasRegion go through getGene, so they match gene names regardless of
 * case, while getTranscriptIndex needs the exact key used in transcriptsByGene.
 */
package bd.nexus.data.organsim;

import genome.valregs.RegionFactory;
import genome.valregs.RegionMap;
import genome.valregs.GenomicRange;
import genome.valregs.Region;
import genome.model.SegmentStats;
import genome.model.RegionSet;
import genome.model.RegionCollection;
import genome.model.RegionList;
import nexus.data.BuildSource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ExonIndex {

	private RegionList<Transcript> entries;
	private Map<String, List<Transcript>> transcriptsByGene;
	private Map<String, GeneRegionIndex> genesByName;
	/**
	 * Merged transcript spans of every gene, each valued with its gene name; getStartSet returns
	 * this map and groupByGene reads it.
	 */
	private RegionMap<String> exonStarts;
	/**
	 * Strand-specific exons, each valued with its exon number when numberExons is set; filled last
	 * by buildTranscriptRanks and returned by getEndSet.
	 */
	private RegionMap<String> allExons;
	/**
	 * Merged spans from strand 1 transcripts only; endRegions holds the same for strand -1.
	 */
	private RegionMap<String> startRegions;
	private RegionMap<String> endRegions;
	private boolean numberExons;

	public ExonIndex(RegionList<Transcript> entries,
			Map<String, List<Transcript>> transcriptsByGene, boolean numberExons) {

		this.entries = entries;
		this.transcriptsByGene = transcriptsByGene;
		this.numberExons = numberExons;
		// Must run first, because buildTranscriptRanks groups genes from the exonStarts map that
		// buildIndexes fills.
		buildIndexes();

		buildTranscriptRanks();
	}

	public int getTranscriptIndex(String gene, String transcriptId) {
		// This lookup uses the gene name exactly as given, unlike getGene, and throws with the
		// bare transcript id when no entry matches. The index is the transcript's position in the
		// gene's transcript list.
		List<Transcript> transcripts = transcriptsByGene.get(gene);
		int t = -1;
		for (int i = 0; transcripts != null && i < transcripts.size(); i++) {
			if (transcripts.get(i).transcriptId.equals(transcriptId)) {
				t = i;
				break;
			}
		}
		if (t >= 0) {
			return t;
		} else {
			throw new IllegalArgumentException(transcriptId);
		}
	}

	public GeneRegionIndex getGene(String id) {
		return genesByName.get(id.toUpperCase());
	}

	public String[] getTranscriptNames(String gene, GenomicRange range) {
		GeneRegionIndex index = getGene(gene);
		if (index == null)
			return new String[0];
		List<Transcript> matches = index.findRegions(range);
		String[] ids = new String[matches.size()];
		int s = 0;
		for (Transcript match : matches) {
			ids[s++] = match.transcriptId;
		}
		return ids;
	}

	public List<Transcript> getTranscripts(String gene, GenomicRange range) {
		GeneRegionIndex index = getGene(gene);
		if (index == null)
			return Collections.emptyList();

		return index.findRegions(range);
	}

	// Renames each region with its exon number, counting down on the reverse strand
	private RegionList<String> numberRegions(RegionList<String> regions,
			byte strand) {
		if (!numberExons) {
			RegionSet numbered = new RegionSet();
			// With three regions on strand -1 this yields 3, 2, 1; on any other strand it yields
			// 1, 2, 3.
			int number = strand == -1 ? regions.size() : 1;
			for (Region<String> region : regions) {
				numbered.add(RegionFactory.createRegion(region.getRange(),
						Integer.toString(number)));
				number = strand == -1 ? number - 1 : number + 1;
			}
			return numbered.build();
		}
		return regions;
	}

	public RegionList<String> getExonsOfTranscript(String transcript,
			String gene, GenomicRange range) {
		GeneRegionIndex index = getGene(gene);
		List<Transcript> transcripts = index.findRegions(range);
		for (Transcript tx : transcripts) {
			if (transcript.equalsIgnoreCase(tx.transcriptId)) {
				// the transcript's exons as the exon track holds them, with their numbers
				RegionCollection<String> found = SegmentStats.newList();
				for (Region<String> exon : tx.exons)
					for (Region<String> region : allExons.regionsOverlapping(exon.getRegion()))
						if (region.getRange().equals(exon.getRegion()))
							found.add(region);
				return found.build();
			}
		}
		throw new IllegalArgumentException(
				"Unable to find exons for transcript " + transcript
						+ " of gene " + gene);
	}

	public RegionMap<String> getStartSet() {
		return exonStarts;
	}

	public RegionMap<String> getEndSet() {
		return allExons;
	}

	public RegionList<String> expandRegions(GenomicRange[] exons, double strand) {
		// Collects hits for all exons without removing duplicates, so a region reached from two
		// exons appears twice.
		RegionCollection exonsList = SegmentStats.newListWithCapacity(50);

		for (GenomicRange exon : exons) {
			// strand is used as a padding distance: for an exon [100,200] with strand 10,
			// startRegions is queried over [100,210], capped at the chromosome size.
			double start = Math.min(exon.getEnd() + strand, BuildSource
					.getCurrentInstance().getChromosomes()[exon.getChromosome()].size);
			GenomicRange startRange = new GenomicRange(exon.getChromosome(),
					exon.getStart(), start);
			exonsList.addAll(startRegions.regionsOverlapping(startRange));

			// The end query extends backwards by the same amount, giving [90,200] in that example,
			// and is clamped at 0.
			double end = Math.max(exon.getStart() - strand, 0);
			GenomicRange endRange = new GenomicRange(exon.getChromosome(), end,
					exon.getEnd());
			exonsList.addAll(endRegions.regionsOverlapping(endRange));
		}

		return exonsList.build();
	}

	private void mergeRegion(GenomicRange exon, List<GenomicRange> ranges) {
		if (ranges.isEmpty()) {
			ranges.add(exon);
		}

		// Also returns right after the empty-list case above, so a first exon is not added twice.
		if (ranges.contains(exon)) {
			return;
		}

		boolean added = true;

		for (int s = 0; s < ranges.size(); s++) {
			GenomicRange range = ranges.get(s);
			if (range.getChromosome() != exon.getChromosome())
				continue;

			double newStart = range.getStart();
			double newEnd = range.getEnd();

			// The exon is merged into the first range on its chromosome that it touches. For
			// example, with [100,200] present, exon [150,300] extends it to [100,300], and exon
			// [400,500] is appended.
			if (range.getStart() <= exon.getStart()
					&& range.getEnd() >= exon.getEnd()) {
				added = false;
				break;
			}

			// When the exon covers the range on both sides, this check and the next one both fire,
			// and the range is replaced by the exon.
			if (range.getStart() > exon.getStart()
					&& range.getStart() <= exon.getEnd()) {
				newStart = exon.getStart();
				added = false;
			}

			if (range.getEnd() < exon.getEnd()
					&& range.getEnd() >= exon.getStart()) {
				newEnd = exon.getEnd();
				added = false;
			}

			if (!added) {
				ranges.set(s, new GenomicRange(range.getChromosome(), newStart,
						newEnd));
				break;
			}
		}

		if (added) {
			ranges.add(exon);
		}
	}

	private void addRegions(RegionCollection<String> regions, List<GenomicRange> exonList,
			String geneName) {
		if (!exonList.isEmpty()) {
			for (GenomicRange exon : exonList) {
				Region<String> region = RegionFactory.createRegion(exon,
						geneName);
				regions.add(region);
			}
		}
	}

	private void buildIndexes() {
		RegionCollection allExons = SegmentStats
				.newListWithCapacity(transcriptsByGene.keySet().size());
		RegionCollection starts = SegmentStats
				.newListWithCapacity(transcriptsByGene.keySet().size());
		RegionCollection ends = SegmentStats
				.newListWithCapacity(transcriptsByGene.keySet().size());

		for (String geneName : transcriptsByGene.keySet()) {
			List<Transcript> transList = transcriptsByGene.get(geneName);
			List<GenomicRange> exonList = new ArrayList<GenomicRange>(
					transList.size());
			List<GenomicRange> startSet = new ArrayList<GenomicRange>(
					transList.size());
			List<GenomicRange> endSet = new ArrayList<GenomicRange>(
					transList.size());

			for (Transcript transcript : transList) {
				GenomicRange exon = transcript.getLocation();

				mergeRegion(exon, exonList);
				// Only entries whose strand is exactly 1 or -1 reach startSet or endSet. Every
				// entry reaches exonList.
				if (transcript.strand == 1) {
					mergeRegion(exon, startSet);
				} else if (transcript.strand == -1) {
					mergeRegion(exon, endSet);
				}
			}

			addRegions(allExons, exonList, geneName);
			addRegions(starts, startSet, geneName);
			addRegions(ends, endSet, geneName);
		}

		// Spans of all strands go here, so a gene with transcripts on neither strand 1 nor -1
		// still gets a span and a GeneRegionIndex.
		exonStarts = new RegionMap<String>(allExons.build());
		startRegions = new RegionMap<String>(starts.build());
		endRegions = new RegionMap<String>(ends.build());
	}

	private Map<String, GeneRegionIndex> groupByGene() {
		RegionList<String> entries = exonStarts.allRegions();
		Map<String, GeneRegionIndex> genes = new HashMap<String, GeneRegionIndex>();

		for (Region<String> gene : entries) {
			// Upper-casing folds gene names that differ only in case into one index; getGene
			// upper-cases its argument to match.
			String geneId = gene.getValue().toUpperCase();
			GeneRegionIndex index = genes.get(geneId);
			if (index == null) {
				index = new GeneRegionIndex();
				genes.put(geneId, index);
			}
			index.addKey(gene.getRange());
		}
		return genes;
	}

	private void buildTranscriptRanks() {
		genesByName = groupByGene();

		for (Region<Transcript> region : entries) {
			// Each transcript is filed under its gene so that getRegions(gene) below can return
			// the transcripts for one span.
			getGene(region.getValue().geneName).addRegion(region.getValue());
		}

		RegionCollection exonIds = SegmentStats
				.newListWithCapacity(100000);
		for (Map.Entry<String, GeneRegionIndex> regionsForGene : genesByName
				.entrySet()) {

			for (GenomicRange gene : regionsForGene.getValue().getKeys()) {
				List<Transcript> tranList = regionsForGene.getValue()
						.getRegions(gene);
				RegionCollection fListTmp = SegmentStats.newList();
				RegionCollection rListTmp = SegmentStats.newList();

				for (Transcript transcript : tranList) {
					if (transcript.strand == 1) {
						fListTmp.addAll(transcript.exons);
					} else if (transcript.strand == -1) {
						rListTmp.addAll(transcript.exons);
					}
				}

				List<GenomicRange> registered = new ArrayList<GenomicRange>();
				int recIndex = 1;
				int ri = 0;
				RegionList<String> forwardStrandList = fListTmp.build();
				for (Region<String> region : forwardStrandList) {
					// The first time a range appears it gets the next number; a repeat copies the
					// value of the element just before it. For example, ranges A, A, B are
					// numbered 1, 1, 2.
					if (registered.indexOf(region.getRange()) == -1) {
						if (numberExons) {
							region.setValue(String.valueOf(recIndex++));
						}
						registered.add(region.getRange());
					} else {
						if (numberExons) {
							region.setValue(forwardStrandList.get(ri - 1)
									.getValue());
						}
					}
					ri++;
				}
				exonIds.addAll(forwardStrandList);

				List<GenomicRange> registered2 = new ArrayList<GenomicRange>();
				RegionList<String> reverseStrandList = rListTmp.build();
				// Numbering on the reverse strand counts down from the number of distinct adjacent
				// ranges: for A, A, B the count is 2, so A gets 2 and B gets 1.
				int index = countUniqueIdsIn(reverseStrandList);
				ri = 0;
				for (Region<String> region : reverseStrandList) {
					if (registered2.indexOf(region.getRange()) == -1) {
						if (numberExons) {
							region.setValue(String.valueOf(index--));
						}
						registered2.add(region.getRange());
					} else {
						if (numberExons) {
							region.setValue(reverseStrandList.get(ri - 1)
									.getValue());
						}
					}
					ri++;
				}
				exonIds.addAll(reverseStrandList);
			}
		}

		allExons = new RegionMap<String>(exonIds.buildCompacted());
	}

	private int countUniqueIdsIn(RegionList<String> list) {
		// Counts one, plus one for each place where neighbouring ranges differ. For example, A, A,
		// B, A gives 3, and an empty list gives 0.
		int count = list.isEmpty() ? 0 : 1;
		for (int s = 0; s < list.size() - 1; s++) {
			if (!list.get(s).getRange().equals(list.get(s + 1).getRange()))
				count++;

		}
		return count;
	}

	public boolean hasRegion(String gene, GenomicRange range) {
		GeneRegionIndex index = getGene(gene);
		if (index == null)
			return false;
		// Returns false for an unknown gene instead of throwing, like getTranscriptNames and
		// getTranscripts return empty results.
		return index.overlapsAny(range);
	}
}
