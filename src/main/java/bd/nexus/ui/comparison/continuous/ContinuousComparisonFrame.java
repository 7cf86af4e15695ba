/*
 * Builds a tabbed window that shows a continuous-attribute comparison across genomic regions, in
 * two forms chosen by the static factories: a predictive comparison on a numeric sample attribute,
 * or a survival comparison that also needs a readable event status for each sample. Each factory
 * wraps an anonymous ContinuousComparison subclass that decides which samples take part and how
 * each segment's result is built, then hands it to the private constructor. The constructor lays
 * out a Regions tab with the results chart and threshold controls, plus copy-number tabs and, when
 * present, allelic tabs, each holding a ContinuousComparisonPanel. Listeners added on the model
 * redraw those panels when it changes. A region action on the chart switches to the matching
 * chromosome tab and pans both of its charts to the region.
 */
package bd.nexus.ui.comparison.continuous;

import genome.valregs.GenomicRange;
import app.framework.ProductInfo;
import nexus.data.Sample;
import nexus.data.SampleResults;
import app.bratetix.data.Dataset;
import bd.nexus.ui.loader.ProjectSampleTableModel;
import bd.nexus.ui.vis.Track;
import app.ui.ImageResources;
import app.ui.BoundedDoubleModel;
import app.ui.DialogUtils;
import app.ui.ModelTextField;
import app.util.CollectionUtils;
import app.util.TextUtil;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class ContinuousComparisonFrame<T extends ContinuousResult> extends JFrame {
	private static final String COPY_NUMBER_TAB_TITLE = "<html>Copy Number<br>Chromosome View</html>";
	private static final String ALLELIC_TAB_TITLE = "<html>Allelic Events<br>Chromosome View</html>";
	private static final String SURVIVAL_SUFFIX = " Survival Predictive Power";
	private static final String PREDICTIVE_SUFFIX = " Predictive Power";
	private ContinuousComparison<T> model;
	private JTabbedPane tabbedPane;
	private JPanel copyNumberGenomePanel;
	private JPanel copyNumberChromosomePanel;
	private JPanel allelicGenomePanel;
	private JPanel allelicChromosomePanel;
	private ContinuousResultsPanel chartView;
	private JPanel[] tabPanels;

	/**
	 * Samples count when their attribute in the named column parses to a number. The window title
	 * is the column name followed by the predictive suffix, so "Age" becomes "Age Predictive
	 * Power".
	 */
	public static ContinuousComparisonFrame createPredictiveFrame(final SampleResults samples,
			ProjectSampleTableModel sampleTable, String columnName) {
		ContinuousComparison<ContinuousResultImpl> comparison = new ContinuousComparison<ContinuousResultImpl>(samples, columnName,
				new BoundedDoubleModel(0.05, 0.0, 1.0)) {
			// Built lazily on the first segment, then shared by every later segment of this
			// comparison.
			DistributionCache cache;

			@Override
			protected ContinuousResultImpl createSegment(Set<Sample> segmentSamples,
					Map<Sample, Double> values) {
				if (cache == null) {
					// The cache is seeded only from the first call's value map, and later calls
					// reuse it whatever values they pass.
					cache = new MeanDifferenceCache(CollectionUtils.toDoubles(values.values()), 20000);
				}
				return new ContinuousResultImpl(segmentSamples, values, cache);
			}

			@Override
			protected Track createView(ComparisonView<ContinuousResultImpl> data) {
				return new ContinuousTrack<ContinuousResultImpl>(this.getLabel(), data);
			}

			@Override
			public ContinuousComparisonTableModel getMode() {
				return new RegionTableModel(this);
			}

			@Override
			public int getComparisonType() {
				return 10;
			}

			@Override
			protected boolean isSampleIncluded(Sample sample, String attribute) {
				return !Double.isNaN(TextUtil.toDouble(sample.getAttribute(attribute)));
			}
		};
		return new ContinuousComparisonFrame(comparison, sampleTable, columnName + PREDICTIVE_SUFFIX);
	}

	/**
	 * A sample takes part only when both the numeric column and the status in filterColumnName can
	 * be read. The two maps below are filled as a side effect of isSampleIncluded and give each
	 * accepted sample a fixed array slot and its event flag.
	 */
	public static ContinuousComparisonFrame createSurvivalFrame(final SampleResults samples,
			ProjectSampleTableModel sampleTable, String columnName, final String filterColumnName) {
		final HashMap<Sample, Boolean> eventFlags = new HashMap<Sample, Boolean>();
		// Slots are handed out in the order isSampleIncluded accepts samples, so this map is the
		// index into the arrays built in initArrays.
		final HashMap<Sample, Integer> sampleIndex = new HashMap<Sample, Integer>();
		ContinuousComparison<RankSumResult> comparison = new ContinuousComparison<RankSumResult>(samples, columnName,
				new BoundedDoubleModel(0.05, 0.0, 1.0)) {
			// Parallel arrays indexed through sampleIndex and filled once by initArrays: each
			// included sample's value and its event flag.
			private double[] values;
			private boolean[] flags;
			private DistributionCache cache;

			@Override
			protected RankSumResult createSegment(Set<Sample> segmentSamples,
					Map<Sample, Double> values) {
				// The arrays and cache are built on the first segment only, so eventFlags must
				// already hold every included sample by then.
				if (this.values == null) initArrays(values);
				// Membership mask over all included samples. With four included samples and a
				// segment holding the ones at slots 0 and 2, the mask is true, false, true, false.
				boolean[] segmentFlags = new boolean[flags.length];
				for (Sample sample : segmentSamples) {
					// Every segment sample must have passed isSampleIncluded; otherwise get
					// returns null and unboxing throws.
					segmentFlags[sampleIndex.get(sample)] = true;
				}
				// Every result shares the same value array, flag array and cache; only the mask
				// differs from one segment to the next.
				return new RankSumResult(segmentFlags, this.values, flags, cache);
			}

			private void initArrays(Map<Sample, Double> values) {
				this.values = new double[eventFlags.size()];
				this.flags = new boolean[eventFlags.size()];
				for (Sample sample : eventFlags.keySet()) {
					int i = sampleIndex.get(sample);
					// Unboxing the map value requires the values map to hold every sample present
					// in eventFlags.
					this.values[i] = values.get(sample);
					this.flags[i] = eventFlags.get(sample);
				}
				// One cache for all segments, built from the full value and flag arrays.
				cache = new BooleanSplitModel(this.values, this.flags, 10000);
			}

			@Override
			public ContinuousComparisonTableModel getMode() {
				return new ContinuousResultsTableModel(this);
			}

			@Override
			public int getComparisonType() {
				return 9;
			}

			@Override
			protected Track createView(ComparisonView<RankSumResult> data) {
				return new ContinuousTrack<RankSumResult>(this.getLabel(), data);
			}

			@Override
			protected boolean isSampleIncluded(Sample sample, String attribute) {
				double value = TextUtil.toDouble(sample.getAttribute(attribute));
				Boolean flag = Dataset.parseStatus(sample.getAttribute(filterColumnName));
				// A sample needs both a non-null status from parseStatus and a value that is not
				// NaN.
				boolean have = flag != null && !Double.isNaN(value);
				if (have) {
					// The next slot is the current map size, so accepted samples get 0, 1, 2 and
					// so on in order of acceptance.
					int index = sampleIndex.size();
					sampleIndex.put(sample, index);
					eventFlags.put(sample, flag);
				}
				return have;
			}
		};
		// When the column itself is named Survival in any case, only the suffix is used, giving "
		// Survival Predictive Power" with its leading space. Otherwise "Relapse", for example,
		// gives "Relapse Survival Predictive Power".
		String label = "Survival".equalsIgnoreCase(columnName) ? SURVIVAL_SUFFIX : columnName + SURVIVAL_SUFFIX;

		return new ContinuousComparisonFrame(comparison, sampleTable, label);
	}

	private ContinuousComparisonFrame(final ContinuousComparison<T> model, ProjectSampleTableModel sampleTable, String title) {
		this.model = model;
		layoutTabs(title, sampleTable);
		// Built after layoutTabs because the panels are only created there, and the allelic
		// entries stay null when the model has no allelic imbalance. Its order matches tabs 1 to
		// 4, which onRegionAction relies on.
		tabPanels = new JPanel[] { copyNumberGenomePanel, copyNumberChromosomePanel, allelicGenomePanel,
				allelicChromosomePanel };
	}

	/**
	 * Tabs are added in a fixed order: Regions at index 0, then copy-number genome, copy-number
	 * chromosome and, if present, allelic genome and allelic chromosome. That makes a tab index
	 * minus one the matching tabPanels slot. The panels must exist before refreshPanels fills
	 * them.
	 */
	private void layoutTabs(String title, ProjectSampleTableModel sampleTable) {
		tabbedPane = new JTabbedPane();
		chartView = new ContinuousResultsPanel(model, sampleTable) {
			@Override
			protected void onRegionAction(GenomicRange target, String label) {
				// Labels starting with CN go to the copy-number chromosome tab and all others to
				// the allelic one. For example, the copy-number chromosome tab is index 2, so
				// tabPanels[1], copyNumberChromosomePanel, holds its view.
				int tabIndex = tabbedPane.indexOfTab(label.startsWith("CN") ? COPY_NUMBER_TAB_TITLE : ALLELIC_TAB_TITLE);
				ContinuousComparisonPanel panel = (ContinuousComparisonPanel) tabPanels[tabIndex - 1].getComponent(0);
				tabbedPane.setSelectedIndex(tabIndex);
				panel.setLabel(target.getChromosomeName());
				// Both charts are panned to the same start and end so the upper and lower views
				// stay aligned on the region.
				panel.upperChart.getRange().panX(target.getStart(), target.getEnd());
				panel.lowerChart.getRange().panX(target.getStart(), target.getEnd());
			}
		};
		JPanel regionPanel = new JPanel();
		regionPanel.setLayout(new BoxLayout(regionPanel, BoxLayout.Y_AXIS));
		regionPanel.add(chartView);
		regionPanel.add(Box.createVerticalStrut(5));
		JPanel pvaluePanel = new JPanel();
		pvaluePanel.setLayout(new BoxLayout(pvaluePanel, BoxLayout.X_AXIS));
		pvaluePanel.add(model.modeSelector);
		pvaluePanel.add(Box.createHorizontalStrut(20));
		// The field edits model.settings, so a typed threshold goes straight into the model's
		// settings object.
		ModelTextField textField = new ModelTextField(model.settings);
		// Preferred, minimum and maximum sizes are equal so the horizontal BoxLayout neither
		// stretches nor shrinks the field.
		textField.setPreferredSize(new Dimension(100, 27));
		textField.setMinimumSize(new Dimension(100, 27));
		textField.setMaximumSize(new Dimension(100, 27));
		pvaluePanel.add(new JLabel("P-Value Threshold"));
		pvaluePanel.add(Box.createHorizontalStrut(5));
		pvaluePanel.add(textField);
		regionPanel.add(pvaluePanel);
		tabbedPane.add(regionPanel, "Regions");
		copyNumberGenomePanel = new JPanel();
		tabbedPane.add(copyNumberGenomePanel, "<html>Copy Number<br>Genome View</html>");
		copyNumberChromosomePanel = new JPanel();
		tabbedPane.add(copyNumberChromosomePanel, COPY_NUMBER_TAB_TITLE);
		if (model.hasAllelicImbalance) {
			allelicGenomePanel = new JPanel();
			tabbedPane.add(allelicGenomePanel, "<html>Allelic Events<br>Genome View</html>");
			allelicChromosomePanel = new JPanel();
			tabbedPane.add(allelicChromosomePanel, ALLELIC_TAB_TITLE);
		}
		refreshPanels();
		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(tabbedPane, BorderLayout.CENTER);
		setTitle(title);
		this.setIconImage(ImageResources.findImage(ProductInfo.getDistributionStatic()));
		this.setSize(DialogUtils.getClampedDialogSize(0.7, 0.6));
		this.setLocation(DialogUtils.getCenteredLocation(this));
		// Closing disposes only this window rather than ending the application.
		this.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
	}

	private void notifyModelChanged() {
		model.stateChanged(new ChangeEvent(this));
	}

	/**
	 * Replaces each tab's contents with fresh ContinuousComparisonPanels. The copy-number tabs
	 * show the classic and peaks views, and the allelic tabs show the LOH and allelic-imbalance
	 * views. The chromosome variants start on the first name in the model's label, and the
	 * listeners added here keep the new panels in step with later model changes.
	 */
	private void refreshPanels() {
		copyNumberGenomePanel.removeAll();
		copyNumberGenomePanel.setLayout(new BoxLayout(copyNumberGenomePanel, BoxLayout.Y_AXIS));
		final ContinuousComparisonPanel copyNumberGenomeView = new ContinuousComparisonPanel(model.getLabel(),
				model.getClassicView(), model.getPeaksView());
		copyNumberGenomePanel.add(copyNumberGenomeView);
		copyNumberChromosomePanel.removeAll();
		copyNumberChromosomePanel.setLayout(new BoxLayout(copyNumberChromosomePanel, BoxLayout.Y_AXIS));
		final ContinuousComparisonPanel copyNumberChromosomeView = new ContinuousComparisonPanel(model.getLabel(),
				model.getClassicView(), model.getPeaksView());
		copyNumberChromosomeView.setLabel(model.getLabel().getNames()[0]);
		copyNumberChromosomePanel.add(copyNumberChromosomeView);
		chartView.resizeColumnWidth(model.getComparisonType(), 1);
		if (model.hasAllelicImbalance) {
			allelicGenomePanel.removeAll();
			allelicGenomePanel.setLayout(new BoxLayout(allelicGenomePanel, BoxLayout.Y_AXIS));
			final ContinuousComparisonPanel allelicGenomeView = new ContinuousComparisonPanel(model.getLabel(),
					model.getLohView(), model.getAllelicImbalanceView());
			allelicGenomePanel.add(allelicGenomeView);
			allelicChromosomePanel.removeAll();
			allelicChromosomePanel.setLayout(new BoxLayout(allelicChromosomePanel, BoxLayout.Y_AXIS));
			final ContinuousComparisonPanel allelicChromosomeView = new ContinuousComparisonPanel(model.getLabel(),
					model.getLohView(), model.getAllelicImbalanceView());
			allelicChromosomeView.setLabel(model.getLabel().getNames()[0]);
			allelicChromosomePanel.add(allelicChromosomeView);
			// The views are final locals captured by the listener, so it updates the panels
			// created in this same call.
			model.addListener(new ChangeListener() {
				@Override
				public void stateChanged(ChangeEvent e) {
					allelicGenomeView.update(model.getLohView(), model.getAllelicImbalanceView());
					allelicChromosomeView.update(model.getLohView(), model.getAllelicImbalanceView());
				}
			});
		}
		// Tells the results table its data changed, so the Regions tab redraws from the model.
		chartView.getResultsModel().fireTableDataChanged();

		model.addListener(new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent e) {
				copyNumberChromosomeView.update(model.getClassicView(), model.getPeaksView());
				copyNumberGenomeView.update(model.getClassicView(), model.getPeaksView());
			}
		});
	}
}
