/*
 * Shows a table as a heat map in the central cell of a four-by-four GridPanel. Label axes sit in
 * the last grid row and column, optional HeatMapGrid strips sit in the second, and dendrograms
 * fill the first row and column once clusterings are supplied. The clusterings' leaf orders become
 * the IndexMappedMatrix row and column maps, and the axes translate display positions back to
 * source indices for their labels. A change listener on the matrix keeps axis ranges, zoom/pan
 * bounds and the strips in step with its row and column counts. Zoom and pan are exposed as single
 * actions that switch the tools of the central cell and both axis cells together.
 */
package bd.norvitia.ui.results;

import bd.bratetix.clustering.ClusterModel;
import bd.bratetix.ui.continuous.DendrogramPlot;
import bd.bratetix.ui.continuous.HeatMapGrid;
import app.ui.BoundedDoubleModel;
import app.ui.IndexMappedMatrix;
import app.ui.TableData;
import chart.ui.continuous.ChartElement;
import chart.ui.continuous.BoundedRange;
import chart.ui.continuous.TableLayer;
import chart.ui.continuous.DiagramPanel;
import chart.ui.continuous.GridPanel;
import chart.ui.continuous.LabelledAxis;
import chart.ui.continuous.TextLabel;
import chart.ui.continuous.TickAxis;
import app.ui.continuous.event.ContinuousEvent;
import app.ui.continuous.event.ContinuousEventListener;
import app.ui.continuous.tool.PanTool;
import app.ui.continuous.tool.ToolController;
import app.ui.continuous.tool.ZoomTool;
import app.util.Pair;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class ClusterChartPanel<R, C> extends JPanel {

	/**
	 * Wraps the data with row and column index maps; the axes, strips and table layer all read the
	 * data through it.
	 */
	private IndexMappedMatrix<R, C> model;
	/**
	 * Labels the matrix columns; shown in the fourth grid row, third column.
	 */
	private TickAxis rowAxis;
	/**
	 * Labels the matrix rows and draws the highlight; shown in the third grid row, fourth column.
	 */
	private AxisModel colAxis;
	/**
	 * Zoom/pan limits from 0 to the column count, given to tools that act on Y.
	 */
	private BoundedRange yBounds;
	/**
	 * Zoom/pan limits from 0 to the row count, given to tools that act on X.
	 */
	private BoundedRange xBounds;
	private GridPanel chart;
	private Action zoomAction;
	private Action panAction;
	/**
	 * Last seen counts; the model listener compares against them so ranges are reset only when a
	 * count really changes.
	 */
	private int rowCount;
	private int colCount;
	/**
	 * Track indices, each taken from the list size just before its track is added, so start,
	 * second, third and fourth are 0 to 3 in both directions.
	 */
	private final int rowThirdIndex;
	private final int colThirdIndex;
	private final int rowStartIndex;
	private final int colStartIndex;
	private final int rowSecondIndex;
	private final int colSecondIndex;
	private final int rowFourthIndex;
	private final int colFourthIndex;
	/**
	 * Set by addClustering and drives the column order; null until then.
	 */
	private DendrogramPlot clustering;
	/**
	 * Set by setClustering and drives the row order; null until then.
	 */
	private DendrogramPlot secondaryClustering;
	/**
	 * Highlight as source row ids, as passed to setHighlight.
	 */
	private Set<Integer> selectedIds;
	/**
	 * The same ids mapped to display positions; AxisModel highlights these.
	 */
	private Set<Integer> mappedIds;
	/**
	 * Draws the matrix in the central cell; its bounds become that cell's model bounds.
	 */
	private TableLayer chartHelper;

	/**
	 * rowGrid and colGrid may be null, in which case their tracks are set to 6; the label
	 * providers are dereferenced at once by the axis constructors.
	 */
	public ClusterChartPanel(TableData<R, C> data, final HeatMapGrid rowGrid,
			final HeatMapGrid colGrid, final LabelProvider rowLabels, LabelProvider colLabels) {
		this.model = new IndexMappedMatrix<R, C>(data);
		this.colAxis = new AxisModel(colLabels);
		this.rowAxis = new LabelModel(rowLabels);
		this.rowCount = model.getRowCount();
		this.colCount = model.getColumnCount();
		chartHelper = new TableLayer(model);

		// Each pair holds a track size and a second value; only the third track gets 1.0 there,
		// the others 0.0.
		List<Pair<Integer, Double>> rowSizes = new ArrayList<Pair<Integer, Double>>();
		rowStartIndex = rowSizes.size();
		rowSizes.add(Pair.of(150, 0.0));
		rowSecondIndex = rowSizes.size();
		rowSizes.add(Pair.of(40, 0.0));
		rowThirdIndex = rowSizes.size();
		rowSizes.add(Pair.of(1, 1.0));
		rowFourthIndex = rowSizes.size();
		rowSizes.add(Pair.of(100, 0.0));

		List<Pair<Integer, Double>> colSizes = new ArrayList<Pair<Integer, Double>>();
		colStartIndex = colSizes.size();
		colSizes.add(Pair.of(150, 0.0));
		colSecondIndex = colSizes.size();
		colSizes.add(Pair.of(40, 0.0));
		colThirdIndex = colSizes.size();
		colSizes.add(Pair.of(1, 1.0));
		colFourthIndex = colSizes.size();
		colSizes.add(Pair.of(100, 0.0));

		this.chart = new GridPanel(rowSizes, colSizes, false, false);

		// add elements
		chart.cellAt(rowThirdIndex, colThirdIndex).setContent(chartHelper);

		// Limits the central cell's range to the extent of the drawn table.
		chart.cellAt(rowThirdIndex, colThirdIndex).getRange()
				.setModelBounds(chartHelper.getBounds());

		chart.cellAt(rowThirdIndex, colFourthIndex).setContent(colAxis);
		chart.cellAt(rowFourthIndex, colThirdIndex).setContent(rowAxis);

		if (rowGrid != null) {
			chart.cellAt(rowSecondIndex, colThirdIndex).setContent(rowGrid);
			chart.setRowHeight(rowSecondIndex, rowGrid.getPreferredHeight());
			// On each strip event the track is resized to the strip's new preferred height and the
			// cell's Y range is fitted to the strip bounds widened by 0.5 each side, so bounds 0
			// to 3 pan to -0.5 to 3.5.
			rowGrid.addListener(new ContinuousEventListener() {

				@Override
				public void handle(ContinuousEvent event) {
					chart.setRowHeight(rowSecondIndex, rowGrid.getPreferredHeight());
					Rectangle2D bounds = rowGrid.getBounds();
					chart.cellAt(rowSecondIndex, colThirdIndex).getRange()
							.panY(bounds.getMinY() - 0.5, bounds.getMaxY() + 0.5);
				}
			});
		}
		else {
			chart.setRowHeight(rowSecondIndex, 6);
		}

		if (colGrid != null) {
			chart.cellAt(rowThirdIndex, colSecondIndex).setContent(colGrid);
			// getPreferredHeight sizes this column track too.
			chart.setColumnWidth(colSecondIndex, colGrid.getPreferredHeight());
			// Same as the row strip but fitting X: bounds 0 to 5 pan to -0.5 to 5.5.
			colGrid.addListener(new ContinuousEventListener() {

				@Override
				public void handle(ContinuousEvent event) {
					chart.setColumnWidth(colSecondIndex, colGrid.getPreferredHeight());
					Rectangle2D bounds = colGrid.getBounds();
					chart.cellAt(rowThirdIndex, colSecondIndex).getRange()
							.panX(bounds.getMinX() - 0.5, bounds.getMaxX() + 0.5);
				}
			});
		}
		else {
			chart.setColumnWidth(colSecondIndex, 6);
		}

		// create bounds
		xBounds = new BoundedRange(0, 0, rowCount, rowCount);
		yBounds = new BoundedRange(0, 0, colCount, colCount);

		model.addListener(new ChangeListener() {

			@Override
			public void stateChanged(ChangeEvent e) {
				if (model.getRowCount() != rowCount) {
					// row count changed
					rowCount = model.getRowCount();
					// The row-labelled axis follows the new count, e.g. 8 rows pan its Y range to
					// 0..8.
					chart.cellAt(rowThirdIndex, colFourthIndex).getRange()
							.panY(0, rowCount);
					xBounds.setRange(0, 0, rowCount, rowCount);
				}
				if (model.getColumnCount() != colCount) {
					// col count changed
					colCount = model.getColumnCount();
					chart.cellAt(rowFourthIndex, colThirdIndex).getRange()
							.panX(0, colCount);
					yBounds.setRange(0, 0, colCount, colCount);
				}
				// Both axes are set again as content on every matrix change, not only on a resize.
				chart.cellAt(rowFourthIndex, colThirdIndex).setContent(rowAxis);
				chart.cellAt(rowThirdIndex, colFourthIndex).setContent(colAxis);
				// The row strip is fed the matrix columns and the column strip the rows.
				if (rowGrid != null) {
					rowGrid.setItems(model.getColumns());
				}
				if (colGrid != null) {
					colGrid.setItems(model.getRows());
				}
			}
		});

		// layout
		this.setLayout(new java.awt.GridBagLayout());
		java.awt.GridBagConstraints gridBagConstraints;

		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
		gridBagConstraints.weightx = 1;
		gridBagConstraints.weighty = 1;
		this.add(chart, gridBagConstraints);

		// Runs after the cells and both bounds exist, since the tools attach to three cells and
		// read the bounds.
		createActions();

		// The dendrogram track in each direction stays hidden until a clustering is added.
		chart.setRowVisible(this.rowStartIndex, false);
		chart.setColumnVisible(this.colStartIndex, false);
	}

	public Action getZoomAction() {
		return zoomAction;
	}

	/**
	 * Ids are source row indices, kept so they can be re-mapped whenever the row map changes.
	 */
	public void setHighlight(Set<Integer> selectedIds) {
		this.selectedIds = selectedIds;
		updateSelection();
	}

	/**
	 * Converts the source ids to display positions, then redraws the row-labelled axis, which
	 * reads mappedIds.
	 */
	private void updateSelection() {
		mappedIds = model.mapRowSet(selectedIds);
		colAxis.refreshAxis();
	}

	/**
	 * Shows the clustering in the first grid column and reorders the matrix rows by its leaf
	 * order; editable adds a threshold handle to that cell.
	 */
	public void setClustering(ClusterModel clustering, boolean editable) {
		secondaryClustering = new DendrogramPlot(clustering, true);

		final DiagramPanel diagram = chart.cellAt(rowThirdIndex, colStartIndex);
		// The slider value is negated here and negated back on change, so a clustering slider at
		// 2.5 starts the model at -2.5 and a change to -3.0 sets threshold 3.0.
		final BoundedDoubleModel sliderModel = new BoundedDoubleModel(
				-clustering.getSlider().getValue());
		if (editable) {
			final SliderHandle sliderHandle = new SliderHandle(sliderModel, true);
			sliderModel.addListener(new ChangeListener() {

				@Override
				public void stateChanged(ChangeEvent e) {
					secondaryClustering.setThreshold(-sliderModel.getValue());
				}
			});
			diagram.addListener(sliderHandle);
			diagram.setOverlay(sliderHandle.getState());
			diagram.setCursor(sliderHandle.getCursor());
		}
		else {
			// Non-editable removes every chart listener from this cell, then drops the overlay and
			// resets the cursor.
			diagram.clearChartListeners();
			diagram.setOverlay((ChartElement) null);
			diagram.setCursor(Cursor.getDefaultCursor());
		}
		diagram.setContent(secondaryClustering);
		Rectangle2D bounds = secondaryClustering.getBounds();
		// Fits the cell horizontally to the dendrogram.
		diagram.getRange().panX(bounds.getMinX(), bounds.getMaxX());

		// set index map
		int[] indices = clustering.getTree().getLeafArray();
		// The tree's leaf order becomes the matrix row map.
		model.setRowMap(indices);

		// show cluster
		chart.setColumnVisible(this.colStartIndex, true);
		// Re-maps the highlight after the row map changes.
		updateSelection();
	}

	/**
	 * Column counterpart of setClustering: plot in the first grid row with its Y range fitted,
	 * column map from the leaf order, and a cluster count label beside it.
	 */
	public void addClustering(ClusterModel clustering, boolean editable) {
		this.clustering = new DendrogramPlot(clustering, false);

		final DiagramPanel diagram = chart.cellAt(rowStartIndex, colThirdIndex);
		final BoundedDoubleModel sliderModel = new BoundedDoubleModel(
				-clustering.getSlider().getValue());
		if (editable) {
			final SliderHandle sliderHandle = new SliderHandle(sliderModel, false);
			sliderModel.addListener(new ChangeListener() {

				@Override
				public void stateChanged(ChangeEvent e) {
					ClusterChartPanel.this.clustering.setThreshold(-sliderModel
							.getValue());
				}
			});
			diagram.addListener(sliderHandle);
			diagram.setOverlay(sliderHandle.getState());
			diagram.setCursor(sliderHandle.getCursor());
		}
		else {
			diagram.clearChartListeners();
			diagram.setOverlay((ChartElement) null);
			diagram.setCursor(Cursor.getDefaultCursor());
		}
		diagram.setContent(this.clustering);
		Rectangle2D bounds = this.clustering.getBounds();
		diagram.getRange().panY(bounds.getMinY(), bounds.getMaxY());

		// set index map
		int[] indices = clustering.getTree().getLeafArray();
		model.setColumnMap(indices);

		DiagramPanel panel = chart.cellAt(rowStartIndex, colFourthIndex);
		// computeText reads the field on each refresh, so the text follows the current plot's leaf
		// count; the constructor text is only the starting value.
		TextLabel label = new TextLabel("Cluster count: "
				+ this.clustering.getLeafCount()) {

			@Override
			public String computeText() {
				return "Cluster count: " + ClusterChartPanel.this.clustering.getLeafCount();
			}
		};
		panel.setContent(label);
		// Registers the label with the plot so it can recompute its text when the plot fires.
		this.clustering.addListener(label);

		chart.setRowVisible(this.rowStartIndex, true);
		updateSelection();
	}

	public List<Pair<Set<Integer>, Color>> getClusterList() {
		return clusterList(clustering);
	}

	public List<Pair<Set<Integer>, Color>> getSecondaryClusterList() {
		return clusterList(secondaryClustering);
	}

	/**
	 * Returns a fresh empty list while that clustering is unset.
	 */
	private List<Pair<Set<Integer>, Color>> clusterList(DendrogramPlot plot) {
		if (plot == null) {
			return new ArrayList<Pair<Set<Integer>, Color>>();
		}
		return plot.getClusterColors();
	}

	public Action getPanAction() {
		return panAction;
	}

	/**
	 * Each of the three cells gets its own tool controller; the combined actions fire the matching
	 * action in all three so they switch mode together. The keys used here must match those put in
	 * createTools.
	 */
	private void createActions() {
		final Map<String, Action> firstActions = createTools(chart.cellAt(
				rowThirdIndex, colThirdIndex), true, true);
		// Column axis cell: tools act on Y only, limited by yBounds.
		final Map<String, Action> secondActions = createTools(chart.cellAt(
				rowFourthIndex, colThirdIndex), true, false);
		// Row axis cell: tools act on X only, limited by xBounds.
		final Map<String, Action> thirdActions = createTools(chart.cellAt(
				rowThirdIndex, colFourthIndex), false, true);
		zoomAction = new AbstractAction("Zoom") {

			@Override
			public void actionPerformed(ActionEvent e) {
				firstActions.get("Zoom").actionPerformed(e);
				secondActions.get("Zoom").actionPerformed(e);
				thirdActions.get("Zoom").actionPerformed(e);
			}
		};

		panAction = new AbstractAction("Pan") {

			@Override
			public void actionPerformed(ActionEvent e) {
				firstActions.get("Pan").actionPerformed(e);
				secondActions.get("Pan").actionPerformed(e);
				thirdActions.get("Pan").actionPerformed(e);
			}
		};
	}

	private Map<String, Action> createTools(DiagramPanel panel,
			boolean includeY, boolean includeX) {
		ToolController controller = new ToolController(panel);
		panel.addListener(controller);
		panel.setOverlay(controller.getStateManager());

		// A null bound is passed for any direction the tool leaves alone.
		BoundedRange y = includeY ? yBounds : null;
		BoundedRange x = includeX ? xBounds : null;

		ZoomTool zoomTool = new ZoomTool(panel, includeY, y, includeX, x);
		zoomTool.setRounding(true, true);
		Action zoomAction = controller.createIconAction(zoomTool, "Zoom",
				ZoomTool.zoomIcon, ZoomTool.zoomIcon);

		Action panAction = controller.createIconAction(new PanTool(
				panel.getRange(), includeY, y, includeX, x), "Pan", PanTool.ICON,
				PanTool.ICON);

		Map<String, Action> actions = new HashMap<String, Action>();
		actions.put("Zoom", zoomAction);
		actions.put("Pan", panAction);
		return actions;
	}

	/**
	 * Null until setClustering has run.
	 */
	public ClusterModel getSecondaryClustering() {
		if (secondaryClustering == null) {
			return null;
		}
		return secondaryClustering.getClustering();
	}

	/**
	 * Null until addClustering has run.
	 */
	public ClusterModel getClustering() {
		if (clustering == null) {
			return null;
		}
		return clustering.getClustering();
	}

	/**
	 * Axis over the matrix columns in display order; each position is translated to its source
	 * column before the label provider is asked.
	 */
	private class LabelModel extends TickAxis {

		LabelProvider labelSource;

		LabelModel(LabelProvider labels) {
			this.labelSource = labels;
			labelSource.addListener(new ChangeListener() {

				@Override
				public void stateChanged(ChangeEvent e) {
					// Relabels the axis whenever the provider reports a change.
					LabelModel.this.fireChanged(false);
				}
			});
		}

		@Override
		protected int rowCount() {
			return model.getColumnCount();
		}

		@Override
		protected String labelFor(int i) {
			return labelSource.getLabel(model.toSourceColumn(i));
		}
	}

	/**
	 * Axis over the matrix rows, labelled through toSourceRow and highlighting the display
	 * positions in mappedIds.
	 */
	private class AxisModel extends LabelledAxis {

		private LabelProvider labelSource;

		AxisModel(LabelProvider labels) {
			this.labelSource = labels;
			labelSource.addListener(new ChangeListener() {

				@Override
				public void stateChanged(ChangeEvent e) {
					refreshAxis();
				}
			});
		}

		@Override
		protected int rowCount() {
			return model.getRowCount();
		}

		@Override
		protected String labelFor(int i) {
			return labelSource.getLabel(model.toSourceRow(i));
		}

		@Override
		protected Set<Integer> highlightedRows() {
			// Null until updateSelection has run, via setHighlight or either clustering call.
			return mappedIds;
		}

		/**
		 * Also called by updateSelection so a new highlight is drawn.
		 */
		void refreshAxis() {
			fireChanged(false);
		}
	}
}
