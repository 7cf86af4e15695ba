package app.nexus.ui;

import genome.valregs.GenomicRange;
import genome.valregs.Region;
import genome.valregs.RegionMap;
import genome.model.RegionList;
import app.nexus.collections.MutationType;
import nexus.data.CnvStates;
import nexus.data.Sample;
import app.ui.ProgressHandler;
import app.util.AppException;
import app.util.ArrayUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.table.AbstractTableModel;

/**
 * Model of aggregate region-probe data: probe values of all samples at all 
 * aggregate regions.
 */
public class RegionProbeTableModel extends AbstractTableModel {
	/**
	 * Index of region column
	 */
	public final static int regionColumn = 0;
	/**
	 * Column names of this table
	 */
	private final static String[] columnNames = {
		"Region",
		"Event",
		"Sample",
		"Participation",
		"Probes Median"
	};
	/**
	 * Controller
	 */
	private ResultsViewController controller;
	/**
	 * Flags whether rows have been loaded.
	 */
	private boolean loaded;
	/**
	 * Rows 
	 */
	private List<Row> rows = new ArrayList<Row>();
	/**
	 * True if probes have been loaded successfully.
	 */
	private boolean probesLoaded;

	/**
	 * Creates a new model
	 * 
	 * @param controller controller
	 */
	public RegionProbeTableModel(ResultsViewController controller) {
		this.controller = controller;
		this.loaded = false;
	}

	/**
	 * Returns row count
	 */
	@Override
	public int getRowCount() {
		return rows.size();
	}
	
	/**
	 * Loads rows for all samples on all chromosomes.
	 * 
	 * @param progress progress handler
	 * @return false if progress was cancelled, true otherwise.
	 */
	public boolean loadRows(ProgressHandler progress) {
		// Once loaded, later calls return true without reloading. After a cancel, loaded stays
		// false and the partial rows are cleared on the next call.
		if (!loaded) {
			progress.setProgress(0.0);
			rows.clear();
			
			final RegionMap cnRegions = controller.getDisplayModel().getCopyNumberRegions();
			final RegionMap lossRegions =
					controller.getDisplayModel().getLossRegions();
			final RegionMap imbalRegions =
					controller.getDisplayModel().getImbalanceRegions();
			final RegionMap lohRegions =
					controller.getDisplayModel().getLohRegions();
			final RegionMap ssmRegions = controller.getDisplayModel().getMutationRegions();
			
			int current = 0;
			final int all = 
					cnRegions.countAll() + 
					lossRegions.countAll() +
					imbalRegions.countAll() +
					lohRegions.countAll() +
					ssmRegions.countAll();
			
			for (int chr = 0; chr < controller.getDisplayModel().getGenome().getNames().length;
					chr++) {
				final RegionList<Double> cn = cnRegions.regionsOf(chr);
				final RegionList<Double> loss = lossRegions.regionsOf(chr);
				final RegionList<Double> imbal = imbalRegions.regionsOf(chr);
				final RegionList<Double> loh = lohRegions.regionsOf(chr);
				final RegionList<Double> ssm = ssmRegions.regionsOf(chr);
				
				final int chrSize = 
						cn.size() + 
						loss.size() + 
						imbal.size() +
						loh.size() + 
						ssm.size();
				
				progress.setMessage("" + chrSize + " aggregate regions on " +
						controller.getDisplayModel().getGenome().getNames()[chr]);
				
				for (Sample sample : controller.getEntries()) {
					addRows(cn, regionsWithValues(
							controller.getCopyNumberValue(sample, chr), 
							new int[]{2, 1}), sample, CnvStates.getGainLabel());
					addRows(loss, regionsWithValues(
							controller.getCopyNumberValue(sample, chr), 
							new int[]{-1, -2}), sample, CnvStates.getLossLabel());
					addRows(imbal, regionsWithValues(
							controller.getAllelicRatioValue(sample, chr),
							new int[]{3}), sample, "Allelic Imbalance");
					addRows(loh, regionsWithValues(
							controller.getAllelicRatioValue(sample, chr),
							new int[]{0, 1}), sample, "LOH");
					// All mutation kinds are merged and listed under one event label.
					addRows(ssm, normalizeRegions(regionsWithValues(
							controller.getMutationValue(sample, chr), 
							new int[]{
								MutationType.PointMutation.getId(),
								MutationType.Insertion.getId(),
								MutationType.Deletion.getId(),
								MutationType.Inversion.getId(),
								MutationType.SequenceVariant.getId()})),
							sample, MutationType.SequenceVariant.getLabel());
				}

				// Cancellation is checked only after a whole chromosome has been added for all
				// samples.
				if (progress.isCancelled()) {
					return false;
				}

				current += chrSize;
				progress.setProgress((double)current / (double)all);
			}
			
			// Orders rows by region, then event, then participation, then sample.
			Collections.sort(rows);
			
			this.loaded = true;
			
		}
		return true;
		
	}
	
	/**
	 * Widens zero-length ranges by one, maps ranges to the genes containing them if 
	 * seq. variants are shown over entire genes and drops ranges that could not be mapped.
	 */
	private List<GenomicRange> normalizeRegions(List<GenomicRange> list) {
		List<GenomicRange> result = new ArrayList<GenomicRange>();
		for (GenomicRange r : list) {
			// A zero-length range could never overlap anything, so it is widened by 1.0. For
			// example, [1000, 1000] becomes [1000, 1001].
			if (r.getStart() == r.getEnd()) {
				r = new GenomicRange(r.getChromosome(), r.getStart(), r.getEnd() 
						+ 1.0);
			}
			if (controller.getDisplayModel().isEntireGene()) {
				r = controller.getSource().findContainingRegion(r);
			}
			// mapToGenome may return null, and such ranges are dropped rather than added.
			if (r != null) {
				result.add(r);
			}
		}
		return result;
	}
	
	/**
	 * Loads probe medians for all rows.
	 * 
	 * @param progress progress handler
	 * @return false if progress was cancelled, true otherwise.
	 */
	public boolean loadProbeMedians(ProgressHandler progress) {
		
		// Progress is reported and cancellation checked every step rows. For example, 250 rows
		// give a step of 3. The +1 keeps step at least 1 when there are fewer than 100 rows,
		// avoiding modulo by zero.
		final int step = (rows.size() / 100) + 1;
		
		for (int i = 0; i < rows.size(); i++) {
			final Row row = rows.get(i);
			if (!("Allelic Imbalance".equals(row.event)) &&
					!("Allelic Loss".equals(row.event))) {
				try {
					row.medianProbe = medianProbes(row.sample, row.region);
				} catch (IOException e) {
					// The unchecked exception ends the loop. Rows already done keep their medians,
					// but probesLoaded stays false.
					throw new AppException(e);
				} 
			}
			/* Report progress */
			if (i % step == 0) {
				if (progress.isCancelled()) {
					return false;
				}
				progress.setProgress((double) i / (double) rows.size());
			}
		}
		
		probesLoaded = true;
		
		return true;
	}

	/**
	 * Returns median of all probe values within {@code probeRegion}.
	 * 
	 * @param sample sample
	 * @param probeRegion probe region
	 * 
	 * @return median of all probe values within {@code probeRegion}.
	 */
	private Double medianProbes(Sample sample, GenomicRange probeRegion) 
			throws IOException{
		
		RegionList<Double> probes = sample.readIndexedDoubleValues(
				"probes", probeRegion);
		
		if (probes == null || probes.isEmpty()) {
			// A null median means the sample has no probes in the region.
			return null;
		} else {
			double[] pVal = new double[probes.size()];
			int k = 0;
			for (Region pReg : probes) {
				// Assumes every value in the "probes" index is a Double.
				pVal[k++] = (Double) pReg.getValue();
			}
			return ArrayUtils.median(pVal);
		}
	}

	/**
	 * Adds rows for {@code collection} to this table model.
	 * @param collection region collection
	 * @param anomalies merged anomaly regions of the sample
	 * @param sample sample
	 * @param event event name
	 */
	private void addRows(RegionList<Double> collection, 
			List<GenomicRange> anomalies, Sample sample, String event) {
		
		int i = 0;
		
		for (int k = 0; k < collection.size(); k++) {
			GenomicRange range = collection.get(k).getRange();
			
			// The cursor i only moves forward, so both the collection and the anomalies must be
			// sorted by start. Anomalies ending before the range are skipped. One ending exactly
			// at the range start is skipped only if it has nonzero length, so a zero-length
			// anomaly there can still match.
			while (i < anomalies.size() && 
					(anomalies.get(i).getEnd() < range.getStart() ||
					(anomalies.get(i).getEnd() == range.getStart() &&
					anomalies.get(i).getLength() > 0))) {
				i++;
			}
			
			final String participation;			
			// Only the first anomaly not skipped is tested. Later anomalies that also overlap this
			// range do not change the result.
			if (i < anomalies.size()) {
				GenomicRange anomaly = anomalies.get(i);
				if (matchesWithinTolerance(anomaly, range)) {
					participation = "Complete";
				} else if (anomaly.overlaps(range)) {
					participation = "Partial";
				} else {
					participation = "Absent";
				}
			} else {
				participation = "Absent";
			}
			
			rows.add(new Row(range, event, sample, participation, null));
		}
	}

	/**
	 * Returns the merged ranges of all regions whose value is one of 
	 * {@code states}.
	 */
	private List<GenomicRange> regionsWithValues(
			RegionList<Integer> collection, int[] states) {
		List<GenomicRange> ranges = new ArrayList<GenomicRange>(collection.size());
		for (Region region : collection) {
			if (ArrayUtils.containsInt(states, ((Integer) region.getValue()).intValue())) {
				ranges.add(region.getRange());
			}
		}
		return mergeOverlaps(ranges);
	}
	
	/**
	 * Merges consecutive ranges on the same chromosome that touch or overlap.
	 */
	private List<GenomicRange> mergeOverlaps(List<GenomicRange> ranges) {
		List<GenomicRange> result = new ArrayList<GenomicRange>();
		int i = 0;
		while (i < ranges.size()) {
			
			final int chromosome = ranges.get(i).getChromosome();
			double start = ranges.get(i).getStart();
			double end = ranges.get(i).getEnd();
			i++;
			
			// Regions come ordered by midpoint, so a range nested in a longer one may come before
			// or after it. Since the test is start <= end, ranges that merely touch are merged
			// too, e.g. [10, 20] and [20, 30] become [10, 30].
			while (i < ranges.size() && chromosome == ranges.get(i).getChromosome()
					&& ranges.get(i).getStart() <= end) {

				start = Math.min(start, ranges.get(i).getStart());
				end = Math.max(end, ranges.get(i).getEnd());
				i++;
			}
			
			result.add(new GenomicRange(chromosome, start, end));
		}
		return result;
	}

	/**
	 * Returns true if {@code a} matches {@code b} at a tolerance of 10^-5.
	 * 
	 * @param a range
	 * @param b other range
	 * @return true if {@code a} matches {@code b}
	 */
	private static boolean matchesWithinTolerance(GenomicRange a, 
			GenomicRange b) {
		
		final double tolerance = 0.00001;
		
		// Containment check with slack at both ends. For example, anomaly [100, 200] and range
		// [100.000005, 200] count as Complete.
		return a.getStart() - tolerance <= 
			b.getStart() &&
			b.getEnd() <= a.getEnd() + tolerance;
	}

	@Override
	public int getColumnCount() {
		// The median column is last, so dropping one from the count hides it until
		// loadProbeMedians has finished.
		return probesLoaded ? columnNames.length : columnNames.length - 1;
	}
	
	@Override
	public String getColumnName(int column) {
		return columnNames[column];
	}
	
	@Override
	public Class<?> getColumnClass(int column) {
		// Column indices must follow the order of columnNames.
		if (column == 0) {
			return GenomicRange.class;
		} else if (column == 4) {
			return Double.class;
		} else {
			return String.class;
		}
	}
	
	@Override
	public Object getValueAt(int row, int column) {
		final Row r = rows.get(row);
		switch (column) {
		case 0: return r.region;
		case 1: return r.event;
		case 2: return r.sample.getLabel();
		case 3: return r.participation;
		case 4: return r.medianProbe;
		default: throw new IllegalArgumentException();
		}
	}
	
	/**
	 * Region probe data.
	 */
	private class Row implements Comparable<Row> {
		
		/**
		 * Genomic range
		 */
		final GenomicRange region;
		/**
		 * Event name
		 */
		final String event;
		/**
		 * Sample
		 */
		final Sample sample;
		/**
		 * Participation
		 */
		final String participation;
		/**
		 * Median probe value
		 */
		Double medianProbe;
		
		/**
		 * Creates a new row
		 * 
		 * @param region genomic range
		 * @param event event name
		 * @param sample sample
		 * @param participation participation
		 * @param medianProbe median probe value
		 */
		public Row(GenomicRange region, String event, Sample sample,
				String participation, Double medianProbe) {
			this.region = region;
			this.event = event;
			this.sample = sample;
			this.participation = participation;
			this.medianProbe = medianProbe;
		}
		
		@Override
		public int compareTo(Row that) {
			
			int cRegion = region.compareTo(that.region);
			if (cRegion != 0) {
				return cRegion;
			}
			
			int cEvent = event.compareTo(that.event);
			if (cEvent != 0) {
				return cEvent;
			}
			
			int cParticipation = participation.compareTo(that.participation);
			if (cParticipation != 0) {
				return cParticipation;
			}
			
			return sample.compareTo(that.sample);
		}
	}
}
