/*
 * Builds the comparison window: a tabbed pane and a control strip with mode, p-value and
 * differential threshold fields. The Regions table comes first, then the Genome and Chromosome
 * plots; a circular plot is inserted second when a query is given. All tabs share one
 * QValueStatistic, the two threshold models and one ComparisonSelector, so edits in the control
 * strip reach every view. Choosing a region in the table jumps to the Chromosome tab through
 * showChromosome. The control strip hides while the circular plot tab is selected.
 */
package bd.nexus.ui.comparison;

import genome.valregs.GenomicRange;
import app.framework.ProductInfo;
import app.framework.license.LicenseManager2;
import app.nexus.query.QueryResult;
import nexus.ui.options.OptionsManager;
import app.ui.BoundedDoubleModel;
import app.ui.DialogUtils;
import app.ui.ImageResources;
import app.ui.ModelTextField;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class ComparisonWindowPanel extends JPanel {

	private static final String REGIONS_TAB = "Regions";
	private static final String GENOME_TAB = "Genome";
	private static final String CHROMOSOME_TAB = "Chromosome";
	private static final String CIRCULAR_TAB = "Circular Plot";

	private JTabbedPane tabbedPane;
	private ProfileComparison profile;
	private CircularPlotPanel circularPlot;
	private ComparisonPanel comparisonPanel;
	/**
	 * Package-private; onTabChanged hides it while the circular plot tab is showing.
	 */
	JPanel controlPanel;

	/**
	 * The window fills 75% of the screen. Closing it cancels the regions panel's running task.
	 */
	public static JFrame createFrame(ProfileComparison data,
			QueryResult query, String queryLabel, String title) {
		final ComparisonWindowPanel panel = new ComparisonWindowPanel(data, query,
				queryLabel, title);
		final JFrame window = new JFrame(data.getSource().getName());
		window.setSize(DialogUtils.getClampedScreenSize(0.75, 0.75));
		// The centre is computed after setSize so that it uses the final window size.
		Point location = DialogUtils.getComponentCenterLocation(window);
		// Shifted 20 pixels right and down from the centred position.
		location.x += 20;
		location.y += 20;
		window.setLocation(location);
		window.setIconImage(ImageResources.findImage(ProductInfo
				.getDistributionStatic()));
		window.getContentPane().add(panel);
		window.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				panel.comparisonPanel.cancelCalculation();
			}
		});
		return window;
	}

	@SuppressWarnings("serial")
	private ComparisonWindowPanel(ProfileComparison data, QueryResult query,
			String queryLabel, String title) {
		// Without a query the circular plot is never built, so circularPlot stays null.
		final boolean hasQuery = query != null;
		this.profile = data;

		// getPlot() stays null until profile.initPlot() has run.
		QValueStatistic statistic = new QValueStatistic(profile.getPlot());
		tabbedPane = new JTabbedPane();
		double pvalThreshold = OptionsManager.getInstance()
				.getComparisonOptions().getSigPValue();
		// Both threshold models start from the saved comparison options; the text fields below
		// edit them, and all views read the same models.
		final BoundedDoubleModel pvalueModel = new BoundedDoubleModel(
				pvalThreshold);
		double differentialThreshold = OptionsManager.getInstance()
				.getComparisonOptions().getMinDiffThreshold();
		final BoundedDoubleModel differentialModel = new BoundedDoubleModel(
				differentialThreshold);
		ProbeComparison filter = profile.buildFilter();
		// Falls back to a ProbeComparison over the whole profile when buildFilter gives none.
		if (filter == null) {
			filter = new ProbeComparison(profile);
		}
		// comparisonPanel is still null until the next statement assigns it, so the check covers a
		// rebuildRows call made before then.
		final ComparisonTableModel model = new ComparisonTableModel(statistic,
				pvalueModel, differentialModel, filter, hasQuery) {
			@Override
			protected void rebuildRows() {
				if (comparisonPanel != null) {
					comparisonPanel.cancelCalculation();
				}
			}
		};
		// Assigning the field inside add gives createFrame's close handler and rebuildRows a
		// reference to the regions panel.
		tabbedPane.add(REGIONS_TAB,
				comparisonPanel = new ComparisonPanel(profile, model, hasQuery) {
					@Override
					public void showRegion(GenomicRange range, String key) {
						// A region picked in the table switches from the Regions tab to the
						// Chromosome tab.
						ComparisonWindowPanel.this.showChromosome(range, key);
					}
				});
		SampleComparisonPanel copyNumber = new SampleComparisonPanel(statistic);
		// Insertion order is kept. Copy Number is always present; the names here must match the
		// modes used in showChromosome.
		LinkedHashMap tracks = new LinkedHashMap();
		tracks.put("Copy Number", copyNumber);
		if (profile.hasAlleleImbalance()) {
			tracks.put("Allelic Ratio", new AllelicImbalanceTrack(statistic));
		}
		// The variant track needs both variant data and export permission.
		if (profile.hasSeqVariant() && LicenseManager2.isExportAllowed()) {
			tracks.put("Seq. Variant Regions", new VariantComparisonPanel(
					statistic));
		}
		final ComparisonSelector selector = new ComparisonSelector(tracks);
		// A query adds the circular plot as the second tab, which shifts the later tab indexes.
		if (!hasQuery) {
			tabbedPane.add(GENOME_TAB, new GenomePanel(selector, pvalueModel,
					differentialModel));
			tabbedPane.add(CHROMOSOME_TAB, new ComparisonGraph(selector,
					pvalueModel, differentialModel));
		} else {
			circularPlot = new CircularPlotPanel(selector, pvalueModel,
					differentialModel, model, query, queryLabel, title);
			tabbedPane.add(CIRCULAR_TAB, circularPlot);
			tabbedPane.add(GENOME_TAB, new GenomePanel(selector, pvalueModel,
					differentialModel));
			tabbedPane.add(CHROMOSOME_TAB, new ComparisonGraph(selector,
					pvalueModel, differentialModel));
		}
		setLayout(new BorderLayout());
		add(tabbedPane, BorderLayout.CENTER);
		this.controlPanel = new JPanel();
		// Raw combo box; its item strings are passed to model.setMode unchanged.
		JComboBox modeBox = new JComboBox(new String[] { "Classic", "Combined",
				"Peaks Only" });
		modeBox.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Only "Peaks Only" passes table rows to the selector; other modes pass an empty
				// list. Rows are read after setMode, so they follow the new mode.
				String value = (String) ((JComboBox) e.getSource())
						.getSelectedItem();
				model.setMode(value);
				List results = new ArrayList();
				if ("Peaks Only".equals(value)) {
					for (int i = 0; i < model.getRowCount(); i++) {
						results.add(model.getRow(i));
					}
				}
				selector.setResults(results);
			}
		});
		controlPanel.add(modeBox);
		controlPanel.add(new JLabel("     P-Value Threshold"));
		ModelTextField pvalueField = new ModelTextField(pvalueModel);
		pvalueField.setPreferredSize(new Dimension(40, pvalueField
				.getPreferredSize().height));
		controlPanel.add(pvalueField);
		controlPanel.add(new JLabel("     Differential Threshold"));
		ModelTextField differentialField = new ModelTextField(
				differentialModel);
		differentialField.setPreferredSize(new Dimension(40, differentialField
				.getPreferredSize().height));
		controlPanel.add(differentialField);
		// This label marks the differential threshold as a percentage.
		controlPanel.add(new JLabel("%    "));
		// The progress panel belongs to the regions panel but sits in the shared control strip.
		controlPanel.add(comparisonPanel.getProgressPanel());
		add(controlPanel, BorderLayout.SOUTH);
		// Added after all tabs exist, so adding the tabs above never calls onTabChanged.
		tabbedPane.addChangeListener(new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent event) {
				onTabChanged();
			}
		});
	}

	/**
	 * circularPlot is null without a query, so this branch then never matches. The plot refreshes
	 * each time its tab is chosen and hides the shared controls.
	 */
	private void onTabChanged() {
		if (tabbedPane.getSelectedComponent() == circularPlot) {
			circularPlot.refresh();
			controlPanel.setVisible(false);
		} else {
			controlPanel.setVisible(true);
		}
	}

	private void showChromosome(GenomicRange range, String key) {
		// Looked up by title because the tab's index depends on whether a query exists.
		int index = tabbedPane.indexOfTab(CHROMOSOME_TAB);
		ComparisonGraph comparison = (ComparisonGraph) tabbedPane
				.getComponentAt(index);
		// When this changes the selection it fires onTabChanged, which shows the control strip
		// because the Chromosome tab is not the circular plot.
		tabbedPane.setSelectedIndex(index);
		String mode = "Copy Number";
		// Allelic imbalance and LOH open the Allelic Ratio track; every other key, including
		// Seq.Variant, opens Copy Number.
		if (ProfileComparison.ALLELIC_IMBALANCE.equals(key)
				|| ProfileComparison.LOH.equals(key)) {
			mode = "Allelic Ratio";
		}
		// mode names a key of the tracks map; the Allelic Ratio track is present only when
		// profile.hasAlleleImbalance() was true at construction.
		comparison.navigateTo(range, mode);
	}

}
