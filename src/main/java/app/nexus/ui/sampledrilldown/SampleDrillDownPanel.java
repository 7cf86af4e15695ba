/*
 * Vertical split pane with a genome view above event tables, wired so each feeds the other. Range
 * changes in the tables refresh the view's series. Data changes clear the pending selection.
 * Selections made in the view are stored as pending and reported together with the view's visible
 * region. getMergedData consumes the pending selection once, folding it into one side of the pair.
 * The single-selection model is shared with the view and starts at index 0. onRangesChanged and
 * onSummaryChanged are empty hooks for subclasses.
 */
package app.nexus.ui.sampledrilldown;

import genome.valregs.RegionMap;
import genome.valregs.Region;
import genome.valregs.GenomicRange;
import genome.model.SegmentStats;
import genome.model.RegionSet;
import nexus.data.SampleData;
import bd.nexus.ui.options.DisplayOptions;
import bd.nexus.ui.options.ResultsViewOptions;
import app.nexus.ui.MarkSet;
import app.nexus.ui.MarkTool;
import app.util.Pair;
import app.framework.license.LicenseManager2;

import java.awt.Frame;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;

import javax.swing.Action;
import javax.swing.BoxLayout;
import javax.swing.DefaultSingleSelectionModel;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.SingleSelectionModel;

public class SampleDrillDownPanel extends JPanel {
	private GenomeViewPanel view;
	private SampleEventTablesPanel selectionList;

	private Frame parentFrame;
	private SampleData options;

	private SampleDrillDownTabs callbacks;
	private JSplitPane splitPane;

	private SingleSelectionModel selectionModel;
	private MarkTool detailSelector;
	/**
	 * Makes componentShown call adjustDivider only on the first showing that has results or
	 * scores; later showings skip it.
	 */
	private boolean shownOnce;
	/**
	 * Set by applySelection and cleared by getMergedData once merged; null means nothing is
	 * pending.
	 */
	private Region<Integer> pendingSelection;
	/**
	 * True sends the pending selection into the first set of the pair, false into the second.
	 */
	private boolean pendingAppend;
	private DisplayOptions sampleFilter;

	public SampleDrillDownPanel(Frame parentFrame, SampleDrillDownTabs callbacks, SampleData options, Action deleteLocusAction, MarkSet hideSamplesAction, DisplayOptions sampleFilter) {
		this.parentFrame = parentFrame;
		this.options = options;
		this.callbacks = callbacks;
		detailSelector = new MarkTool(hideSamplesAction);
		this.sampleFilter = sampleFilter;
		buildLayout(deleteLocusAction);
	
		addComponentListener(new ComponentListener() {
			@Override
			public void componentResized(ComponentEvent e) {			
			}
			
			@Override
			public void componentMoved(ComponentEvent e) {
			}
			
			@Override
			public void componentShown(ComponentEvent e) {
				if ((options.hasResults() || options.hasScores()) && !shownOnce) {
					view.adjustDivider();
					shownOnce = true;
				}
			}
			
			@Override
			public void componentHidden(ComponentEvent e) {
			}
		});
	}

	public void refresh() {
		view.rebuild(true);
	}

	private void buildLayout(Action deleteLocusAction) {
		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		splitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT, true);
		
		selectionList = new SampleEventTablesPanel(parentFrame, options) {
			@Override
			public void onRangesChanged(RegionMap<Integer> gains, RegionMap<Integer> losses,	RegionMap<Integer> uploadedMutations) {
				// The view's series are refreshed before the panel's own hook runs.
				view.refreshSeries(gains, losses, uploadedMutations);
				SampleDrillDownPanel.this.onRangesChanged(gains, losses, uploadedMutations);
			}
			
			@Override
			public void onDataChanged() {
				// A data change discards any pending selection by applying null, then reports the
				// current visible region again.
				SampleDrillDownPanel.this.applySelection(null, false);
			}
		};

		selectionList.setSortOrder(1, 1);

		selectionModel = new DefaultSingleSelectionModel();
		// Index 0 is set before the view is built, since the view receives this model in its
		// constructor.
		selectionModel.setSelectedIndex(0);
		
		view = new GenomeViewPanel(parentFrame, splitPane, callbacks, options, selectionModel, LicenseManager2.isDbEnabled(), selectionList, deleteLocusAction, detailSelector, sampleFilter) {
			@Override
			public void onSelectionChanged(Region<Integer> selection, boolean append) {
				SampleDrillDownPanel.this.applySelection(selection, append);
			}
		};
		
		// Set after construction because the table panel must exist before the view, which takes
		// it as an argument.
		selectionList.setChromosomeView(view);

		splitPane.setLeftComponent(view);
		splitPane.setRightComponent(selectionList);
		splitPane.setResizeWeight(.5);		
		splitPane.setOneTouchExpandable(true);
		splitPane.setDividerSize(6);
		add(splitPane);
	}

	public ResultsViewOptions getTrackOptions() {
		return view.getTrackOptions();
	}
	
	public void setFilterText(ResultsViewOptions trackOptions) {
		view.setTrackOptions(trackOptions);
	}

	public void onRangesChanged(RegionMap<Integer> gains,
			RegionMap<Integer> losses, RegionMap<Integer> uploadedMutations) {
		// Do nothing to allow overriding
	}

	public void applySelection(Region<Integer> selection, boolean append) {
		pendingSelection = selection;
		pendingAppend = append;
		// The summary reports the view's visible region, not the bounds of the selection itself.
		GenomicRange r = getRegion();
		onSummaryChanged(r.getChromosomeName(), r.getStart(), r.getEnd());
	}

	public void onSummaryChanged(String chromosomeName, double normalStart,
			double normalEnd) {
		// Do nothing to allow overriding
	}

	public void selectIndexWithRange(int index, double start, double end) {
		selectionModel.setSelectedIndex(index);
		view.setVisibleRange(start, end);
	}

	public void selectIndex(int index) {
		selectionModel.setSelectedIndex(index);
	}
	
	public void showRegion(GenomicRange region) {
		view.zoomToRegion(region);
	}
	
	public int getSelectedIndex() {
		return selectionModel.getSelectedIndex();
	}

	public void reload() {
		// Takes the same path as a data-change notification, so it also clears any pending
		// selection.
		selectionList.onDataChanged();
	}
	
	public GenomicRange getRegion() {
		return view.getVisibleRegion();
	}

	public Pair<RegionSet<Integer>, RegionSet<Integer>> getMergedData() {
		Pair<RegionSet<Integer>, RegionSet<Integer>> data = selectionList.getCopyNumberGains();
		// Without a pending selection the table's pair is returned as is. Otherwise the selection
		// is appended to one set and the other set passes through unchanged.
		if (pendingSelection != null) {
			if (pendingAppend) {
				data = Pair.SamePair.ofSame(new RegionSet<Integer>(SegmentStats.fromIterableAppend(data
						.first.build(), pendingSelection)), data.second);
			} else {
				data = Pair.SamePair.ofSame(data.first, new RegionSet<Integer>(SegmentStats
						.fromIterableAppend(data.second.build(), pendingSelection)));
			}
			// Clearing here makes the merge happen once; a second call returns the table's pair
			// without the selection.
			pendingSelection = null;
		}

		return data;
	}

	public Pair<RegionSet<Integer>, RegionSet<Integer>> getDataSource() {
		return selectionList.getGeneSets();
	}

	public void setData(Pair<RegionSet<Integer>, RegionSet<Integer>> data) {
		selectionList.setGeneSet(data.first, data.second);
	}

	public void updateData(Pair<RegionSet<Integer>, RegionSet<Integer>> data) {
		selectionList.setMutationSet(data.first, data.second);
	}

	public RegionSet<Integer> getRanges() {
		return selectionList.getMutationSelection();
	}

	public void setRanges(RegionSet<Integer> ranges) {
		selectionList.updateRegionSets(ranges);
	}
}
