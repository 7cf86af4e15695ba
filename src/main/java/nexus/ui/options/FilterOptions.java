/*
 * Builds named removal filters over a sample's copy number calls, allelic calls, sequence variants
 * and expression values, applies the active ones, and saves or loads that set as XML. Factory
 * methods create one Filter per option name; buildFilterMap collects fresh instances by name, and
 * readXml or copyFrom fill activeFilters from that map. applyFilter gives activeFilters to a
 * FilterResult, whose filterRegions runs each applicable filter's prepare on one shared
 * FilterContext, where prepare may replace whole lists, and then drops every region that any
 * filter accepts. Probe counts are read lazily through that context, and filterRegions closes the
 * probe source once its pass ends.
 */
package nexus.ui.options;

import genome.valregs.ArrayValue;
import genome.valregs.ExpressionValue;
import genome.valregs.GenomicRange;
import genome.valregs.Region;
import genome.valregs.RegionFactory;
import genome.valregs.RegionMap;
import genome.valregs.RegionMergeIterator;
import genome.io.RegionMapper;
import genome.model.AllelicState;
import genome.model.RegionCollection;
import genome.model.RegionList;
import genome.model.SegmentStats;
import app.framework.ProductInfo;
import app.nexus.collections.MutationConstants;
import nexus.data.BuildSource;
import nexus.data.CnvStates;
import nexus.data.Project;
import nexus.data.Sample;
import bd.nexus.io.indexed.IndexedGenomeStore;
import bd.nexus.ui.options.ResultsViewOptions;
import bd.nexus.io.indexed.SampleSource;
import app.util.AppException;
import app.util.TextUtil;
import app.util.ValuePair;
import app.util.XmlReader;
import app.util.XmlUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Filter and its subclasses are inner classes, so every filter instance belongs to the
 * FilterOptions that built it, and each buildFilterMap call makes new instances.
 */
public class FilterOptions {

	public static final String REMOVE_HIGH_COPY_GAINS = "Remove High Copy Gains";
	public static final String REMOVE_ONE_COPY_GAINS = "Remove One Copy Gains";

	public static final String REMOVE_ONE_COPY_LOSS = "Remove One Copy Loss";
	public static final String REMOVE_HOMOZYGOUS = "Remove Homozygous";
	public static final String REMOVE_GAINS_SMALLER_KB = "Remove Gains smaller than (Kb)";
	public static final String REMOVE_LOSSES_SMALLER_KB = "Remove Losses smaller than (Kb)";
	public static final String REMOVE_GAINS_LARGER_KB = "Remove Gains larger than (Kb)";
	public static final String REMOVE_LOSSES_LARGER_KB = "Remove Losses larger than (Kb)";
	public static final String REMOVE_GAINS_FEWER_THAN = "Remove Gains with fewer than";
	public static final String REMOVE_LOSSES_FEWER_THAN = "Remove Losses with fewer than";
	public static final String REMOVE_GAINS_NOT_ALLELIC = "Remove Gains not covered by an allelic event";
	public static final String REMOVE_LOSSES_NOT_ALLELIC = "Remove Losses not covered by an allelic event";
	public static final String REMOVE_ALL_AI_CALLS = "Remove all Allelic imbalance calls";
	public static final String REMOVE_ALL_LOH_CALLS = "Remove all LOH calls";
	public static final String REMOVE_AI_SMALLER_KB = "Remove AI calls smaller than (Kb)";
	public static final String REMOVE_LOH_SMALLER_KB = "Remove LOH calls smaller than (Kb)";
	public static final String REMOVE_AI_LARGER_KB = "Remove AI calls larger than (Kb)";
	public static final String REMOVE_LOH_LARGER_KB = "Remove LOH calls larger than (Kb)";
	public static final String REMOVE_AI_FEWER_THAN = "Remove AI calls with fewer than";
	public static final String REMOVE_LOH_FEWER_THAN = "Remove LOH calls with fewer than";
	public static final String PROBES = "probes";
	public static final String REMOVE_LOH_CN_LOSS = "Remove LOH regions that are also Copy Number loss";
	public static final String REMOVE_AI_CN_EVENTS = "Remove allelic imbalance regions that are also Copy Number events";
	public static final String REMOVE_LOH_NOT_CN = "Remove LOH regions that are not covered by Copy Number events";
	public static final String REMOVE_AI_NOT_CN = "Remove allelic imblance regions that are not covered by Copy Number events";
	public static final String REMOVE_POINT_MUTATIONS = "Remove Point Mutations";
	public static final String REMOVE_INSERTIONS = "Remove insertions";
	public static final String REMOVE_DELETIONS = "Remove Deletions";
	public static final String REMOVE_INVERSIONS = "Remove Inversions";
	public static final String REMOVE_OTHER_SEQ_VARIANTS = "Remove Other Seq. Variants";
	public static final String ALL_TYPES = "All Types";
	public static final String REMOVE_AGGREGATE_COVERED = "Remove Regions in Aggregate table that are completely covered by CNVs";
	public static final String REMOVE_CN_SEX_CHROMOSOMES = "Remove all CN calls from sex chromosomes";
	public static final String REMOVE_ALLELIC_SEX_CHROMOSOMES = "Remove all Allelic events from sex chromosomes";
	public static final String REMOVE_CN_COVERED_BY_REGIONS = "Remove CN events which are completely covered by regions/Show only CN events which are completely covered by regions/Remove CN event regions overlapped by regions";
	public static final String REMOVE_ALLELIC_COVERED_BY_REGIONS = "Remove Allelic events which are completely covered by regions/Show only Allelic events which are completely covered by regions/Remove Allelic event regions overlapped by regions";
	public static final String REMOVE_SEQ_VARIANTS_COVERED = "Remove Seq. variation events which are covered by regions/Show only Seq. variation events which are covered by regions";
	public static final String REMOVE_POINT_MUTATIONS_BINARY = "Remove Point Mutations specified in the binary file";
	public static final String REMOVE_PARENTAL_CALLS = "Remove all parental calls from trio cases";
	public static final String REMOVE_SIBLING_CALLS = "Remove all calls from siblings";
	public static final String FOLD_CHANGE_CUT_OFF = "Fold change cut-off";
	public static final String P_VALUE_CUT_OFF = "P-value cut off";
	public static final String REMOVE_GENE_EXPRESSION = "Remove gene expression not consistent with copy number event";

	/**
	 * Option names whose filters count probes; hasProbeCountFilter checks activeFilters against
	 * them.
	 */
	private static final String[] PROBE_COUNT_NAMES = { REMOVE_GAINS_FEWER_THAN,
			REMOVE_LOSSES_FEWER_THAN,
			REMOVE_AI_FEWER_THAN,
			REMOVE_LOH_FEWER_THAN
		};
	/**
	 * Option names hasGainFilter checks; a gain filter is one that acts on calls with a positive
	 * value.
	 */
	private static final String[] GAIN_NAMES = { REMOVE_ONE_COPY_GAINS,
			REMOVE_HIGH_COPY_GAINS,
			REMOVE_GAINS_SMALLER_KB,
			REMOVE_GAINS_LARGER_KB,
			REMOVE_GAINS_FEWER_THAN,
			REMOVE_GAINS_NOT_ALLELIC
		};
	
	/**
	 * Option names hasLossFilter checks; the loss filters act on calls with a negative value.
	 */
	private static final String[] LOSS_NAMES = { REMOVE_ONE_COPY_LOSS,
			REMOVE_HOMOZYGOUS,
			REMOVE_LOSSES_SMALLER_KB,
			REMOVE_LOSSES_LARGER_KB,
			REMOVE_LOSSES_FEWER_THAN,
			REMOVE_LOSSES_NOT_ALLELIC
	};

	/**
	 * Option names hasAllelicFilter checks. It lists neither REMOVE_LOH_NOT_CN nor
	 * REMOVE_AI_NOT_CN.
	 */
	private static final String[] ALLELIC_NAMES = { REMOVE_ALL_LOH_CALLS,
		REMOVE_ALL_AI_CALLS,
		REMOVE_AI_SMALLER_KB,
		REMOVE_LOH_SMALLER_KB,
		REMOVE_AI_LARGER_KB,
		REMOVE_LOH_LARGER_KB,
		REMOVE_AI_FEWER_THAN,
		REMOVE_LOH_FEWER_THAN,
		REMOVE_LOH_CN_LOSS,
		REMOVE_AI_CN_EVENTS };
	
	/**
	 * Index order matters: copyStateFilters uses an entry's index as the variant type, so index 1
	 * pairs with mutation value 1, index 2 with value 2, and so on, matching
	 * sequenceVariantFilters; index 0 means any type.
	 */
	private static final String[] SEQ_VARIANT_NAMES = { ALL_TYPES,
		REMOVE_POINT_MUTATIONS,
		REMOVE_INSERTIONS,
		REMOVE_DELETIONS,
		REMOVE_INVERSIONS,
		REMOVE_OTHER_SEQ_VARIANTS
	};

	/**
	 * The option names of the expression filters.
	 */
	private static final String[] EXPRESSION_NAMES = { FOLD_CHANGE_CUT_OFF, 
		P_VALUE_CUT_OFF, 
		REMOVE_GENE_EXPRESSION };
	

	/**
	 * Which list a filter works on: FIRST copy number calls, SECOND allelic calls, THIRD sequence
	 * variants, FOURTH expression values. filterRegions also applies NONE filters, so they act on
	 * the first three lists.
	 */
	public static final int KIND_NONE = 0;
	public static final int KIND_FIRST = 1;
	public static final int KIND_SECOND = 2;
	public static final int KIND_THIRD = 3;
	public static final int KIND_FOURTH = 4;
	
	public static final String REMOVE_REGIONS_KNOWN_CNVS = "Remove regions entirely covered by known CNVs";

	/**
	 * Option name to configured filter. Filtering depends only on whether a name is present in
	 * this map, not on the filter's enabled flag.
	 */
	private Map<String,Filter> activeFilters;

	/**
	 * Set again on each optionalFilters call, and so on each buildFilterMap call; hasRegionFilter
	 * reads the instance from the latest call.
	 */
	private Filter regionFilter = null;

	/**
	 * Each of these removes calls whose value equals one copy number state code exactly; any other
	 * state is kept.
	 */
	public Filter[] copyNumberTypeFilters() {
		return new Filter[] {
				new Filter(REMOVE_ONE_COPY_GAINS,KIND_FIRST) {
					@Override
					public boolean accepts(FilterContext filterContext) {
						Region<Integer> r = filterContext.current;
						return r.getValue().equals(CnvStates.CN_GAIN_CODE);
					}
				},
				new Filter(REMOVE_HIGH_COPY_GAINS,KIND_FIRST) {
					@Override
					public boolean accepts(FilterContext filterContext) {
						Region<Integer> r = filterContext.current;
						return r.getValue().equals(CnvStates.HIGH_GAIN_CODE);
					}
				},
				new Filter(REMOVE_ONE_COPY_LOSS,KIND_FIRST) {
					@Override
					public boolean accepts(FilterContext filterContext) {
						Region<Integer> r = filterContext.current;
						return r.getValue().equals(CnvStates.CN_LOSS_CODE);
					}
				},
				new Filter(REMOVE_HOMOZYGOUS,KIND_FIRST) {
					@Override
					public boolean accepts(FilterContext filterContext) {
						Region<Integer> r = filterContext.current;
						return r.getValue().equals(CnvStates.HOMOZYGOUS_LOSS_CODE);
					}
				}
			};
	}


	/**
	 * Returns the number of probe records inside filterContext.current's span. The probe store is
	 * opened on first use and cached in the context. Once the sample turns out to have no probe
	 * file, probesMissing is set and every later call returns Integer.MAX_VALUE at once. That is
	 * never below a threshold, so the probe count filters then remove nothing.
	 */
	private static int countMatchingCallsImpl(FilterContext filterContext, GenomicRange position) {
		try {
			if (filterContext.probesMissing) return Integer.MAX_VALUE;
			if (filterContext.probeSampleSource == null) {
				// The file is checked only once per context; the flag below stops later calls from
				// checking again.
				if (filterContext.sample.getIvgFile(PROBES).exists()) {
					filterContext.probeSampleSource = IndexedGenomeStore.openChannelIndex(
							filterContext.sample.getIvgFile(PROBES), PROBES);
				} else {
					filterContext.probesMissing = true;
					return Integer.MAX_VALUE;
				}
			}
			// The query returns the records overlapping the current call, and their count is the
			// result.
			return filterContext.probeSampleSource.query(filterContext.current.getChromosome(),
					filterContext.current.getStart(), filterContext.current.getEnd()).size();
		} catch (IOException e) {
			throw new AppException(e);
		}
	}
	
	/**
	 * Thresholds are read from value on every call, so value must parse as a number whenever
	 * accepts runs; readXml or copyTo fill it in.
	 */
	public Filter[] copyNumberLengthFilters() {
		return  new Filter[] {
			new AttributeFilter(REMOVE_GAINS_SMALLER_KB,KIND_FIRST,"") {
				@Override
				public boolean accepts(FilterContext filterContext) {
					Region<Integer> r = filterContext.current;
					// Kb to bases: with value "50", a gain spanning 10,000 to 40,000 is 30,000
					// long, which is below 50,000, so it is removed. A region exactly 50,000 long
					// is kept.
					return r.getValue() > 0 && r.getEnd() - r.getStart() < Double.parseDouble(value) * 1000;
				}
			},
			new AttributeFilter(REMOVE_LOSSES_SMALLER_KB,KIND_FIRST,"") {
				@Override
				public boolean accepts(FilterContext filterContext) {
					Region<Integer> r = filterContext.current;
					return r.getValue() < 0 && r.getEnd() - r.getStart() < Double.parseDouble(value) * 1000;
				}
			},
			new AttributeFilter(REMOVE_GAINS_LARGER_KB,KIND_FIRST,"") {
				@Override
				public boolean accepts(FilterContext filterContext) {
					Region<Integer> r = filterContext.current;
					return r.getValue() > 0 && r.getEnd() - r.getStart() > Double.parseDouble(value) * 1000;
				}
			},
			new AttributeFilter(REMOVE_LOSSES_LARGER_KB,KIND_FIRST,"") {
				@Override
				public boolean accepts(FilterContext filterContext) {
					Region<Integer> r = filterContext.current;
					return r.getValue() < 0 && r.getEnd() - r.getStart() > Double.parseDouble(value) * 1000;
				}
			},
			new AttributeFilter(REMOVE_GAINS_FEWER_THAN,KIND_FIRST,PROBES) {
				// Probe count threshold for gains: only calls with a positive value are tested,
				// and a call is removed when fewer probes than value fall inside it, for example 3
				// probes against value "5".
				@Override public boolean accepts(FilterContext filterContext) {
					// Neutral or negative calls never reach the probe store, which keeps store
					// queries to gains only.
					if (filterContext.current.getValue() <= 0) return false;
					int count = countMatchingCallsImpl(filterContext, null);
					if (count < Integer.parseInt(value)) return true;
					else return false;
				}
			},
			new AttributeFilter(REMOVE_LOSSES_FEWER_THAN,KIND_FIRST,PROBES) {
				@Override public boolean accepts(FilterContext filterContext) {
					if (filterContext.current.getValue() >= 0) return false;
					int count = countMatchingCallsImpl(filterContext, null);
					if (count < Integer.parseInt(value)) return true;
					else return false;
				}
			},
		};
	}
	
	/**
	 * A call counts as covered when the midpoint of its span lies strictly inside some allelic
	 * region of any value.
	 */
	public Filter[] allelicUncoveredFilters() {
		return new Filter[] {
				new Filter(REMOVE_GAINS_NOT_ALLELIC,KIND_FIRST) {
					@Override
					public boolean accepts(FilterContext filterContext) {
						Region<Integer> gain = filterContext.current;
						if (gain.getValue() <= 0) return false;
						// For example, a gain from 1,000 to 3,000 has its midpoint at 2,000; an
						// allelic region from 1,500 to 2,500 covers it and the gain is kept.
						Region<Integer> r = FilterOptions.findCovering(filterContext.regions.allRegions(),
								gain.getChromosome(), (gain.getStart() + gain.getEnd()) / 2);
						return r == null;
					}
				},
				new Filter(REMOVE_LOSSES_NOT_ALLELIC,KIND_FIRST) {
					@Override
					public boolean accepts(FilterContext filterContext) {
						Region<Integer> loss = filterContext.current;
						if (loss.getValue() >= 0) return false;
						Region<Integer> r = FilterOptions.findCovering(filterContext.regions.allRegions(),
								loss.getChromosome(), (loss.getStart() + loss.getEnd()) / 2);
						return r == null;
					}
				}
			};
	}

	/**
	 * Remove every allelic call whose value equals the imbalance code or the LOH code
	 * respectively.
	 */
	public Filter[] allelicTypeFilters() {
		return new Filter[]{
				new Filter(REMOVE_ALL_AI_CALLS,KIND_SECOND) {
					@Override
					public boolean accepts(FilterContext filterContext) {
						Region<Integer> r = filterContext.current;
						return r.getValue().equals(AllelicState.IMBALANCE_CODE);
					}
				},
				new Filter(REMOVE_ALL_LOH_CALLS,KIND_SECOND) {
					@Override
					public boolean accepts(FilterContext filterContext) {
						Region<Integer> r = filterContext.current;
						return r.getValue().equals(AllelicState.LOH_CODE);
					}
				}
			};
	}

	
	/**
	 * The allelic counterparts of the copy number size and probe filters; they select calls by
	 * exact state code instead of by sign.
	 */
	public Filter[] allelicLengthFilters() {
		return  new Filter[] {
			new AttributeFilter(REMOVE_AI_SMALLER_KB,KIND_SECOND,"") {
				@Override
				public boolean accepts(FilterContext filterContext) {
					Region<Integer> r = filterContext.current;
					// With value "2.5" the limit is 2,500 bases, so an imbalance call 2,000 long
					// is removed and one exactly 2,500 long is kept.
					return r.getValue().equals(AllelicState.IMBALANCE_CODE) && r.getEnd() - r.getStart() < Double.parseDouble(value) * 1000;
				}
			},
			new AttributeFilter(REMOVE_LOH_SMALLER_KB,KIND_SECOND,"") {
				@Override
				public boolean accepts(FilterContext filterContext) {
					Region<Integer> r = filterContext.current;
					return r.getValue().equals(AllelicState.LOH_CODE) && r.getEnd() - r.getStart() < Double.parseDouble(value) * 1000;
				}
			},
			new AttributeFilter(REMOVE_AI_LARGER_KB,KIND_SECOND,"") {
				@Override
				public boolean accepts(FilterContext filterContext) {
					Region<Integer> r = filterContext.current;
					return r.getValue().equals(AllelicState.IMBALANCE_CODE) && r.getEnd() - r.getStart() > Double.parseDouble(value) * 1000;
				}
			},
			new AttributeFilter(REMOVE_LOH_LARGER_KB,KIND_SECOND,"") {
				@Override
				public boolean accepts(FilterContext filterContext) {
					Region<Integer> r = filterContext.current;
					return r.getValue().equals(AllelicState.LOH_CODE) && r.getEnd() - r.getStart() > Double.parseDouble(value) * 1000;
				}
			},
			new AttributeFilter(REMOVE_AI_FEWER_THAN,KIND_SECOND,PROBES) {
				// Calls in any other state return before the probe count is taken, so only
				// imbalance calls cause store queries.
				@Override public boolean accepts(FilterContext filterContext) {
					if (!filterContext.current.getValue().equals(AllelicState.IMBALANCE_CODE)) return false;
					int count = countMatchingCallsImpl(filterContext, null);
					if (count < Integer.parseInt(value)) return true;
					else return false;
				}
			},
			new AttributeFilter(REMOVE_LOH_FEWER_THAN,KIND_SECOND,PROBES) {
				@Override public boolean accepts(FilterContext filterContext) {
					if (!filterContext.current.getValue().equals(AllelicState.LOH_CODE)) return false;
					int count = countMatchingCallsImpl(filterContext, null);
					if (count < Integer.parseInt(value)) return true;
					else return false;
				}
			},
		};
	}


	/**
	 * region1 contains the allelic regions, region2 the copy number regions.
	 * Keeps the allelic regions except for the LOH parts that lie within copy number losses.
	 */
	static RegionMap<Integer> removeLohInLosses(RegionMap<Integer> region1, RegionMap<Integer> region2) {
		// Only regions whose value equals CN_LOSS_CODE act as losses; any other copy number state
		// leaves LOH intact.
		RegionCollection<Integer> losses = SegmentStats.newList();
		for(Region<Integer> r : region2.allRegions()) {
			if (CnvStates.CN_LOSS_CODE == r.getValue()) losses.add(r);
		}
		
		RegionCollection<Integer> kept = SegmentStats.newList();
		RegionCollection<Integer> lohCalls = SegmentStats.newList();
		// The allelic calls are split so that non-LOH calls pass through untouched and only LOH
		// calls go through the merge.
		for(Region<Integer> r : region1.allRegions()) 
			if (AllelicState.LOH_CODE == r.getValue()) {
				lohCalls.add(r);
			} else {
				kept.add(r);
			}

		// Each merged piece carries the LOH value or null as first and the loss value or null as
		// second over its span. For example, LOH at 100 to 500 with a loss at 300 to 400 gives the
		// pieces 100 to 300, 300 to 400 and 400 to 500, and only the middle one has both values.
		RegionMergeIterator<Integer, Integer> ri
			= new RegionMergeIterator<>(
					new RegionMap<>(lohCalls.build()),
					new RegionMap<>(losses.build()));

		while(ri.hasNext()) {
			Region<ValuePair<Integer, Integer>> r = ri.next();
			ValuePair<Integer, Integer> x = r.getValue();
			// A piece is kept when it has an LOH value and no loss under it; pieces that come only
			// from losses have a null first and are dropped.
			boolean isValidInterval
				= (x.first!=null
				&& ((AllelicState.LOH_CODE == x.first && null != x.second) == false));
			
			if (isValidInterval) {
				kept
						.add(RegionFactory.createRegion(r.getLocation(), x.first));
			}
		}
		return new RegionMap<>(kept.build());
	}

	/**
	 * region1 contains the allelic regions, region2 the copy number regions.
	 * Keeps the allelic regions except for the imbalance parts that lie within copy number events.
	 */
	static RegionMap<Integer> removeImbalanceInCopyNumberEvents(
			RegionMap<Integer> region1,
			RegionMap<Integer> region2
			) {
		// Every copy number call whose value is not 0 counts as an event here, gains and losses
		// alike.
		RegionCollection<Integer> nonneutralRegion2 = SegmentStats.newList();
		for(Region<Integer> r : region2.allRegions()) {
			if (r.getValue() != 0) nonneutralRegion2.add(r);
		}
		
		RegionCollection<Integer> kept = SegmentStats.newList();
		RegionCollection<Integer> imbalanceCalls = SegmentStats.newList();
		// Calls that are not imbalance calls are kept whole; only imbalance calls are cut where
		// they overlap events.
		for(Region<Integer> r : region1.allRegions()) 
			if (AllelicState.IMBALANCE_CODE == r.getValue()) {
				imbalanceCalls.add(r);
			} else {
				kept.add(r);
			}

		RegionMergeIterator<Integer, Integer> ri
			= new RegionMergeIterator<>(
					new RegionMap<>(imbalanceCalls.build()),
					new RegionMap<>(nonneutralRegion2.build()));

		while(ri.hasNext()) {
			Region<ValuePair<Integer, Integer>> r = ri.next();
			ValuePair<Integer, Integer> x = r.getValue();
			// The same rule as in removeLohInLosses: keep a piece that has an imbalance value and
			// no event under it.
			boolean isValidInterval
				= (x.first!=null
				&& ((AllelicState.IMBALANCE_CODE == x.first && null != x.second) == false));
			
			if (isValidInterval) {
				kept
						.add(RegionFactory.createRegion(r.getLocation(), x.first));
			}
		}
		return new RegionMap<>(kept.build());
	}

	/**
	 * These filters do all their work in prepare by replacing the context's allelic regions;
	 * accepts then removes nothing more. Because filterRegions reads its source list after every
	 * prepare, the cut regions are what gets iterated.
	 */
	public Filter[] lohCopyNumberFilters() {
		return new Filter[] {
				new Filter(REMOVE_LOH_CN_LOSS,KIND_SECOND) {
					@Override
					public void prepare(FilterContext filterContext) {
						// filterContext.segments holds the copy number calls at this point,
						// possibly already narrowed by a filter whose prepare ran earlier;
						// prepares run in activeFilters' iteration order.
						filterContext.regions = removeLohInLosses(filterContext.regions,
								new RegionMap<Integer>(filterContext.segments));
					}

					@Override
					public boolean accepts(FilterContext filterContext) {
						// Each allelic call that is still present after prepare is kept by this
						// filter.
						return false;
					}
				},
				new Filter(REMOVE_AI_CN_EVENTS,KIND_SECOND) {
					@Override
					public void prepare(FilterContext filterContext) {
						filterContext.regions = removeImbalanceInCopyNumberEvents(filterContext.regions,
								new RegionMap<Integer>(filterContext.segments));
					}

					@Override
					public boolean accepts(FilterContext filterContext) {
						return false;
					}
				}
			};
	}

	/**
	 * Removes LOH or imbalance calls whose midpoint lies strictly inside no copy number call.
	 * Neutral copy number calls count as covering too, since findCovering ignores values.
	 */
	public Filter[] lohUncoveredFilters() {
		return new Filter[] {
				new Filter(REMOVE_LOH_NOT_CN,KIND_SECOND) {
					@Override
					public boolean accepts(FilterContext filterContext) {
						Region<Integer> lohcall = filterContext.current;
						
						// Calls in other states are never removed by this filter.
						if (!lohcall.getValue().equals(AllelicState.LOH_CODE)) return false;
						return null == FilterOptions.findCovering(filterContext.segments, lohcall.getChromosome(),
								(lohcall.getStart() + lohcall.getEnd()) / 2);
					}
				},
				new Filter(REMOVE_AI_NOT_CN,KIND_SECOND) {
					@Override
					public boolean accepts(FilterContext filterContext) {
						Region<Integer> aicall = filterContext.current;
						
						if (!aicall.getValue().equals(AllelicState.IMBALANCE_CODE)) return false;
						return null == FilterOptions.findCovering(filterContext.segments, aicall.getChromosome(),
								(aicall.getStart() + aicall.getEnd()) / 2);
					}
				},
			};
	}

	/**
	 * Each filter removes mutations whose value equals one type code; the codes 1 to 5 follow the
	 * order of SEQ_VARIANT_NAMES after ALL_TYPES.
	 */
	public Filter[] sequenceVariantFilters() {
		return new Filter[] {
				new Filter(REMOVE_POINT_MUTATIONS,KIND_THIRD) {
					@Override
					public boolean accepts(FilterContext filterContext) {
						Region<Integer> r = filterContext.current;
						return r.getValue().equals(1);
					}
				},
				new Filter(REMOVE_INSERTIONS,KIND_THIRD) {
					@Override
					public boolean accepts(FilterContext filterContext) {
						Region<Integer> r = filterContext.current;
						return r.getValue().equals(2);
					}
				},
				new Filter(REMOVE_DELETIONS,KIND_THIRD) {
					@Override
					public boolean accepts(FilterContext filterContext) {
						Region<Integer> r = filterContext.current;
						return r.getValue().equals(3);
					}
				},
				new Filter(REMOVE_INVERSIONS,KIND_THIRD) {
					@Override
					public boolean accepts(FilterContext filterContext) {
						Region<Integer> r = filterContext.current;
						return r.getValue().equals(4);
					}
				},
				new Filter(REMOVE_OTHER_SEQ_VARIANTS,KIND_THIRD) {
					@Override
					public boolean accepts(FilterContext filterContext) {
						Region<Integer> r = filterContext.current;
						return r.getValue().equals(5);
					}
				}
			};
	}

	/**
	 * Linear scan returning the first region in list order on the same chromosome whose span holds
	 * the position strictly inside it. A region from 100 to 200 covers 150 but not 100 or 200.
	 * Returns null when nothing covers the position, including on an empty list.
	 */
	static <T> Region<T> findCovering(
			RegionList<T> covering,
			int chromosome,
			double position) {
			for(Region<T> i : covering){
				if (i.getChromosome()!=chromosome) continue;
				// The strict comparisons mean a region that touches the position only at its start
				// or end does not cover it.
				if (i.getStart()>=position) continue;
				if (i.getEnd()<=position) continue;
				return i;
			}
			return null;
	}

	/**
	 * Expression filters read filterContext.currentExpression, which filterExpression sets; they
	 * have no meaning for the call lists.
	 */
	public Filter[] expressionFilters() {
		return new Filter[] {
				new AttributeFilter(FOLD_CHANGE_CUT_OFF,KIND_FOURTH,"") {
					@Override
					public boolean accepts(FilterContext filterContext) {
						Region<ExpressionValue> r = filterContext.currentExpression;
						double fold = r.getValue().getFoldChange();
						double cutOff = Double.parseDouble(value);
						// Removes changes inside the band between 1/cutOff and cutOff. With cutOff
						// 2, a fold of 1.5 is removed, while 2.5 and 0.4 are kept because 0.4 is
						// below 0.5. Folds exactly at either bound are kept.
						return fold < cutOff && fold > 1 / cutOff;
					}
				}.asDecimal(),
				new AttributeFilter(P_VALUE_CUT_OFF,KIND_FOURTH,"") {
					@Override
					public boolean accepts(FilterContext filterContext) {
						Region<ExpressionValue> r = filterContext.currentExpression;
						// A p-value above the cut-off is removed; one equal to it is kept.
						return r.getValue().getPValue() > Double.parseDouble(value);
					}
				}.asDecimal(),
				new Filter(REMOVE_GENE_EXPRESSION,KIND_FOURTH){
					@Override
					public boolean accepts(FilterContext filterContext) {
						Region<ExpressionValue> expressionRegion = filterContext.currentExpression;
						// An expression value with no copy number call at its location is kept.
						Region<Integer> r = SegmentStats.find(filterContext.segments, expressionRegion.getLocation());
						if ( r == null ) {
							return false;
						}
						double value = expressionRegion.getValue().getFoldChange();
						// Kept only when the direction agrees: a gain with fold above 1 or a loss
						// with fold below 1. A fold of exactly 1, or a call with value 0, removes
						// the expression value.
						return !(( r.getValue() > 0 && value > 1 ) || (r.getValue() < 0 && value < 1 ));
					}
				}
			};
	}
	
	/**
	 * All combinations of sequence variant type and copy state as filters.
	 */
	public Filter[] copyStateFilters(){
		// One filter for each pair of variant type and copy state, so the count is the product of
		// the two list lengths and the array is full after the loops.
		Filter[] availableFilters = new Filter[SEQ_VARIANT_NAMES.length * MutationConstants.EFFECT_NAMES.length];
		int count = 0;
		for(int x=0; x<SEQ_VARIANT_NAMES.length; x++ ){
			for(int y=0; y< MutationConstants.EFFECT_NAMES.length; y++){
				// For example, index 2 of SEQ_VARIANT_NAMES with effect index 0 gives "Remove
				// insertions AND " followed by the first effect name.
				String name = SEQ_VARIANT_NAMES[x] + " AND " +
					MutationConstants.EFFECT_NAMES[y];
				// x and y become the filter's variantType and copyType. The value 0 in either
				// means any, and copyType y matches a copy number value of y - 1.
				CopyStateFilter filter = new CopyStateFilter(name, KIND_THIRD, x, y);
				availableFilters[count++] = filter;
			}
		}
		return availableFilters;
	}
	
	/**
	 * get the copy state filter which matches the given mutation and copy
	 * number types.
	 * @param filters
	 * @param variantType
	 * @param copyType
	 */
	public static Filter findCopyStateFilter(Filter[] filters, int variantType, int copyType){
		// Linear search; with more than one match the first in array order wins, and null means no
		// CopyStateFilter in the array has both indices.
		for(int x=0; x< filters.length; x++){
			if( filters[x] instanceof CopyStateFilter){
				CopyStateFilter cf = (CopyStateFilter)filters[x];
				if ( cf.variantType == variantType && cf.copyType == copyType){
					return cf;
				}
			}
		}
		return null;
	}

	/**
	 * @param hasCopyNumber -- include the filters for copy number calls
	 * @param hasAllelic -- include the filters for allelic calls
	 * @param hasSequenceVariants -- include the filters for sequence variants
	 */
	public Filter[] optionalFilters(boolean hasCopyNumber, boolean hasAllelic, boolean hasSequenceVariants){
		// Builds the filters that depend on which data kinds are present. The aggregate region
		// filter and the parental filter are added whatever the flags; buildFilterMap asks for
		// every kind.
		List<Filter> filters = new ArrayList<Filter>();

		// Replaces regionFilter on every call. Its accepts returns false, so in filterRegions it
		// removes no call; hasRegionFilter reads its enabled flag.
		regionFilter = new Filter(REMOVE_AGGREGATE_COVERED, KIND_FIRST) {

			@Override
			public boolean accepts(FilterContext filterContext) {
				return false;
			}

		};
		filters.add(regionFilter);
		if (hasCopyNumber){
			filters.add(new Filter(REMOVE_CN_SEX_CHROMOSOMES, KIND_FIRST){

				@Override
				public boolean accepts(FilterContext filterContext) {
					
					Region<Integer> calls = filterContext.current;
					
					int chromosome = calls.getChromosome();

					// Chromosome indices 23 and 24 are removed; every other index is kept.
					if( chromosome == 23 || chromosome == 24 ) {
						
						return true;
						
					}else{
						
						return false;
						
					}
					
				}
				
			});
		}

		if (hasAllelic){
			filters.add(new Filter(REMOVE_ALLELIC_SEX_CHROMOSOMES, KIND_SECOND){

				@Override
				public boolean accepts(FilterContext filterContext) {
					
					Region<Integer> calls = filterContext.current;
					
					int chromosome = calls.getChromosome();

					if( chromosome == 23 || chromosome == 24 ) {
						
						return true;
						
					}else{
						
						return false;
						
					}
					
				}
				
			});
		}

		if ( hasCopyNumber ) {

			// These covered-by-regions filters take this FilterOptions as their first argument.
			filters.add(new CopyNumberCoveredByRegionsFilter(this, REMOVE_CN_COVERED_BY_REGIONS, KIND_FIRST));
		}

		if ( hasAllelic ) {
			
			filters.add(new AllelicCoveredByRegionsFilter(this, REMOVE_ALLELIC_COVERED_BY_REGIONS, KIND_SECOND));
		}

		if ( hasSequenceVariants ) {
			
			filters.add(new SeqVariantCoveredByRegionsFilter(this, REMOVE_SEQ_VARIANTS_COVERED, KIND_THIRD));
		}

		if ( hasSequenceVariants ) {
			
			// Removes mutations whose start is listed among the stored positions that value names
			// for the call's chromosome; see matchesPosition.
			filters.add(new ValueFilter(REMOVE_POINT_MUTATIONS_BINARY, KIND_THIRD) {

				@Override
				public boolean accepts(FilterContext filterContext) {
					return matchesPosition(filterContext.current);
				}
			
			});
		}
			
		// KIND_NONE makes filterRegions apply it to the copy number, allelic and mutation lists
		// alike. Its work is done in prepare, which replaces those lists, so accepts removes
		// nothing more.
		filters.add(new ParentsRequiredFilter(REMOVE_PARENTAL_CALLS, KIND_NONE) {

			@Override
			public void prepare(FilterContext filterContext) {
				// Registers the father and mother factor names and takes away the calls shared
				// with the samples they name.
				gatherSamples(filterContext);
			}

			@Override
			public boolean accepts(FilterContext filterContext) {
				return false;
			}
				
		});

		Filter[] available = new Filter[filters.size()];
		filters.toArray(available);
		return available;
	}


	/**
	 * Counts the probes inside the current region; see countMatchingCallsImpl.
	 */
	static int countMatchingCalls(FilterContext filterContext, Segment segment) {
		// Delegates with the segment's range as position; the count still covers
		// filterContext.current's span.
		return countMatchingCallsImpl(filterContext, segment.getRange());
	}

	/**
	 * Keeps the allelic regions except for the LOH parts that lie within copy number losses.
	 */
	static RegionMap<Integer> restrictRegions(RegionMap<Integer> allelic, RegionMap<Integer> copyNumber) {
		return removeLohInLosses(allelic, copyNumber);
	}

	/**
	 * Keeps the allelic regions except for the imbalance parts that lie within copy number events.
	 */
	static RegionMap<Integer> restrictRegionsByValue(RegionMap<Integer> allelic, RegionMap<Integer> copyNumber) {
		return removeImbalanceInCopyNumberEvents(allelic, copyNumber);
	}

	/**
	 * The first segment in list order whose span contains min..max, or null. Positions are
	 * compared only, so callers pass segments of one chromosome where that matters.
	 */
	static Region<Integer> findRegion(RegionList<Integer> segments, double min, double max) {
		// The end comparisons are inclusive, unlike findCovering: a segment from 100 to 200
		// contains min 100 and max 200.
		for (Region<Integer> r : segments) {
			if (r.getStart() <= min && r.getEnd() >= max) return r;
		}
		return null;
	}

	/**
	 * The samples of the current project named by the given factors of a sample, e.g. its
	 * "Father Sample Name" and "Mother Sample Name"; names that match no sample are skipped.
	 */
	static List<Sample> parentsOf(Sample sample, List<String> factorNames) {
		List<Sample> parents = new ArrayList<Sample>();
		Project project = Project.getCurrent();
		// With no open project no sample names can be resolved, so the list is empty.
		if (project == null) return parents;
		for (String factor : factorNames) {
			String name = sample.getAttribute(factor);
			// A factor that is unset or empty is skipped, so a sample with only a mother named
			// yields one parent.
			if (name == null || name.isEmpty()) continue;
			Sample parent = project.getSampleByName(name);
			// Duplicates are dropped, so a sample named by both factors appears once.
			if (parent != null && !parents.contains(parent)) parents.add(parent);
		}
		return parents;
	}

	/**
	 * A region under test as the filters see it: its kind is the region's call value (1 one copy
	 * gain, 2 high copy gain, -1 one copy loss, -2 homozygous loss, 3 allelic imbalance...).
	 */
	public static class CallRegion {
		/**
		 * A raw Region, so the wrapper holds regions of any value type.
		 */
		private final Region region;

		public CallRegion(Region region) {
			this.region = region;
		}

		public Region getRegion() {
			return region;
		}

		/**
		 * Casts the value to Number; it works only when the region's value is numeric.
		 */
		public int getKind() {
			return ((Number) region.getValue()).intValue();
		}

		public Object getValue() {
			return region.getValue();
		}

		public Segment getSegment() {
			// A new Segment is built on each call from the region's range.
			return new Segment(region.getRegion());
		}

		public int getChromosomeIndex() {
			return region.getChromosome();
		}

		public double getMin() {
			return region.getStart();
		}

		public double getMax() {
			return region.getEnd();
		}
	}

	/**
	 * The span of a region under test, with its chromosome by name (e.g. "chrX").
	 */
	public static class Segment {
		/**
		 * Chromosomes are kept as numbers in the range and turned into names only when asked.
		 */
		private final GenomicRange range;

		public Segment(GenomicRange range) {
			this.range = range;
		}

		public GenomicRange getRange() {
			return range;
		}

		public String getChromosome() {
			// The chromosome number is translated through GenomicRange.nameOfChromosome on every
			// call.
			return GenomicRange.nameOfChromosome(range.getChromosome());
		}

		public double getLength() {
			return range.getEnd() - range.getStart();
		}
	}

	/**
	 * One sample's call lists together with the copy number list that copy state filters look up.
	 * applyFilter builds a new one from filtered lists and leaves the source unchanged.
	 */
	public static class FilterResult {

		public final Sample sample;

		public final RegionList<Integer> calls;

		public final RegionList<Integer> allelic;

		public final RegionList<Integer> mutations;

		public final RegionList<ExpressionValue> expression;

		public final RegionList<Integer> copyNumber;
		
		public FilterResult(Sample sample
				, RegionList<Integer> calls
				, RegionList<Integer> allelic
				, RegionList<Integer> mutations
				, RegionList<ExpressionValue> expression
				, RegionList<Integer> copyNumber
		) {
			// A missing copy number list becomes SegmentStats.emptySeries, so copy-state lookups
			// never see null from here.
			if (copyNumber==null) copyNumber = SegmentStats.emptySeries;
			this.sample = sample;
			this.calls = calls;
			this.allelic = allelic;
			this.mutations = mutations;
			this.expression = expression;
			this.copyNumber = copyNumber;
		}
		
		/**
		 * Selects filters by exact kind; with cumulative set, KIND_NONE filters join every kind.
		 * Order follows the map's iteration order.
		 */
		private List<Criterion> applicableFilters(int filterType, Map<String,Filter> filters, boolean cumulative) {
			List<Criterion> applicable = new ArrayList<Criterion>();
			for (String s : filters.keySet()) {
				int k = filters.get(s).getFilterType();
				// The expression pass calls this with cumulative false, so the parental filter
				// never touches expression values.
				if (k == filterType || (cumulative && k == KIND_NONE))
					applicable.add(filters.get(s));
			}
			return applicable;
		}
		
		/*
		 * removes the calls of the given kind that any of the applicable filters accepts.
		 */
		public RegionList<Integer> filterRegions(int kind, Map<String,Filter> filters) {
			// KIND_FIRST picks the copy number calls and KIND_SECOND the allelic calls; every
			// other kind picks the mutations.
			RegionList<Integer> unfiltered = (kind == KIND_FIRST)
					? calls
					: (kind == KIND_SECOND)
					? allelic
					: mutations;
			List<Criterion> applicableOptions = applicableFilters(kind, filters, true);
			
			// With no applicable filter the input list itself is returned, not a copy.
			if (applicableOptions.isEmpty()) return unfiltered;
			
			RegionCollection<Integer> filteredRegion = SegmentStats.newListWithCapacity(0);
			
			// One context serves the whole pass. It starts from this result's lists and caches the
			// probe store and related samples' calls across regions.
			FilterContext filterContext = new FilterContext(kind, sample
						,calls,mutations
						,new RegionMap<Integer>(allelic)
						,this.copyNumber
						,null
					);

			
			// Every prepare runs before any region is tested, and it may replace segments, regions
			// or mutations in the context.
			for(Criterion f : applicableOptions) f.prepare(filterContext);
			
			// The source is read only after the prepares, so the calls they removed or cut are
			// never tested.
			RegionList<Integer> source
					= (kind == KIND_FIRST)
							? filterContext.segments
							: (kind == KIND_SECOND)
							? filterContext.regions.allRegions()
							: filterContext.mutations;

			try {
			for(Region<Integer> ri : source) {
				filterContext.current = ri;
				filterContext.criterion = new CallRegion(ri);
				// A region any filter accepts is removed; accepting means removing.
				if (matchesAny(applicableOptions, filterContext)) continue;

				filteredRegion.add(ri);
			}
			} finally {
				// The probe store opened lazily during the pass is closed here, whether or not the
				// loop finished normally.
				if (filterContext.probeSampleSource != null) {
					try {
						filterContext.probeSampleSource.close();
					} catch (IOException e) {
						throw new AppException(e);
					}
				}
			}
			return filteredRegion.build();
		}

		public RegionList<ExpressionValue> filterExpression(Map<String,Filter> filters) {
			// Only KIND_FOURTH filters apply here, and no KIND_NONE filters.
			List<Criterion> applicableOptions = applicableFilters(KIND_FOURTH, filters, false);
			FilterContext filterContext = new FilterContext(KIND_FOURTH, sample
					,calls,mutations
					,new RegionMap<Integer>(allelic)
					,this.copyNumber
					,expression
					);
			for(Criterion f : applicableOptions) f.prepare(filterContext);
			RegionCollection<ExpressionValue> x = SegmentStats.newListWithCapacity(0);
			
			// filterContext.expression is final and is not changed by any prepare, so every input
			// value is tested.
			for(Region<ExpressionValue> ri : filterContext.expression) {
				filterContext.currentExpression = ri;
				filterContext.targetValue = new CallRegion(ri);
				if (matchesAny(applicableOptions, filterContext)) continue;
				x.add(ri);
			}
			return x.build();
		}
		
		
	}


	/**
	 * Removes mutations by type, by the copy state under them, or both. The index 0 means any, so
	 * with both at 0 every mutation is removed.
	 */
	private class CopyStateFilter extends Filter {
		private int variantType;
		private int copyType;
		public CopyStateFilter(String s, int filterId, int variantType, int copyType){
			super(s, filterId);
			this.variantType = variantType;
			this.copyType = copyType;
		}
		private Region<Integer> copyStateRegion(FilterContext cont){
			if( cont.copyNumber != null ){
				return SegmentStats.find(cont.copyNumber, cont.current.getLocation());
			}
			return null;
		}
		private boolean matchesCopyType(FilterContext cont){
			Region<Integer> r = copyStateRegion(cont);
			if( r == null ){
				return false;
			}
			// copyType is one above the copy number value, so copyType 1 matches value 0 and
			// copyType 3 matches value 2. A mutation with no copy number call under it never
			// matches.
			return (r.getValue() + 1) == copyType;
		}
		
		@Override
		public boolean accepts(FilterContext filterContext) {
			// With both indices at 0 no lookup is needed.
			if( variantType == 0 && copyType == 0){
				return true;
			}
			// A type-only filter ignores copy number entirely.
			if( copyType == 0 ){
				return filterContext.current.getValue() == variantType;
			}
			if( variantType == 0){
				return matchesCopyType(filterContext);
			}
			return ( filterContext.current.getValue() == variantType ) &&
				( matchesCopyType( filterContext ) );
		}
		
	}

	/**
	 * A filter configured by one string that is also written to and read from XML; matchesPosition
	 * uses it as a key.
	 */
	public abstract class ValueFilter extends Filter {
		public String value = "";
		public ValueFilter(String s, int source) {
			super(s, source);
		}
		
		@Override
		public void copyTo(Filter f) {
			super.copyTo(f);
			// A target of another class gets only the name and type copied by the base class.
			if (f instanceof ValueFilter == false) return;
			((ValueFilter)f).value = value;
		}
		
		@Override
		public Element toXml(Document doc) {
			Element e = super.toXml(doc);
			e.setAttribute(ATTR_VALUE, value);
			return e;
		}
		
		@Override
		public void readXml(Element e) {
			super.readXml(e);
			value = e.getAttribute(ATTR_VALUE);
		}
		
		@Override
		public String describeValue() {
			return value;
		}
		
		public boolean matchesPosition(CallRegion criterion) {
			return matchesPosition(criterion.getRegion());
		}

		public boolean matchesPosition(Region<Integer> region) {
			int chromosome = region.getChromosome();
			// value selects which stored position table to use; the result is one array of
			// positions per chromosome index.
			List<int[]> positionsForChromosomes = BuildSource.getCurrentInstance().getPositionsOrNull(value);
			
			// With no table, or a chromosome index past its end, nothing matches.
			if (positionsForChromosomes == null || positionsForChromosomes.size() <= chromosome) return false;
			
			// Arrays.binarySearch requires the chromosome's array sorted ascending. Only an exact
			// match of the region's start counts; the start is cast to int first.
			return Arrays.binarySearch(positionsForChromosomes.get(chromosome), (int)region.getStart()) >= 0;
		}
		
	}

	/**
	 * A filter with a numeric threshold kept as text, plus a unit for display: "" for sizes in Kb,
	 * PROBES for counts.
	 */
	public abstract class AttributeFilter extends Filter {
		public String value;
		/** The value as the filters of their own classes read it; kept equal to value. */
		public String threshold;
		public String unit;
		/**
		 * "L" by default; asDecimal switches it to "D" for thresholds with decimals.
		 */
		public String numberType = "L";

		public AttributeFilter(String s, int type, String unit) {
			super(s, type);
			this.unit = unit;
		}

		/**
		 * Returns this so it can be chained onto the anonymous instance inside an array
		 * initializer.
		 */
		public AttributeFilter asDecimal() {
			numberType = "D";
			return this;
		}

		@Override
		public void copyTo(Filter f) {
			super.copyTo(f);
			if (f instanceof AttributeFilter == false) return;
			AttributeFilter target = (AttributeFilter)f;
			target.value = value;
			target.threshold = threshold;
			target.unit = unit;
		}
		
		@Override
		public Element toXml(Document doc) {
			Element e = super.toXml(doc);
			e.setAttribute(ATTR_VALUE, value);
			return e;
		}
		
		@Override
		public void readXml(Element e) {
			super.readXml(e);
			value = e.getAttribute(ATTR_VALUE);
			// The two fields are kept equal on reading, as copyTo keeps them equal on copying.
			threshold = value;
		}
		
		@Override
		public String describeValue() {
			return value;
		}

	}

	/**
	 * A filter configured by variant constraints and a set of regions. toXml writes only the
	 * constraints.
	 */
	public abstract class SequenceVariantFilter extends Filter {
		public VariantConstraints constraints = ( new VariantConstraints());
		/**
		 * 0 removes the calls the regions cover, 1 keeps only those, 2 removes the parts of the
		 * calls the regions overlap.
		 */
		public int mode = 0;
		/** The regions the user selected for this filter. */
		public ResultsViewOptions regionBases = new ResultsViewOptions();
		public SequenceVariantFilter(String s, int source) {
			super(s, source);
		}
		
		@Override
		public void copyTo(Filter f) {
			super.copyTo(f);
			if (f instanceof SequenceVariantFilter == false) return;
			((SequenceVariantFilter)f).constraints = constraints.clone();
			((SequenceVariantFilter)f).mode = mode;
			((SequenceVariantFilter)f).regionBases = regionBases.clone();
		}
		
		@Override
		public Element toXml(Document doc) {
			Element e = super.toXml(doc);
			// The constraints go in as a child element, which readXml below expects as the first
			// child element.
			e.appendChild(constraints.toXml(doc));
			return e;
		}
		
		@Override
		public void readXml(Element e) {
			super.readXml(e);
			NodeList nodes = e.getChildNodes();
			// Constraints are read from the element's first child element; without one the
			// current constraints stay as they are.
			if (nodes == null) return;
			for (int i = 0; i < nodes.getLength(); i++) {
				if (nodes.item(i) instanceof Element) {
					constraints.readXml(nodes.item(i));
					return;
				}
			}
		}
		
		/**
		 * Empty or null parts are skipped, and ", " goes only between parts, so parts "A", "" and
		 * "B" give "A, B".
		 */
		private void appendPart(StringBuilder sb, String part) {
			if (part == null || part.isEmpty()) return;
			if (sb.length() > 0) sb.append(", ");
			sb.append(part);
		}
		
		private void appendParts(StringBuilder sb, String[] constraints) {
			for(String s : constraints) {
				appendPart(sb, s);
			}
		}
		
		/**
		 * Type, effect and gene constraints are joined in that order into one line.
		 */
		@Override
		public String describeValue() {
			StringBuilder sb = new StringBuilder();
			appendParts(sb, constraints.getTypeConstraints());
			appendParts(sb, constraints.getEffectConstraints());
			appendParts(sb, constraints.getGeneConstraints());
			return sb.toString();
		}
		
	}

	/**
	 * Gathers only the factor names already in the context; it adds none itself.
	 */
	public abstract class SimpleFilter extends SampleFilter {
		public SimpleFilter(String s, int source) {
			super(s, source);
		}

		@Override
		protected void gatherSamples(FilterContext filterContext) {
			// With an empty parentFactorNames no samples are found, so collect only reapplies
			// calls already cached.
			collect(filterContext, parentsOf(filterContext.sample, filterContext.parentFactorNames));
		}
	}

	public abstract class ParentsRequiredFilter extends SampleFilter {
		public ParentsRequiredFilter(String s, int source) {
			super(s, source);
		}
		@Override
		protected void gatherSamples(FilterContext filterContext) {
			// Both names are added each time, so a context prepared twice lists them twice;
			// parentsOf drops the duplicate samples.
			filterContext.parentFactorNames.add("Father Sample Name");
			filterContext.parentFactorNames.add("Mother Sample Name");
			applyParents(filterContext);
		}

		/**
		 * Gathers the samples named by the current sample's factors listed in the context's
		 * parentFactorNames (e.g. "Father Sample Name") and removes the calls they share with it.
		 */
		protected void applyParents(FilterContext filterContext) {
			collect(filterContext, parentsOf(filterContext.sample, filterContext.parentFactorNames));
		}
		/**
		 * Warns for each selected sample that names neither parent or whose names match no sample
		 * in the current project.
		 */
		@Override
		public java.util.List<String> describeWarnings(List<Sample> samples) {
			List<String> x = new ArrayList<String>();
			for(Sample s : samples) {
				if (parentsOf(s, Arrays.asList("Father Sample Name", "Mother Sample Name")).isEmpty()) {
					x.add("Sample " + s.getName() + " has no parents. It will not be filtered by parents.");
				}
			}
			return x;
		}
	}

	/**
	 * Removes from the current sample the calls it shares with related samples. The calls of those
	 * samples are loaded once per context and kept in the context's sampleCalls.
	 */
	public abstract class SampleFilter extends Filter {
		public SampleFilter(String s, int source) {
			super(s, source);
		}

		/**
		 * The "zygosity" records serve as the related sample's allelic calls.
		 */
		private SampleCalls sampleCalls(Sample source) {
			RegionList<Integer> calls = source.loadRecords("calls", RegionMapper.INTEGER_VALUE_MAP);
			RegionList<Integer> mutation = source.loadRecords("calls-mutation", RegionMapper.INTEGER_VALUE_MAP);
			RegionList<Integer> zygosity = source.loadRecords("zygosity", RegionMapper.INTEGER_VALUE_MAP);
			return new SampleCalls(calls, zygosity, mutation);
		}

		protected abstract void gatherSamples(FilterContext filterContext);
		
		/**
		 * Loads each sample not yet cached, then cuts the context's three lists against every
		 * cached sample, including ones cached by earlier calls.
		 */
		protected void collect(FilterContext fc, java.util.List<Sample> samples) {
			if (fc.sampleCalls == null) fc.sampleCalls =
					new HashMap<Sample, SampleCalls>();
			for(Sample s : samples) {
				SampleCalls sc = fc.sampleCalls.get(s);
				// A sample already loaded in this context is not read again.
				if (sc != null) continue;
				sc = sampleCalls(s);
				fc.sampleCalls.put(s, sc);
			}
			
			// Each list is cut one sample at a time, so a call removed by the father is not tested
			// against the mother.
			for(Sample bs : fc.sampleCalls.keySet()) {
				SampleCalls sc = fc.sampleCalls.get(bs);
				fc.segments = intersect(fc.segments, sc.calls);
				fc.regions =
						new RegionMap<Integer>(intersect(fc.regions.allRegions(), sc.allelic));
				fc.mutations = intersect(fc.mutations, sc.mutations);
			}
		}

		/**
		 * True when item continues run directly: same chromosome, starting where run ends, with an
		 * equal value.
		 */
		private boolean sameKey(Region<Integer> run, Region<Integer> item) {
			return run.getChromosome() == item.getChromosome()
					&& run.getEnd() == item.getStart()
					&& run.getValue().equals(item.getValue());
		}

		/**
		 * Keeps the parts of calls where relativeCalls has no region or a different value, and
		 * drops the parts where both carry the same value. Adjacent kept pieces are then joined.
		 */
		private RegionList<Integer> intersect(RegionList<Integer> calls, RegionList<Integer> relativeCalls) {
			 RegionCollection<Integer> x = SegmentStats.newList();
			 RegionMergeIterator<Integer, Integer> merged = new RegionMergeIterator<>(
					new RegionMap<Integer>(calls),
					new RegionMap<Integer>(relativeCalls)
			 );
			 Region<Integer> run = null;
			 while(merged.hasNext()) {
				 Region<ValuePair<Integer, Integer>> r = merged.next();
				 ValuePair<Integer, Integer> rm = r.getValue();
				 // Skips pieces that exist only in relativeCalls and pieces whose value equals the
				 // one in relativeCalls.
				 boolean dropped 
				 	= rm.first==null || rm.first.equals(rm.second);
				 if (dropped) continue;
				 // For example, calls 0 to 100 with value 1 against a parent call at 50 to 150
				 // with value 1 keep only 0 to 50. The piece 50 to 100 has equal values and 100 to
				 // 150 exists only in the parent.
				 Region<Integer> item = RegionFactory.createRegion(r.getLocation(), rm.first);
				 if (run==null) {
					 run = item;
				 } else {
					 // Runs are joined only when they touch; a gap or a change of value starts a
					 // new run.
					 if (sameKey(run, item) == false) {
						 x.add(run);
						 run = item;
					 } else {
						 // Pieces at 100 to 200 and 200 to 300, both with value 1, become one
						 // region from 100 to 300.
						 run = RegionFactory.createRegion(run.getChromosome(), run.getStart(), item.getEnd(), run.getValue());
					 }
				 }
			 }
			 // The last run is still open when the loop ends and is added here.
			 if (run!=null) x.add(run);
			 return x.build();
		}


	}

	/**
	 * Base of every filter. accepts returning true means the region under test is removed.
	 */
	public abstract class Filter implements Criterion {
		private int filterType;
		public String name;
		/**
		 * Set only through setEnabled; filtering ignores it, but getWarningsHtml and
		 * hasRegionFilter read it.
		 */
		boolean enabled;
		protected int state;
		
		public Filter(String s, int typeFiltered) {
			name = s;
			filterType = typeFiltered;
			enabled = false;
			state = 0;
		}

		@Override
		public int getFilterType() {
			return filterType;
		}

		/**
		 * Copies only name and type. Subclasses copy their own settings and call this first;
		 * enabled is not copied.
		 */
		public void copyTo(Filter f) {
			f.name = name;
			f.filterType = filterType;
		}

		public Element toXml(Document doc) {
			Element e = doc.createElement("Filter");
			// typeFiltered is written for the file, but readXml does not read it back, as type
			// comes from the instance built by code.
			e.setAttribute(ATTR_TYPE_FILTERED, String.valueOf(filterType));
			e.setAttribute(ATTR_NAME, name);
			return e;
		}

		/**
		 * Plain filters have no settings to read; subclasses read their value or constraints.
		 */
		public void readXml(Element e) {
		}

		@Override
		public void setEnabled(boolean onOff) {
			enabled = onOff;
		}

		/**
		 * Runs before any region is tested and may replace the context's calls, allelic regions
		 * or mutations. By default it runs apply.
		 */
		@Override
		public void prepare(FilterContext filterContext) {
			apply(filterContext);
		}

		/**
		 * The filter's work on the whole context, for filters that narrow the regions as a whole
		 * instead of per region; the base filter changes nothing.
		 */
		public void apply(FilterContext filterContext) {
		}

		/**
	 	 * filters only need to override this if they need an auxillary value to define them.
	 	 * by default they return yes.
	 	 */
		public String describeValue() {
			return "yes";
		}
		
		@Override
		public java.util.List<String> describeWarnings(List<Sample> samples) {
			return Collections.EMPTY_LIST;
		}
	}

	/**
	 * What filterRegions and filterExpression need from a filter: its kind, a whole-context
	 * prepare step and a per-region accepts.
	 */
	private interface Criterion {

		int getFilterType();

		boolean accepts(FilterContext filterContext);

		void setEnabled(boolean applyFilter);

		void prepare(FilterContext filterContext);

		/**
		 * What warning text would this return for the given set of samples that the user selected for the case, if any. 
		 * @param samples
		 */
		java.util.List<String> describeWarnings(java.util.List<Sample> samples);

	}

	/**
	 * State shared by all filters in one pass. prepare may replace segments, regions and
	 * mutations; current and criterion change for each region tested.
	 */
	static class FilterContext {

		private final int kind;

		final Sample sample;

		/**
		 * The call under test in filterRegions; filterExpression leaves it unset.
		 */
		Region<Integer> current;
		Region<ExpressionValue> currentExpression;

		/**
		 * The current region as the filters of their own classes see it; set with current.
		 */
		CallRegion criterion;
		/**
		 * The current expression region in that form; set with currentExpression.
		 */
		CallRegion targetValue;

		/** The copy number calls. */
		RegionList<Integer> segments;
		private RegionList<Integer> mutations;
		/** The allelic calls. */
		RegionMap<Integer> regions;

		/**
		 * Names of the factors that hold a sample's related samples; a filter adds to it before
		 * gathering them.
		 */
		final List<String> parentFactorNames = new ArrayList<String>();

		private final RegionList<Integer> copyNumber;
		private final RegionList<ExpressionValue> expression;
		private Map<Sample,SampleCalls> sampleCalls;

		/**
		 * Opened on first probe count and closed by filterRegions after its loop; stays null when
		 * no probe filter runs.
		 */
		private SampleSource<ArrayValue> probeSampleSource;
		/**
		 * Remembers that the sample has no probe file, so the file is not looked for again.
		 */
		private boolean probesMissing = false;

		public FilterContext(
				int kind,
				Sample sample,
				RegionList<Integer> calls
				, RegionList<Integer> mutations
				, RegionMap<Integer> allelic
				, RegionList<Integer> copyNumber
				, RegionList<ExpressionValue> expression
				
				) {
			this.kind = kind;
			this.sample = sample;
			this.segments = calls;
			this.mutations = mutations;
			this.regions = allelic;
			this.copyNumber = copyNumber;
			this.expression = expression;
			this.sampleCalls = null;
		}

	}

	/**
	 * A related sample's copy number, allelic and mutation calls, loaded once per context by
	 * SampleFilter.
	 */
	private static class SampleCalls {
		private final RegionList<Integer> calls;
		private final RegionList<Integer> allelic;
		private final RegionList<Integer> mutations;

		public SampleCalls(RegionList<Integer> calls, RegionList<Integer> zygosity, RegionList<Integer> mutation) {
			this.calls = calls;
			this.allelic = zygosity;
			this.mutations = mutation;
		}
	}
	
	/**
	 * Attribute names used both when writing and when reading filter elements.
	 */
	public static final String ATTR_NAME = "name";
	public static final String ATTR_TYPE_FILTERED = "typeFiltered";
	public static final String ATTR_VALUE = "value";

	public FilterOptions() {
		initDefaults();
	}

	private void initDefaults() {
		activeFilters = new HashMap<String, Filter>();
	}

	public String getName() {
		return "Filters";
	}

	/**
	 * Reads the state of the current filters from the given xml node.
	 * 
	 * @param filtersNode
	 */
	public void readXml(Node filtersNode) {
		// The previous set is dropped first, so the result holds only filters named in this node.
		activeFilters.clear();

		// Fresh instances are built, so filters read here are separate from any earlier ones and
		// regionFilter is replaced.
		Map<String, Filter> filterNames = buildFilterMap();

		NodeList nodes = filtersNode.getChildNodes();

		for (int i = 0; i < nodes.getLength(); i++) {
			if (!(nodes.item(i) instanceof Element))
				continue;
			Element e = (Element) nodes.item(i);
			String name = e.getAttribute(ATTR_NAME);
			// DOM's getAttribute returns an empty string for a missing attribute, so such an
			// element falls through to the map lookup and is skipped there.
			if (name == null)
				continue;
			Filter filter = filterNames.get(name);
			if (filter == null)
				continue;

			// The filter reads its own settings from its element before it becomes active; names
			// no filter knows are ignored.
			filter.readXml(e);

			// A name repeated in the file keeps only the last element's settings.
			activeFilters.put(name, filter);
		}
	}

	/**
	 * Writes a document with a "filters" root holding one "Filters" element, the layout
	 * readFilterFile expects.
	 */
	public void saveFilters(File destination) {
		Document targetXml = XmlUtils.createDocument("filters");
		targetXml.getDocumentElement().appendChild(toXml(targetXml));
		XmlUtils.writeXml(targetXml, destination);
	}

	public void readFilterFile(File source) {
		XmlReader r = new XmlReader();
		Document d = r.parse(
					source.getPath()
					,null
				);
		// Expects the layout saveFilters writes: a root whose first child element is the "Filters"
		// element. An empty root leaves the current filters as they are.
		NodeList l = d.getFirstChild().getChildNodes();
		int filterNodeIndex = 0;
		while (filterNodeIndex<l.getLength() && !(l.item(filterNodeIndex) instanceof Element)) filterNodeIndex++;
		if (filterNodeIndex<l.getLength()) {
			Node filterNode = l.item(filterNodeIndex);
			readXml(filterNode);
		}
	}

	/**
	 * Reads FilterOptions.xml from the directory ProductInfo.getPlatformStatic gives; without that
	 * file the active set becomes empty.
	 */
	public void loadDefaultFilters() {
		String localApplicationData = ProductInfo.getPlatformStatic() + File.separator;
		String configFilePath = localApplicationData + "FilterOptions.xml";
		
		File configFile = new File(configFilePath);
		// initDefaults replaces activeFilters with a new empty map, so earlier active filters are
		// dropped.
		if (!configFile.exists()) {
			initDefaults();
		} else {
			readFilterFile(configFile);
		}
	}

	public void saveDefaultFilters() {
		String localApplicationData = ProductInfo.getPlatformStatic() + File.separator;
		String configFilePath = localApplicationData + "FilterOptions.xml";
		
		File configFile = new File(configFilePath);
		// The file is created empty first if it does not exist, then overwritten by saveFilters.
		if (!configFile.exists()) {
			try {
				configFile.createNewFile();
			} catch (IOException e) {
				throw new AppException(e);
			}
		}
		saveFilters(configFile);
	}

	/**
	 * Builds an element holding the current state of the filters.
	 */
	public Element toXml(Document targetXml) {
		// One child element per active filter, in the map's iteration order.
		Element e = targetXml.createElement(getName());
		for (String s : activeFilters.keySet()) {
			e.appendChild(activeFilters.get(s).toXml(targetXml));
		}
		return e;
	}

	/**
	 * Stops at the first filter that accepts, so later filters are not asked about that region.
	 */
	private static boolean matchesAny(List<Criterion> applicable, FilterContext filterContext) {
		for (Criterion f : applicable) {
			if (f.accepts(filterContext)) return true;
		}
		return false;
	}

	/**
	 * Each list is filtered separately from the source's original lists, so a prepare in one pass
	 * does not affect another. The copy number list passes through unchanged.
	 */
	public FilterResult applyFilter(FilterResult source) {
		RegionList<Integer> calls = source.filterRegions(KIND_FIRST, activeFilters);
		RegionList<Integer> allelic = source.filterRegions(KIND_SECOND, activeFilters);
		RegionList<Integer> mutations = source.filterRegions(KIND_THIRD, activeFilters);
		// A result without expression values keeps null instead of an empty list.
		RegionList<ExpressionValue> expression = source.expression != null
				? source.filterExpression(activeFilters) : null;
		return new FilterResult(source.sample
			,calls
			,allelic
			,mutations
			,expression
			,source.copyNumber
			);
	}

	public Map<String,Filter> getActiveFilters() {
		return activeFilters;
	}

	/**
	 * Keyed by option name; a later filter with the same name replaces an earlier one.
	 */
	private static void putAll(Map<String,Filter> dest, Filter[] elements) {
		for(Filter f : elements) {
			dest.put(f.name, f);
		}
	}

	/**
	 * Called by readXml and copyFrom to get one new instance per option name. Through
	 * optionalFilters it also replaces regionFilter.
	 */
	private Map<String,Filter> buildFilterMap() {
		/*
		 * Build of map of all filters that can be activate.  They refer to filter options
		 * which may or may not be currently set.
		 */
		HashMap<String, Filter> filters = new HashMap<String, Filter>();

		putAll(filters, copyNumberTypeFilters());
		putAll(filters, copyNumberLengthFilters());
		putAll(filters, allelicUncoveredFilters());
		putAll(filters, allelicTypeFilters());
		putAll(filters, allelicLengthFilters());
		putAll(filters, lohCopyNumberFilters());
		putAll(filters, lohUncoveredFilters());
		putAll(filters, sequenceVariantFilters());
		putAll(filters, copyStateFilters());
		// All three flags are true so every optional filter can be found by name.
		putAll(filters, optionalFilters(true,true,true));
		putAll(filters, expressionFilters());
		
		return filters;

	}

	/**
	 * Rebuilds this set as new instances with the other set's names and settings; names this build
	 * does not know are skipped. enabled is not carried over.
	 */
	public void copyFrom(FilterOptions other) {
		this.activeFilters.clear();
		Map<String,Filter> fs = buildFilterMap();
		
		for(String s : other.activeFilters.keySet()) {
			Filter a = fs.get(s);
			Filter b = other.activeFilters.get(s);
			
			if (a!=null && b!=null) {
				// Copying from b into a keeps the two sets from sharing filter objects.
				b.copyTo(a);
				activeFilters.put(a.name, a);
			}
		}
	}

	public FilterOptions copyFilters() {
		FilterOptions copy = new FilterOptions();
		copy.copyFrom(this);
		return copy;
	}
	
	/**
	 * True as soon as any option name is active, whatever its settings.
	 */
	public boolean hasAnyFilter() {
		return activeFilters.isEmpty() == false;
	}

	/**
	 * Compares active names with the given names by exact text through TextUtil.indexOfString.
	 */
	public boolean hasAnyOf(String[] options) {
		for(String s : activeFilters.keySet()) {
			if (TextUtil.indexOfString(options,s) >= 0)
				return true;
		}
		return false;
	}

	/**
	 * Copy number filters are detected only through the gain and loss name lists.
	 */
	public boolean hasGainFilter() {
		return hasAnyOf(GAIN_NAMES);
	}
	public boolean hasLossFilter() {
		return hasAnyOf(LOSS_NAMES);
	}
	public boolean hasCopyNumberFilter() {
		return hasGainFilter() || hasLossFilter();
	}
	public boolean hasAllelicFilter() {
		return hasAnyOf(ALLELIC_NAMES);
	}
	public boolean hasProbeCountFilter() {
		return hasAnyOf(PROBE_COUNT_NAMES);
	}
	public boolean hasSequenceFilter() {
		// Matches against SEQ_VARIANT_NAMES, not the longer copy state names built from it.
		return hasAnyOf(SEQ_VARIANT_NAMES);
	}

	/**
	 * Gathers the warnings of enabled active filters for the selected samples and joins them as
	 * HTML, or returns null when there are none. For example, warnings "A" and "B" give
	 * "<html>A<br>B</html>".
	 */
	public String getWarningsHtml(List<Sample> samples) {
		List<String> warnings = new ArrayList<String>();
		for(String s : activeFilters.keySet()) {
			Filter filter = activeFilters.get(s);
			// Active filters that are not enabled add no warnings.
			if (filter.enabled) {
				List<String> filterWarnings = filter.describeWarnings(samples);
				if (filterWarnings != null) {
					warnings.addAll(filterWarnings);
				}
			}
		}
		// null rather than empty HTML, so callers can tell that there is nothing to show.
		if (warnings.isEmpty()) {
			return null;
		}
		String html = "<html>";
		for (int i = 0; i < warnings.size(); i++) {
			if (i > 0) {
				html = html + "<br>";
			}
			html = html + warnings.get(i);
		}
		return html + "</html>";
	}

	/**
	 * False before the first optionalFilters call, since regionFilter is still null then.
	 */
	public boolean hasRegionFilter() {
		return (regionFilter != null) ? regionFilter.enabled : false;
	}

	/**
	 * One "name = value" line per active filter, in map order; filters without a setting show
	 * "yes".
	 */
	public String describeFilters() {
		StringBuilder x = new StringBuilder();
		String endLine = System.getProperty("line.separator");
		for(String s : activeFilters.keySet()) {
			x.append(s);
			x.append(" = ");
			x.append(activeFilters.get(s).describeValue());
			x.append(endLine);
		}
		return x.toString();
	}

}
