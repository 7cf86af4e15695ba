/*
 * Describes one CNV call for a sample over a chromosome range. It holds inclusive start and end
 * sub-ranges, a state index shown through either CNV or allelic labels, numeric summaries and
 * annotation text. Regions sort by range first and by label second.
 */
package app.nexus.ui.sampledrilldown;

import genome.valregs.GenomicRange;
import genome.model.AllelicState;
import nexus.data.CnvStates;

import java.util.HashMap;

/**
 * Encapsulate information about a range of contiguous CNV regions.
 */
public class SampleRegion implements Comparable<SampleRegion> {
	public final GenomicRange startRange, endRange;
	public final int startRangeSize, endRangeSize;
	public final GenomicRange chromosome;
	public final int sampleIndex;
	public final boolean labelFromData;
	public final boolean useDataLabels;
	
	public double score;
	public Double lowValue, highValue, meanValue;
	/**
	 * NaN until set, while the boxed summaries above stay null until set.
	 */
	public double averageValue = Double.NaN;
	public CallInfo annotation;
	
	final HashMap<String, LabelEntry> annotations;
	
	// sort by chromosome range, then by label
	@Override
	public int compareTo(SampleRegion other) {
		int d;
		if ((d = chromosome.compareTo(other.chromosome)) != 0) {
			return d;
		}
		return getLabel().compareTo(other.getLabel());
	}
		
	public SampleRegion(GenomicRange chromosome, int sampleIndex, boolean useDataLabels, int sf, int st, int ef, int et) {
		// Sizes count both ends: sf 100 and st 149 give 50.
		startRangeSize = st - sf + 1;
		startRange = new GenomicRange(chromosome.getChromosome(), sf, st);
		endRange = new GenomicRange(chromosome.getChromosome(), ef, et);
		endRangeSize = et - ef + 1;
		this.chromosome = chromosome;
		this.useDataLabels = useDataLabels;
		this.sampleIndex = sampleIndex;
		// With CNV labels the flag marks gain states; otherwise it marks allelic imbalance states.
		this.labelFromData = useDataLabels ? CnvStates.isGain(sampleIndex) : AllelicState.isImbalance(sampleIndex);
		// annotation info
		annotations = new HashMap<String, LabelEntry>();
		// Starts from an annotation built with two empty strings; the getters fall back to an
		// empty string only if annotation is later set to null.
		annotation = new CallInfo("", "");
	}
	
	/**
	 * Each array holds a first and last position as [from, to].
	 */
	public SampleRegion(GenomicRange chromosome, int sampleIndex, boolean useDataLabels, int[] startRange, int[] endRange) {
		this(chromosome, sampleIndex, useDataLabels,
				startRange[0], startRange[1], endRange[0], endRange[1]);
	}
	
	public String getLabel() {
		return useDataLabels ?
				CnvStates.getLabel(sampleIndex) :
				AllelicState.stateLabel(sampleIndex);
	}
	
	public String getNotes() {
		return annotation != null ?
				annotation.notes : "";
	}
	
	public String getClassification() {
		return annotation != null ?
				annotation.classification : "";
	}
	
	/**
	 * Reads the annotation's percentNormal field.
	 */
	public String getEvent() {
		return annotation != null ?
				annotation.percentNormal : "";
	}

	public static class LabelEntry {
		public final int index;
		public final String label;
		public final String value;

		/**
		 * Private, so entries can only be built within SampleRegion.
		 */
		private LabelEntry(int index, String label, String value) {
			this.index = index;
			this.label = label;
			this.value = value;
		}
	}
}
