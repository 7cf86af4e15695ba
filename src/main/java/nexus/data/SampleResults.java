/*
 * Gathers per-sample call data for a set of samples. The constructor filters each sample's calls,
 * zygosity calls and mutation calls through the current mutation options into a SampleDetail,
 * stores it by sample, records which kinds of data were seen and loads any note files. When a
 * mutation sample list is given, it also pushes the detail data into each sample's QC metrics.
 * buildDetails later reuses the stored details to build the drill-down and result table models.
 * Both long loops report progress through an InputField and stop when that field turns editable:
 * the constructor keeps whatever state it has built, and buildDetails returns null.
 */
package nexus.data;

import genome.valregs.GenericRegion;
import genome.valregs.Region;
import genome.valregs.RegionMap;
import genome.io.RegionMapper;
import genome.model.RegionCollection;
import genome.model.SegmentStats;
import genome.model.RegionList;
import genome.model.Sex;
import app.nexus.process.expresults.ExpResults;
import nexus.settings.mutation.MutationProcessing;
import nexus.settings.mutation.MutationProcessing.AnnotatedEffect;
import app.nexus.collections.MutationEffect;
import app.nexus.ui.ResultTableModel;
import app.nexus.ui.SampleTableModel;
import nexus.ui.options.FilterOptions;
import nexus.ui.options.OptionsManager;
import app.nexus.ui.sampledrilldown.CallInfo;
import app.nexus.ui.sampledrilldown.SampleDrillDownTableModel;
import app.ui.InputField;
import app.util.AppException;
import app.util.Converters;
import app.util.Transformer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import javax.swing.JOptionPane;

public class SampleResults {

	public static final int HOMOZYGOUS_ALT = 2;
	public static final int HETEROZYGOUS = 1;
	public static final int HOMOZYGOUS_REF = 0;
	public static final int UNKNOWN_CALL = -1;
	public static final int NO_CALL = -2;
	public final static String LOADING_MESSAGE = "Loading results";

	/**
	 * Keeps the constructor's sample order; sampleDetails gets an entry only for these samples,
	 * never for extra mutation samples.
	 */
	public final ArrayList<Sample> samples;
	public final HashMap<Sample, SampleDetail> sampleDetails;
	
	private boolean hasZygosity;
	
	/**
	 * These note maps hold an entry only for samples whose note file exists, so get can return
	 * null.
	 */
	public final HashMap<Sample, RegionList<CallInfo>> callNotes;
	public final HashMap<Sample, RegionList<CallInfo>> zygosityNotes;
	public final HashMap<Sample, RegionList<AnnotatedEffect>> annotations;
	private boolean hasChrX;
	private boolean hasTextValues;

	/**
	 * These static filters capture BuildSource.getCurrentInstance() chromosome names once, when the class
	 * is first initialized; later build changes are not seen by them. zeroCallFilter keeps regions
	 * on a known chromosome whose value is non-null and not 0.
	 */
	private static Transformer<genome.valregs.Region<Integer>, Boolean> zeroCallFilter = equalsFilter(0);
	/**
	 * Combines equalsFilter(2), which drops value 2 and regions off the build's chromosomes, with
	 * notEqualsFilter(0); a chr1 region valued 1 is kept, one valued 0 or 2 is dropped.
	 */
	private static Transformer<genome.valregs.Region<Integer>, Boolean> missingCallFilter = Converters.allOf(new Transformer[]{equalsFilter(2), notEqualsFilter(0)});
	/**
	 * Like missingCallFilter, but nameFilter also drops chrX regions: a chrX region valued 1 is
	 * rejected, while a chr5 region valued 1 is kept.
	 */
	private static Transformer<genome.valregs.Region<Integer>, Boolean> chrXFilter = Converters.allOf(equalsFilter(2), nameFilter("chrX"), notEqualsFilter(0));

	/** Loads the call details of the given samples and of those mutation samples that are not among them,
	 * reporting progress to the status field and stopping early when it says so. */
	public SampleResults(final List<Sample> sampleIds, List<Sample> mutationSamples, InputField status) {

		this.samples = new ArrayList<Sample>(sampleIds);
		this.sampleDetails = new HashMap<Sample, SampleDetail>(2 * this.samples.size());

		double done = 0;
		this.callNotes = new HashMap<Sample, RegionList<CallInfo>>();
		this.zygosityNotes = new HashMap<Sample, RegionList<CallInfo>>();
		this.annotations = new HashMap<Sample, RegionList<AnnotatedEffect>>();

		// Total number of progress steps. Mutation samples count even when skipped so done can
		// reach loadCount; for example, 3 samples plus 2 mutation samples advance the status by
		// 0.2 per step.
		int loadCount = this.samples.size() + (mutationSamples != null ? mutationSamples.size() : 0);
		SampleDetail detail;

		for (Sample sample : samples) {

			detail = this.createDetail(sample);
			if (mutationSamples != null) {
				// QC data is set only when a mutation list was given; any part the sample lacks
				// the processing type or analysis for is passed as null.
				sample.getQcMetrics().setCopyNumberData(sample.hasProcessingType() ? detail.callRegions : null, sample.hasProcessingType() ? detail.zygosityRegions : null, sample.hasAnalysis() ? detail.mutationRegions : null);
			}

			this.sampleDetails.put(sample, detail);
			if (!hasZygosity && sample.hasData("zygosity")) {
				hasZygosity = true;
			}
			// hasChrX becomes true as soon as any sample has an analysis; no chromosome is checked
			// here.
			if (!hasChrX && sample.hasAnalysis()) {
				hasChrX = true;
			}
			hasTextValues |= ExpResults.hasTextValues(sample);
			if (sample.getTxtFile("call notes").exists()) {
				this.callNotes.put(sample, sample.loadRecords("call notes", CallInfo.callInfoCodec));
			}
			if (sample.getTxtFile("zygosity notes").exists()) {
				this.zygosityNotes.put(sample, sample.loadRecords("zygosity notes", CallInfo.callInfoCodec));
			}
			if (sample.getTxtFile("mutation notes").exists()) {
				this.annotations.put(sample, sample.loadRecords("mutation notes", MutationProcessing.reader));
			}
			
			// An editable status field is the cancel signal; returning here leaves sampleDetails
			// and the note maps holding only the samples done so far.
			status.setValue(++done / loadCount);
			if (status.isEditable())
				return;
		}
		if (mutationSamples != null) {
			for (Sample sample : mutationSamples) {
				if (!this.sampleDetails.keySet().contains(sample)) {	//not reloading samples that were in the list twice.
					if (sample.hasMutationData() || (sample.hasAnalysis() && sample.hasData("zygosity"))) {
						// Only samples from sampleIds are stored in sampleDetails; this detail
						// serves setCopyNumberData alone.
						detail = this.createDetail(sample);
						sample.getQcMetrics().setCopyNumberData(detail.callRegions, detail.zygosityRegions, detail.mutationRegions);
					}
				}
				status.setValue(++done / loadCount);
				if (status.isEditable())
					return;
			}
		}
	}

	/**
	 * The sample must be a key of sampleDetails, so one of the constructor's samples; any other
	 * sample causes a NullPointerException in each of these three getters.
	 */
	public RegionMap<Integer> getProbeValues(Sample sample) {
		
		return sampleDetails.get(sample).callRegions;
	}

	public RegionMap<Integer> getSegmentValues(Sample sample) {
		
		return sampleDetails.get(sample).zygosityRegions;
	}
	public RegionMap<Integer> getSnpValues(Sample sample) {
		
		return sampleDetails.get(sample).mutationRegions;
	}

	public BuildSource getSource() {
		return BuildSource.getCurrentInstance();
	}

	/**
	 * Returns a new list, so callers cannot change the stored order or membership.
	 */
	public ArrayList<Sample> getSamples() {

		return new ArrayList<Sample>(this.samples);
	}

	public boolean hasZygosityCalls() {

		return this.hasZygosity;
	}

	public boolean hasChrXCalls() {
		return this.hasChrX;
	}

	public boolean hasTextCalls() {
		return this.hasTextValues;
	}

	/**
	 * Linear scan by exact name; returns the first match, or null when none matches.
	 */
	public Sample findSample(String x) {
		for (Sample sample : samples)
			if (sample.getName().equals(x))
				return sample;
		return null;
	}

	/** Creates a filter that accepts regions on a known chromosome whose value is set and differs from the given one.
	 * 
	 * @param <T>
	 * @param value the value to reject */
	private static <T> Transformer<genome.valregs.Region<T>, Boolean> equalsFilter(final T value) {
		// Chromosome names are read once, when the filter is created, not on each apply.
		final HashSet chromosomes = new HashSet(Arrays.asList(BuildSource.getCurrentInstance().getNames()));
		
		return new Transformer<genome.valregs.Region<T>, Boolean>() {

			@Override
			public Boolean apply(genome.valregs.Region<T> r) {
				try {
					// With value 0, a chr1 region valued 3 passes; one valued 0 or null fails, and
					// so does one on a chromosome outside the build.
					return chromosomes.contains(r.getRegion().getChromosomeName()) && r.getValue() != null && !r.getValue().equals(value);
				} catch (NullPointerException npe) {
				
				}
				// Reached when a NullPointerException was thrown, such as from a missing region or
				// chromosome name; that counts as rejection.
				return false;
			}
		};
	}

	private static Transformer<genome.valregs.Region<Integer>, Boolean> nameFilter(final String chromosome) {
		
		return new Transformer<genome.valregs.Region<Integer>, Boolean>() {

			@Override
			public Boolean apply(genome.valregs.Region<Integer> r) {
				
				// True for every chromosome except the named one, so when combined it excludes
				// that chromosome.
				return !r.getRegion().getChromosomeName().equals(chromosome);
			}
		};
	}

	private static <T> Transformer<genome.valregs.Region<T>, Boolean> notEqualsFilter(final T value) {
		
		return new Transformer<genome.valregs.Region<T>, Boolean>() {

			@Override
			public Boolean apply(genome.valregs.Region<T> r) {
				// A null region value counts as different and passes.
				return !value.equals(r.getValue());
			}
		};
	}

	private static RegionList<Integer> getCalls(Sample sample) {
		
		// Only nonzero values on build chromosomes are kept from the "calls" records.
		return sample.loadRecords("calls", RegionMapper.INTEGER_VALUE_MAP, zeroCallFilter);
	}

	private static RegionList<Integer> getMutationCalls(Sample sample) {
		
		return sample.loadRecords("calls-mutation", RegionMapper.INTEGER_VALUE_MAP, zeroCallFilter);
	}

	/**
	 * The mutation effect code of each region of the sample's mutation notes; regions whose effect
	 * names no known effect are left out.
	 */
	private static RegionList<Integer> getSampleValues(Sample sample) {
		RegionCollection<Integer> values = SegmentStats.newList();
		// Without an analysis the loop is skipped and an empty list is built; effects with null or
		// unknown names are also skipped.
		if (sample.hasAnalysis()) {
			for (Region<AnnotatedEffect> r : sample.loadRecords("mutation notes", MutationProcessing.reader)) {
				String effect = r.getValue().effect;
				if (effect != null && MutationEffect.isValidName(effect))
					values.add(new GenericRegion<Integer>(r.getRegion(), MutationEffect.fromName(effect).getCode()));
			}
		}
		return values.build();
	}

	public static SampleDetail createDetail(Sample sample) {

		// Reads the mutation options current at call time, so a detail made later can differ if
		// the options changed.
		return SampleResults.applyOptions(sample, OptionsManager.getInstance().getMutationOptions());
	}

	public static SampleDetail applyOptions(final Sample sample, final FilterOptions m) {

		final RegionList<Integer> calls = getCalls(sample);
		final RegionList<Integer> mutations = getZygosityCalls(sample);
		final RegionList<Integer> mutationCalls = getMutationCalls(sample);
		// The series is used only when the sample has both text values and a series; otherwise the
		// empty series stands in.
		FilterOptions.FilterResult oo = new FilterOptions.FilterResult(
				sample, 
				calls, 
				mutations, 
				mutationCalls, 
				ExpResults.hasTextValues(sample) && ExpResults.hasSeries(sample) ? ExpResults.getSeries(sample) : SegmentStats.emptySeries, 
				getSampleValues(sample)
		);

		// If filtering throws, the message is shown and the unfiltered result is used for the
		// detail.
		try {
			oo = m.applyFilter(oo);
		} catch (AppException e) {
			JOptionPane.showMessageDialog(null, e.getMessage());
		}

		// Each of the five filtered results is wrapped in its own new RegionMap.
		return new SampleDetail(
				new RegionMap<>(oo.calls), 
				new RegionMap<>(oo.allelic), 
				new RegionMap<>(oo.expression), 
				new RegionMap<>(oo.copyNumber), 
				new RegionMap<>(oo.mutations), 
				sample.getQcMetrics()
		);
	}
	
	public static class DetailsBundle {
		
		public SampleTableModel samples;
		public ResultTableModel results;

	}

	/**
	 * Returns null when the status field turns editable; otherwise the two models list sampleIds
	 * in the given order.
	 */
	public DetailsBundle buildDetails(InputField status, List<Sample> sampleIds, boolean selectCompatibleSamples) throws IOException {

		final int SIZE = sampleIds.size();
		Iterator<Sample> sampleIterator = sampleIds.iterator();
		int samplesDone = 0;
		RegionMap probes = null;
		RegionMap snpResults = null;
		List<RegionList<Integer>> results = new ArrayList<RegionList<Integer>>();

		boolean hasCompatibleSamples = false;
		SampleDrillDownTableModel[] sampleModels = new SampleDrillDownTableModel[SIZE];

		Sample sample;
		for (int index = 0; sampleIterator.hasNext(); index++) {
			sample = sampleIterator.next();
			status.setText("Building details for " + sample.getName());
			// The probe source falls back from combinedprobes to probes when missing or empty,
			// then to segments only when probes is null.
			probes = sample.loadCalls("combinedprobes");
			if (probes == null || probes.allRegions().isEmpty())
				probes = sample.loadCalls("probes");
			if (probes == null)
				probes = sample.loadCalls("segments");
			SampleDetail sampleDetail = sampleDetails.get(sample);
			// A sample outside the stored details gets a fresh detail that is not saved, so each
			// call rebuilds it; it can still set hasZygosity.
			if (sampleDetail == null) {
				sampleDetail = createDetail(sample);
				if (!hasZygosity && sample.hasData("zygosity")) {
					hasZygosity = true;
				}
			}

			RegionList probeSet = sampleDetail.callRegions.allRegions();
			// Results are added in sampleIds order, matching the sampleModels indices.
			results.add(sampleDetail.mutationRegions.allRegions());
			if (status.isEditable())
				return null;

			// SNP data falls back to snpsegments only when snps is null.
			snpResults = sample.loadCalls("snps");
			if (snpResults == null)
				snpResults = sample.loadCalls("snpsegments");
			
			SampleCalls sampleCalls = new SampleCalls(sample, probes, probeSet, snpResults, sampleDetail.zygosityRegions.allRegions());
			sampleModels[index] = new SampleDrillDownTableModel(sampleCalls);
			

			hasCompatibleSamples |= sampleModels[index].getIncludeColumn();

			samplesDone++;
			status.setValue(((double) samplesDone) / SIZE);
			if (status.isEditable())
				return null;
		}
		// If any model shows the include column, all are switched on so the tables agree.
		if (hasCompatibleSamples) {
			for (int index = 0; index < sampleModels.length; index++) {
				sampleModels[index].setIncludeColumn(hasCompatibleSamples);
			}
		}

		status.setText("");
		DetailsBundle r = new DetailsBundle();
		r.samples = new SampleTableModel(sampleIds, sampleModels);
		r.results = new ResultTableModel(sampleIds, results);
		return r;
	}

	private static RegionList<Integer> getZygosityCalls(Sample sample) {
		RegionList<Integer> zygosity = null;
		// Non-male samples, including those with a null sex, use missingCallFilter; males use
		// chrXFilter, which also drops chrX regions.
		if (sample.getSex() != Sex.Male)
			zygosity = sample.loadRecords("zygosity", RegionMapper.INTEGER_VALUE_MAP, missingCallFilter);
		else
			zygosity = sample.loadRecords("zygosity", RegionMapper.INTEGER_VALUE_MAP, chrXFilter);
		return zygosity;
	}

}
