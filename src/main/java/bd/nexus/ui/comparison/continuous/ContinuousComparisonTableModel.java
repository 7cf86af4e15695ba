/*
 * Exposes a comparison's result regions as table rows, joining four region sets in order: classic,
 * peaks, allelic imbalance and LOH. reload caches the four section sizes and counts, for each row,
 * how many label start regions overlap it. It then re-summarizes every non-empty external data
 * source over all the regions and asks the gene-mapping controller to refresh. A listener on the
 * comparison repeats this and fires a data change whenever the comparison changes. Subclasses
 * supply each row's value, and the class also serves rows to a gene-mapping controller and keeps
 * the column state it was bound to.
 */
package bd.nexus.ui.comparison.continuous;

import genome.valregs.GenomicRange;
import genome.valregs.RegionMap;
import genome.valregs.Region;
import genome.model.RegionCollection;
import genome.model.SegmentStats;
import nexus.data.CnvStates;
import nexus.data.Project;
import nexus.data.Sample;
import nexus.externaldata.ExternalDataSource;
import app.nexus.ui.GeneMappingTableModel;
import nexus.ui.options.OptionsManager;
import bd.ui.UiInvoker;
import app.ui.table.ColumnSpec;
import app.util.Pair;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.table.AbstractTableModel;

public abstract class ContinuousComparisonTableModel<T extends ContinuousResult> extends AbstractTableModel
		implements ColumnSpec.StateModel, GeneMappingTableModel.RowSource
{
	public static final String FIRST_LABEL = CnvStates.getLabel(1);
	public static final String SECOND_LABEL = CnvStates.getLabel(-1);
	public static final String LOH_LABEL = "LOH";
	public static final String IMBALANCE_LABEL = "Allelic Imbalance";
	public static final int FIRST_SECTION = 0;
	public static final int SECOND_SECTION = 1;
	private ContinuousComparison<T> comparison;
	/**
	 * Sizes of the four row sections, cached by reload. Every row lookup and getRowCount depend on
	 * them matching the comparison's current regions.
	 */
	private int firstCount;
	private int secondCount;
	private int thirdCount;
	private int fourthCount;
	/**
	 * For each row, the number of the label's start regions that overlap that row's location.
	 */
	protected int[] regionSections;
	/**
	 * External-source summaries keyed by source tab title, then by region, then by a string key,
	 * each holding a pair of doubles.
	 */
	protected Map<String, Map<Region<T>,Map<String, Pair.SamePair<Double>>>> sampleSets = new HashMap<String, Map<Region<T>,Map<String, Pair.SamePair<Double>>>>();
	protected ArrayList<ExternalDataSource> datasets = new ArrayList<ExternalDataSource>();
	/**
	 * Reset to empty on each reload and replaced by the bound panel's visible columns in release.
	 */
	protected int[] selectedRows;
	private ColumnSpec tablePanel;
	protected GeneMappingTableModel controller;

	public ContinuousComparisonTableModel(ContinuousComparison<T> comparison) {
		this.comparison = comparison;
		// Here controller is still null, so the refreshGenes step inside reload returns at once.
		reload();
		this.comparison.addListener(new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent e) {
				reload();
				fireTableDataChanged();
			}
		});
	}

	private void reload() {
		this.selectedRows = new int[0];
		// The counts must be set before computeRowValues, which sizes its array from getRowCount
		// and walks the rows through getRegion.
		firstCount = comparison.classicData.regions.allRegions().size();
		secondCount = comparison.peaksData.regions.allRegions().size();
		thirdCount = comparison.allelicImbalanceData.regions.allRegions().size();
		fourthCount = comparison.lohData.regions.allRegions().size();
		regionSections = computeRowValues(comparison.getLabel().getStartRegions());
		rebuildDatasets();
		refreshGenes();
	}

	protected void refreshGenes() {
		if (controller == null) return;
		// Stops when clearCache returns false. Otherwise refresh is queued on the UI thread, while
		// release and the structure change run immediately.
		if (!controller.clearCache()){
			return;
		}
		UiInvoker.invokeLater( new Runnable() {
			@Override
			public void run() {
				refresh();
			}
		});
		release();
		fireTableStructureChanged();
	}

	private int[] computeRowValues(RegionMap<String> regionMap) {
		int[] values = new int[getRowCount()];
		for (int i = 0; i < getRowCount(); i++) {
			values[i] = regionMap.countOverlapping(getRegion(i).getLocation());
		}
		return values;
	}

	// Rows are laid out as four consecutive sections, one per region set.
	public Region<T> getRegion(int row) {
		// Example: with 3 classic, 2 peaks, 1 imbalance and 4 LOH regions, rows 0 to 2 are
		// classic, 3 and 4 are peaks, 5 is imbalance and 6 to 9 are LOH, so row 4 maps to peaks
		// index 1. Any row at or beyond the total falls into the last branch.
		if (row < firstCount) {
			return comparison.classicData.regions.allRegions().get(row);
		} else if (row >= firstCount && row < firstCount + secondCount) {
			return comparison.peaksData.regions.allRegions().get(row - firstCount);
		} else if (row >= firstCount + secondCount && row < firstCount + secondCount + thirdCount) {
			return comparison.allelicImbalanceData.regions.allRegions().get(row - (firstCount + secondCount));
		} else {
			return comparison.lohData.regions.allRegions().get(row - (firstCount + secondCount + thirdCount));
		}
	}

	public boolean isFirstSectionRow(int row) {
		return row < firstCount;
	}

	public abstract double getValue(int row);

	@Override
	public int getRowCount() {
		return firstCount + secondCount + thirdCount + fourthCount;
	}

	public String getSectionLabel(int row) {
		if (row < firstCount) {
			return CnvStates.getLabel(1);
		} else if (row >= firstCount && row < firstCount + secondCount) {
			return CnvStates.getLabel(-1);
		} else if (row >= firstCount + secondCount && row < firstCount + secondCount + thirdCount) {
			return LOH_LABEL;
		} else {
			return IMBALANCE_LABEL;
		}
	}

	public Pair<Set<Sample>, Set<Sample>> getSampleSets(int row) {
		// The first set is the comparison's samples for this region and section label. The second
		// is every other sample of the comparison, held in a new set so the removal leaves the
		// comparison's own set untouched.
		Set<Sample> inverted = comparison.getSamplesFor(getRegion(row).getLocation(), getSectionLabel(row));
		HashSet<Sample> remainder = new HashSet<Sample>(comparison.getSamples());
		remainder.removeAll(inverted);
		return Pair.of(inverted, remainder);
	}

	private void rebuildDatasets() {
		datasets.clear();
		sampleSets.clear();
		// Regions are added in the same section order as the rows, so the summarized range covers
		// every row.
		RegionCollection<T> range = SegmentStats.newListWithCapacity(getRowCount());
		range.addAll(comparison.classicData.regions.allRegions());
		range.addAll(comparison.peaksData.regions.allRegions());
		range.addAll(comparison.allelicImbalanceData.regions.allRegions());
		range.addAll(comparison.lohData.regions.allRegions());
		for (ExternalDataSource source : Project.getCurrent().getExternalSources()) {
			// Sources whose list model is empty are skipped and get no entry in sampleSets.
			if (source.getListModel().getSize() > 0) {
				datasets.add(source);
				sampleSets.put(source.getTabTitle(), source.summarize(range.build()));
			}
		}
	}

	/**
	 * Returns the smallest first value, or the smallest second value when inverted is set. An
	 * empty collection gives positive infinity.
	 */
	protected static Double minValue(Collection<Pair.SamePair<Double>> values, boolean inverted) {
		Double min = Double.POSITIVE_INFINITY;
		for (Pair.SamePair<Double> value : values) {
			double p = inverted ? value.second : value.first;
			if (p < min) {
				min = p;
			}
		}
		return min;
	}

	protected boolean isOptionSet() {
		return OptionsManager.getInstance().getCurrentProfile().isMultipleTesting();
	}

	@Override
	public void bind(ColumnSpec tablePanel) {
		this.tablePanel = tablePanel;
		// controller must be set before binding, since its tracks are registered on the same
		// panel.
		tablePanel.addGroup(Collections.singletonList("B/P Genes"), null, (byte) 1);
		controller.registerTracks(tablePanel);
	}

	@Override
	public ColumnSpec getState() {
		return tablePanel;
	}

	@Override
	public void refresh() {
		controller.load(tablePanel);
	}

	@Override
	public void release() {
		// Records the bound panel's visible columns before announcing the structure change.
		selectedRows = tablePanel.getVisibleColumns();
		fireTableStructureChanged();
	}

	@Override
	public int count() {
		return getRowCount();
	}

	@Override
	public GenomicRange getRow(int index) {
		return getRegion(index).getLocation();
	}
}
