/*
 * Builds a heat map panel over an expression matrix whose rows are re-keyed to probe Attributes
 * and whose columns are Samples. Four views share one transformed copy of that matrix and one
 * gradient color map: unaggregated, sample-factor, probe-factor and full. The settings dialog
 * rebuilds the transformed matrix and color map and pushes them into all four views. Clustering
 * runs in background tasks whose results go into the NOT_AGGREGATED view and enable the matching
 * save button. Saving turns those clusters into a new sample factor or a cluster column of the
 * expression table, so a save button only works after a clustering has finished.
 */
package bd.norvitia.ui.results;

import app.math.DoubleVector;
import app.math.datamatrix.AggregatedMatrix;
import app.math.datamatrix.KeyMappedMatrix;
import app.math.datamatrix.Matrix;
import app.math.datamatrix.StandardizedMatrix;
import app.bratetix.Attributes;
import app.bratetix.ValueSelectionModel;
import bd.bratetix.annotations.AnnotationSource;
import bd.bratetix.clustering.ClusterModel;
import bd.bratetix.clustering.ClusterTree;
import app.bratetix.ui.FactorColors;
import app.bratetix.ui.TwoFieldInputDialog;
import app.bratetix.ui.SavePlotButton;
import app.norvitia.ExpressionTable;
import app.norvitia.Project;
import app.norvitia.model.Sample;
import app.norvitia.model.SampleModel;
import app.norvitia.settings.AppSettings;
import app.norvitia.settings.ColorSettings;
import app.ui.ApplicationUi;
import app.ui.BackgroundTask;
import app.ui.ColorLookup;
import app.ui.GradientColorMap;
import app.ui.ImagePrinter;
import app.ui.ImageResources;
import app.ui.IndexMappedMatrix;
import app.ui.MatrixTableData;
import app.ui.ProgressHandler;
import app.ui.TableData;
import app.ui.UiException;
import app.util.AppException;
import app.util.Mapper;
import app.util.Pair;
import app.util.TextUtil;

import java.awt.Color;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.DefaultComboBoxModel;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JTextField;

public class HeatMapPanel extends ViewSwitcherPanel<Sample> {

	public static final String HEAT_MAP_TITLE = "Heat Map";

	private static final Icon clusterProbesIcon = ImageResources.loadImageIcon("cluster_probes.gif");
	private static final Icon clusterSamplesIcon = ImageResources.loadImageIcon("cluster_samples.gif");
	private static final Icon saveSamplesIcon = ImageResources.loadImageIcon("save_cluster_samples.gif");
	private static final Icon saveProbesIcon = ImageResources.loadImageIcon("save_cluster_probes.gif");

	/**
	 * These view names are the keys passed to addView and later to getView, so a view is found
	 * only by the exact same string.
	 */
	private static final String NOT_AGGREGATED = "Not Aggregated";
	private static final String SAMPLE_FACTOR_AGGREGATE = "Sample Factor Aggregate";
	private static final String PROBE_FACTOR_AGGREGATE = "Probe Factor Aggreagate";
	private static final String FULL_AGGREGATE = "Full Aggreage";
	private static final String GENE_SYMBOL = "Gene Symbol";


	/**
	 * Clustering, row search and cluster saving all index into this untransformed matrix, never
	 * into the color-range transformed one.
	 */
	private final Matrix<Attributes,Sample> matrix;
	private JButton saveSamplesButton;
	private JButton saveProbesButton;
	private AnnotationSource annotations;
	/**
	 * Each aggregate view registers its own listener on this combo, so it must exist before
	 * addAggregateView is called.
	 */
	private JComboBox rowLabelCombo;
	private MatrixTableData<Attributes, Sample> notAggregatedModel;
	/**
	 * Each view below is paired with an IndexMappedMatrix holder, and the holder, not the view
	 * itself, is what gets registered with addView.
	 */
	private HeatMapModel sampleFactorView;
	private IndexMappedMatrix<Attributes, Sample> sampleFactorHolder;
	private HeatmapModel probeFactorView;
	private IndexMappedMatrix<Attributes, Sample> probeFactorHolder;
	private DistanceMatrixModel fullFactorView;
	private IndexMappedMatrix<Attributes, Sample> fullFactorHolder;
	/**
	 * Holds the entries of the row label combo, in order: "Probe Ids", then annotation columns,
	 * then expression table columns.
	 */
	private List<String> rowLabels;

	/**
	 * Takes a matrix keyed by probe id strings and sets up the views, menus and toolbar; it reads
	 * color settings, annotations and the expression table from the current Project.
	 */
	public HeatMapPanel(Matrix<String,Sample> rawMatrix) {
		final ColorSettings colorSettings = Project.getInstance().getSettings().getSampleHeatMap();
		Mapper<String, Attributes> probeMapper = Project.getInstance().getProbeAnnotations().getProbeIndex().asRowViewMap();
		// Rows are re-keyed from probe id strings to Attributes. Every row and column index used
		// below, including cluster member indices, refers to this matrix's order.
		matrix = new KeyMappedMatrix<Attributes, Sample, String>(rawMatrix, probeMapper);

		annotations = Project.getInstance().getAnnotationSource();
		ColorLookup sampleColors = SampleModel.getInstance().getColorLookup();
		List<Attributes> rowKeys = matrix.rowKeys();
		FactorColors probeColors = new FactorColors(rowKeys);
		setup(new ValueSelectionModel<Sample>("Sample Factors", matrix.columnKeys()), sampleColors,
				new ValueSelectionModel<Attributes>("Probe Factors", rowKeys), probeColors);

		// One transformed matrix, chosen by the saved color range, is built once and shared by all
		// four views.
		Matrix<Attributes, Sample> aggregatedMatrix = createAggregatedMatrix(colorSettings.getColorRange(), matrix);
		// The color map's scale is computed from the transformed values, so it has to be built
		// after the transformation.
		final GradientColorMap heatMapColors = createHeatMapView(colorSettings.getColorOption(), colorSettings.getColorRange(), aggregatedMatrix);
		notAggregatedModel = new MatrixTableData<Attributes, Sample>(aggregatedMatrix, heatMapColors);

		final ExpressionTable table = Project.getInstance().getExpressionTable(); 
		// Created here rather than with the other row label widgets because addAggregateView on
		// the next line attaches a listener to it.
		rowLabelCombo = new JComboBox();
		addAggregateView(notAggregatedModel, NOT_AGGREGATED, annotations, table);
		this.sampleFactorView = new HeatMapModel(aggregatedMatrix, this.primaryChart, heatMapColors);
		sampleFactorHolder = new IndexMappedMatrix<Attributes, Sample>((TableData) sampleFactorView);
		addAggregateView(sampleFactorHolder, SAMPLE_FACTOR_AGGREGATE, annotations, table);

		this.probeFactorView = new HeatmapModel(aggregatedMatrix, this.secondaryChart, heatMapColors);
		this.probeFactorHolder = new IndexMappedMatrix<Attributes, Sample>((TableData) probeFactorView);
		addFactorView(probeFactorHolder, PROBE_FACTOR_AGGREGATE);

		this.fullFactorView = new DistanceMatrixModel(aggregatedMatrix, this.secondaryChart, this.primaryChart, heatMapColors);
		this.fullFactorHolder = new IndexMappedMatrix<Attributes, Sample>((TableData) fullFactorView);
		addFactorView(fullFactorHolder, FULL_AGGREGATE);

		JMenu factorsMenu = new JMenu("Factors");
		factorsMenu.add(this.primaryChart.createMenu(SampleModel.getInstance().getFactorColors(), this));
		factorsMenu.add(this.secondaryChart.createMenu(probeColors.getColorMap(), this));
		menuBar.add(factorsMenu);
		menuBar.add(toolBar);

		toolBar.addSeparator();
		{
			Box buttonsBox = Box.createHorizontalBox(); 
			buttonsBox.add(createPrintButton());
			buttonsBox.add(createSavePlotButton());
			toolBar.add(buttonsBox);
		}
		toolBar.addSeparator();
		//Clustering buttons
		{
			Box clusterButtonsBox = Box.createHorizontalBox();
			toolBar.add(clusterButtonsBox);
			JButton clusterSamples = new JButton(clusterSamplesIcon);
			clusterSamples.setToolTipText("Cluster Samples");
			clusterSamples.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					new ClusterSamplesTask().execute(true);
				}
			});
			clusterButtonsBox.add(clusterSamples);

			saveSamplesButton = new JButton(saveSamplesIcon);
			saveSamplesButton.setToolTipText("Save Sample Cluster");
			// Stays disabled until a sample clustering succeeds, because saving reads the cluster
			// list from the NOT_AGGREGATED view.
			saveSamplesButton.setEnabled(false);
			saveSamplesButton.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					saveSamplesCluster();
				}
			});
			clusterButtonsBox.add(Box.createRigidArea(new Dimension(5, 0)));
			clusterButtonsBox.add(saveSamplesButton);

			JButton clusterProbes = new JButton(clusterProbesIcon);
			clusterProbes.setToolTipText("Cluster Probes");
			clusterProbes.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					// An empty matrix raises an AppException instead of starting the task; sample
					// clustering has no such check.
					if (HeatMapPanel.this.matrix.rowCount() == 0)
						throw new AppException("Heat map doesn't contain any rows (probes)");
					new ClusterProbesTask().execute(true);
				}
			});
			clusterButtonsBox.add(Box.createRigidArea(new Dimension(5, 0)));
			clusterButtonsBox.add(clusterProbes);

			saveProbesButton = new JButton(saveProbesIcon);
			saveProbesButton.setToolTipText("Save Probe Cluster");
			saveProbesButton.setEnabled(false);
			saveProbesButton.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					saveProbesCluster();
				}
			});
			clusterButtonsBox.add(Box.createRigidArea(new Dimension(5, 0)));
			clusterButtonsBox.add(saveProbesButton);

			{//Find matching row name
				clusterButtonsBox.add(Box.createRigidArea(new Dimension(15, 0)));
				final JTextField textField = new JTextField("");
				ActionListener findRowListener = new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						// The search text is matched case-insensitively against each row label or
						// its Gene Symbol annotation; see matchesRow.
						String geneSymbol = textField.getText();
						selectMatchingRows(geneSymbol);
					}
				};
				// The height is pinned to the preferred height so the horizontal box never
				// stretches the field vertically, and the width may range from 100 to 400.
				int height = textField.getPreferredSize().height;
				textField.setMinimumSize(new Dimension(100, height));
				textField.setPreferredSize(new Dimension(100, height));
				textField.setMaximumSize(new Dimension(400, height));
				JButton findButton = new JButton("Find");
				clusterButtonsBox.add(textField);
				clusterButtonsBox.add(Box.createRigidArea(new Dimension(5, 0)));
				clusterButtonsBox.add(findButton);
				// Pressing Enter in the field and clicking Find run the same search.
				textField.addActionListener(findRowListener);
				findButton.addActionListener(findRowListener);
			}
			toolBar.add(clusterButtonsBox);
		}

		//Gene Symbols
		toolBar.addSeparator();
		{
			Box rowLabelsBox = Box.createHorizontalBox();
			toolBar.add(rowLabelsBox);
			rowLabelCombo.setPreferredSize(new Dimension(150, 25));
			rowLabelCombo.setMaximumSize(new Dimension(1000, 25));
			this.rowLabels = new ArrayList<String>();
			rowLabels.add("Probe Ids");
			rowLabels.addAll(Arrays.asList(annotations.getColumnNames()));

			for (String columnName : table.getColumnNames()) {
				// strip the cluster suffix from cluster column names
				if (columnName.indexOf("(Clust)") != -1)
					columnName = columnName.substring(0, columnName.indexOf("(Clust)"));
				rowLabels.add(columnName);
			}
			// The combo model is filled only after the whole list is built; listeners attached
			// earlier see nothing until an item is selected.
			rowLabelCombo.setModel(new DefaultComboBoxModel<String>(rowLabels.toArray(new String[0])));
			rowLabelsBox.add(Box.createRigidArea(new Dimension(5, 0)));
			rowLabelsBox.add(new JLabel("Row Label"));
			rowLabelsBox.add(Box.createRigidArea(new Dimension(3, 0)));
			rowLabelsBox.add(rowLabelCombo);
			// Setting the selection fires the aggregate views' listeners, so their row labels
			// start on the Gene Symbol column; a non-editable combo ignores an item that is not in
			// its model.
			rowLabelCombo.setSelectedItem(GENE_SYMBOL);

			rowLabelsBox.add(Box.createRigidArea(new Dimension(5, 0)));
			rowLabelsBox.add(new JButton(new AbstractAction("Settings") {
				@Override
				public void actionPerformed(ActionEvent event) {
					// Settings are read again on each click, so changes made in an earlier dialog
					// are seen.
					ColorSettings colorSettings = Project.getInstance().getSettings().getSampleHeatMap();
					int prevRange = colorSettings.getColorRange();
					int prevOption = colorSettings.getColorOption();

					HeatMapSettingsDialog dialog;
					// The dialog takes whichever window type holds this panel; any ancestor that
					// is not a Dialog is cast to Frame.
					if (HeatMapPanel.this.getTopLevelAncestor() instanceof Dialog)
						dialog = new HeatMapSettingsDialog((Dialog) HeatMapPanel.this.getTopLevelAncestor(),
								colorSettings.getColorOption(), colorSettings.getColorRange());
					else
						dialog = new HeatMapSettingsDialog((Frame) HeatMapPanel.this.getTopLevelAncestor(),
								colorSettings.getColorOption(), colorSettings.getColorRange());

					// Being modal, setVisible blocks until the dialog closes, so the results below
					// are read only after the user is done.
					dialog.setModal(true);
					dialog.setVisible(true);

					if (dialog.isCancelled()) return;
					// The dialog's first value is stored as the color option and its second as the
					// color range, before any rebuild.
					colorSettings.setColorOption(dialog.getMinValue());
					colorSettings.setColorRange(dialog.getMaxValue());
					// If neither setting changed, the existing matrix and colors are kept and
					// nothing is rebuilt.
					if (prevOption == colorSettings.getColorOption() && prevRange == colorSettings.getColorRange())
						return;

					// When this branch ends, dataModel is the transformation for the current
					// range, built from the raw matrix.
					Matrix<Attributes, Sample> dataModel = createAggregatedMatrix(prevRange, matrix);
					if (prevRange != colorSettings.getColorRange())
						dataModel = createAggregatedMatrix(colorSettings.getColorRange(), matrix);

					GradientColorMap chart = createHeatMapView(colorSettings.getColorOption(), colorSettings.getColorRange(), dataModel);

					// All four views get the same new matrix; three of them take only the end
					// colors of the new map.
					notAggregatedModel.setModel(dataModel, chart);
					sampleFactorView.setMatrix(dataModel, chart.getMinColor(), chart.getMaxColor());
					probeFactorView.update(dataModel, chart.getMinColor(), chart.getMaxColor());
					fullFactorView.setMatrix(dataModel, chart.getMinColor(), chart.getMaxColor());
				}
			}));
			rowLabelsBox.add(Box.createHorizontalGlue());
		}
	}

	/**
	 * Registers a view whose columns are labeled from a plain list and whose row labels come from
	 * an annotation or expression table column. The listener switches that column whenever the row
	 * label combo changes, and because each call adds its own listener, both aggregate views
	 * follow the combo.
	 */
	@SuppressWarnings("unchecked")
	private void addAggregateView(TableData<Attributes,Sample> dataModel, String viewName,
								AnnotationSource annotations, ExpressionTable table) {
		ListLabelProvider probeLabels = new ListLabelProvider(dataModel.getColumns());
		final AnnotationColumnData gsLabels = new AnnotationColumnData(dataModel.getRows(), table, annotations);
		rowLabelCombo.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				String columnOption = rowLabelCombo.getSelectedItem().toString();
				gsLabels.setColumn(columnOption);
			}
		});

		addView(dataModel, viewName, probeLabels, gsLabels);
	}

	/**
	 * Factor views use plain list labels on both axes, so the row label combo does not affect
	 * them.
	 */
	@SuppressWarnings("unchecked")
	private void addFactorView(TableData<Attributes,Sample> dataModel, String viewName) {
		addView(dataModel, viewName,
				new ListLabelProvider(dataModel.getColumns()),
				new ListLabelProvider(dataModel.getRows()));
	}

	/**
	 * Builds a gradient whose scale comes from the mean and standard deviation of every cell in
	 * dataModel. Option 0 passes green, black, red and white to the map; any other option swaps in
	 * yellow for green and blue for red.
	 */
	private GradientColorMap createHeatMapView(int colorOption, int colorRange, Matrix<Attributes,Sample> dataModel) {
		// option 0 is red/green, otherwise blue/yellow
		Color color1 = (colorOption == 0 ? Color.RED : Color.BLUE);
		Color color2 = (colorOption == 0 ? Color.GREEN : Color.YELLOW);
		DoubleVector v = new DoubleVector(dataModel);
		return new GradientColorMap(color2, Color.BLACK, color1, Color.WHITE, v.mean, Math.sqrt(v.variance), 2);
	}

	/**
	 * Callers always pass the raw matrix here, so transformations never stack on top of one
	 * another.
	 */
	private Matrix<Attributes,Sample> createAggregatedMatrix(int colorRange, Matrix<Attributes,Sample> dataModel) {
		// range 0 standardizes, range 1 aggregates, anything else uses the data as is
		return colorRange == 0 ? new StandardizedMatrix<Attributes, Sample>(dataModel, false)
				: colorRange == 1 ? new AggregatedMatrix<Attributes, Sample>(dataModel, false)
				: dataModel
				;
	}

	private JButton createPrintButton() {
		JButton printButton = new JButton(ImageResources.loadImageIcon("plot_print.gif"));
		printButton.setToolTipText("Print");
		printButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// The menu bar holding the toolbar is hidden while printing so it stays out of the
				// printed image, and it is shown again afterward.
				HeatMapPanel.this.menuBar.setVisible(false);
				ImagePrinter.printComponent(HeatMapPanel.this, true);
				HeatMapPanel.this.menuBar.setVisible(true);
			}
		});
		return printButton;
	}

	private JButton createSavePlotButton() {
		// The menu bar is hidden in prepareSave and shown again only in notifySaved, so the saved
		// image leaves out the toolbar.
		return new SavePlotButton(this,
				AppSettings.getInstance().getImageSavingSettings(),
				AppSettings.getInstance()) {
			@Override
			protected void prepareSave() {
				HeatMapPanel.this.menuBar.setVisible(false);
			}

			@Override
			protected void notifySaved() {
				HeatMapPanel.this.menuBar.setVisible(true);
			}
		};
	}

	/**
	 * Collects the indices of matching rows in matrix order and hands them to applyGeneSet; an
	 * empty set is passed when nothing matches.
	 */
	private void selectMatchingRows(String geneSymbol) {
		Set<Integer> rows = new HashSet<Integer>();
		List<Attributes> rowKeys = matrix.rowKeys();
		for (int i = 0; i < rowKeys.size(); i++) {
			if (matchesRow(rowKeys.get(i).getLabel(), geneSymbol))
				rows.add(i);
		}
		applyGeneSet(rows);
	}

	/**
	 * The row label is tried first; if no Gene Symbol annotation exists, equalsIgnoreCase(null)
	 * returns false.
	 */
	private boolean matchesRow(String name, String geneSymbol) {
		return name.equalsIgnoreCase(geneSymbol) ||
				geneSymbol.equalsIgnoreCase(annotations.getRawValue(name, "Gene Symbol"));
	}

	/**
	 * Asks for a factor name and cluster prefix, and rejects a factor name that SampleModel
	 * already knows about.
	 */
	private class ClusterInfoDialog extends TwoFieldInputDialog {
		ClusterInfoDialog() {
			super(HeatMapPanel.this.getTopLevelAncestor() instanceof JFrame ? (JFrame) HeatMapPanel.this.getTopLevelAncestor() : ApplicationUi.getInstance().getFrame(),
					"Specify Cluster Info", "Factor Name", "Cluster Prefix");
		}

		@Override
		protected boolean validateInput(String factorName, String clusterPrefix) {
			// Base validation runs first, and the duplicate check only runs if it passes.
			if (!super.validateInput(factorName, clusterPrefix)) return false;
			if (SampleModel.getInstance().containsSample(factorName)) {
				ApplicationUi.getInstance().showWarning("Factor " + factorName + " already exists");
				return false;
			}
			return true;
		}
	}

	/**
	 * Turns the NOT_AGGREGATED view's sample clusters into values of a new sample factor. Cluster
	 * i is named prefix plus i+1, zero-padded through TextUtil.zeroPad against the cluster count,
	 * and is colored with that cluster's color. A cancelled dialog returns null and nothing
	 * changes.
	 */
	private void saveSamplesCluster() {
		Pair<String,String> settings = new HeatMapPanel.ClusterInfoDialog().showAndGetResult();
		if (settings == null) return;
		String factorName = settings.first;
		String clusterPrefix = settings.second;


		List<Pair<Set<Integer>, Color>> clusters = this.<ClusterChartPanel>getView(NOT_AGGREGATED).getClusterList();
		Map<String,Color> colorMap = new HashMap<String,Color>();

		// The factor name is registered before any sample gets a value for it.
		SampleModel.getInstance().addSampleName(factorName);
		List<Sample> samples = matrix.columnKeys();
		for (int i = 0; i < clusters.size(); i++) {
			Pair<Set<Integer>, Color> cluster = clusters.get(i);
			String clusterName = clusterPrefix + TextUtil.zeroPad(i + 1, clusters.size());
			// Cluster members are column indices into matrix, so they map directly onto
			// columnKeys().
			for (Integer samdex : cluster.first) {
				samples.get(samdex).setFactorValue(factorName, clusterName);
			}
			colorMap.put(clusterName, cluster.second);
		}
		SampleModel.getInstance().setFactorColors(factorName, colorMap);

		// The chart is refreshed so it knows the new factor before that factor is selected.
		primaryChart.refresh();
		primaryChart.selectValue(factorName);
	}

	/**
	 * Turns the NOT_AGGREGATED view's secondary (probe) clusters into a cluster column of the
	 * expression table. Each cluster name, built as prefix plus a zero-padded counter starting at
	 * 1, maps to the set of its probes' labels. A cancelled dialog returns null and nothing
	 * changes.
	 */
	private void saveProbesCluster() {
		Pair<String,String> settings = new TwoFieldInputDialog(
				getTopLevelAncestor() instanceof JFrame ? (JFrame) getTopLevelAncestor() : ApplicationUi.getInstance().getFrame(),
				"Specify Cluster Info", "Factor Name", "Cluster Prefix").showAndGetResult();
		if (settings == null) return;
		String factorName = settings.first;
		String clusterPrefix = settings.second;

		ClusterChartPanel clusterModel = getView(NOT_AGGREGATED);
		List<Pair<Set<Integer>, Color>> clusters  = clusterModel.getSecondaryClusterList();
		int clusterCounter = 0;
		Map<String,Set<String>> clusterInfo = new HashMap<String,Set<String>>();
		List<Attributes> probes = matrix.rowKeys();
		for (Pair<Set<Integer>, Color> cluster : clusters) {
			clusterCounter++;
			String clusterName = clusterPrefix + TextUtil.zeroPad(clusterCounter, clusters.size());
			// Capacity is set to twice the member count, so the set fills without rehashing.
			Set<String> probeIds = new HashSet<String>(cluster.first.size() * 2);
			// Members are row indices into matrix, whose row keys carry the probe labels.
			for (Integer probdex : cluster.first) {
				String probeId = probes.get(probdex).getLabel();
				probeIds.add(probeId);
			}
			clusterInfo.put(clusterName, probeIds);
		}

		Project.getInstance().getExpressionTable().putClusterColumn(factorName, clusterInfo);
	}

	/**
	 * Clusters the rows of matrix in the background. A UiException becomes a null result, and the
	 * finish step ignores a null result.
	 */
	private class ClusterProbesTask extends BackgroundTask<Pair<ClusterTree, Double>, Object> {

		ClusterProbesTask() {
			super(HeatMapPanel.this, true);
		}

		@Override
		protected Pair<ClusterTree, Double> doWork(ProgressHandler progress) {
			try {
				return AppSettings.getInstance().getClusteringSettings().clusterGenes(matrix, progress);
			} catch (UiException e) {
				return null;
			}
		}

		@Override
		protected void onFinished(boolean cancelled) {
			// The result is stored even after a cancel; applyClusterResult returns early whenever
			// it is null.
			analysis = getResult();

			// The same probe clustering is applied to both views that use the row label combo.
			applyClusterResult(HeatMapPanel.this.<ClusterChartPanel>getView(NOT_AGGREGATED));
			applyClusterResult(HeatMapPanel.this.<ClusterChartPanel>getView(SAMPLE_FACTOR_AGGREGATE));
		}
	}

	/**
	 * Clusters the columns of matrix in the background. Only the NOT_AGGREGATED view receives the
	 * result, and the save button is enabled only when a result exists.
	 */
	private class ClusterSamplesTask extends BackgroundTask<Pair<ClusterTree, Double>, Object> {
		ClusterSamplesTask() {
			super(HeatMapPanel.this, true);
		}

		@Override
		protected Pair<ClusterTree, Double> doWork(ProgressHandler progress) {
			try {
				return AppSettings.getInstance().getClusteringSettings().clusterSamples(matrix, progress);
			} catch (UiException e) {
				return null;
			}
		}

		@Override
		protected void onFinished(boolean cancelled) {
			Pair<ClusterTree, Double> result = getResult();
			if (result != null) {
				ClusterChartPanel model = HeatMapPanel.this.getView(NOT_AGGREGATED);

				// For K-Means the second argument to addClustering is false, and for any other
				// algorithm it is true.
				boolean addDefaultColors = "K-Means".equals(AppSettings.getInstance().getClusteringSettings().getSampleClusteringSettings().getAlgorithm());
				model.addClustering(new ClusterModel(result.first, result.second), !addDefaultColors);

				saveSamplesButton.setEnabled(true);
			}
		}
	}

	/**
	 * Installs the stored probe clustering in one view and clears that view's highlight. The
	 * K-Means test uses the settings that chooseClusteringSettings picks for matrix.
	 */
	private void applyClusterResult(ClusterChartPanel clusterView) {
		if (analysis == null) return;
		boolean addDefaultColors = "K-Means".equals(AppSettings.getInstance().getClusteringSettings().chooseClusteringSettings(matrix).getAlgorithm());
		ClusterModel clusterModel = new ClusterModel(analysis.first, analysis.second);
		clusterView.setClustering(clusterModel, !addDefaultColors);
		clusterView.setHighlight(null);

		saveProbesButton.setEnabled(true);
	}
}
