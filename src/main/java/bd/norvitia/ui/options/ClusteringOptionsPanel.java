/*
 * Lets the user edit three clustering configurations held in AppSettings: one for samples, one
 * used when the probe count exceeds a threshold, and a fallback for smaller probe sets.
 * initComponents replaces the widgets built by the field initializers with ones loaded from the
 * stored settings. The constructor must therefore call it before the tab builders lay out and wire
 * those widgets. Each tab attaches a listener that shows the cluster count only for K-Means.
 * isActive copies every widget value back into the same settings objects and reports whether any
 * of them changed.
 */
package bd.norvitia.ui.options;

import bratetix.settings.ClusteringSettings;
import app.bratetix.ui.PlotPanel;
import app.norvitia.settings.AppSettings;
import app.ui.BoundedIntModel;
import app.ui.IntField;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTabbedPane;

import net.miginfocom.swing.MigLayout;

public class ClusteringOptionsPanel extends PlotPanel {
	private static final String CLUSTER_COUNT_LABEL = "Cluster Count";
	
	/**
	 * Sample clustering widgets; these initial instances are replaced in initComponents before
	 * anything is laid out.
	 */
	JComboBox samplesAlgorithmBox = new JComboBox(ClusteringSettings.algorithms);
	IntField clusterCountField = new IntField(new BoundedIntModel(5, 2, Integer.MAX_VALUE));
	JComboBox samplesMetricBox = new JComboBox(ClusteringSettings.metrics);

	/**
	 * Probe-count threshold shown in the "For more than ... probes" row, bounded below by 0; the
	 * 500 default is overwritten by the stored threshold.
	 */
	IntField probeThresholdField = new IntField(new BoundedIntModel(500, 0, Integer.MAX_VALUE));
	
	/**
	 * The large-probe group has a count and a metric but no algorithm box; the Probes tab shows a
	 * fixed K-Means label instead.
	 */
	IntField probesClusterCountField = new IntField(new BoundedIntModel(5, 2, Integer.MAX_VALUE));
	JComboBox probesMetricBox = new JComboBox(ClusteringSettings.metrics);

	/**
	 * Fallback widgets are loaded from and written back to the small-probe settings object.
	 */
	JComboBox fallbackAlgorithmBox = new JComboBox(ClusteringSettings.algorithms);
	IntField fallbackClusterCountField = new IntField(new BoundedIntModel(5, 2, Integer.MAX_VALUE));
	JComboBox fallbackMetricBox = new JComboBox(ClusteringSettings.metrics);
	
	public ClusteringOptionsPanel() {
		// Must run first: the tab builders read the fields this replaces, and their listeners
		// capture whichever instances exist at that moment.
		initComponents();
		
		JTabbedPane tabbedPane = new JTabbedPane();
		tabbedPane.add(createSamplesPanel(), "Samples");
		tabbedPane.add(createProbesPanel(), "Probes");
		
		setLayout(new BorderLayout());
		add(tabbedPane, BorderLayout.CENTER);
	}
	
	private void initComponents() {
		app.norvitia.settings.ClusteringSettings clusteringSettings = AppSettings.getInstance().getClusteringSettings();
		
		samplesAlgorithmBox = new JComboBox(ClusteringSettings.algorithms);
		// The count model starts at the stored count, still bounded below by 2; loadFromSettings
		// below writes the same value again.
		clusterCountField = new IntField(new BoundedIntModel(clusteringSettings.getSampleClusteringSettings().getClusterCount(), 2, Integer.MAX_VALUE));
		samplesMetricBox = new JComboBox(ClusteringSettings.metrics);
		
		loadFromSettings(clusteringSettings.getSampleClusteringSettings(), samplesAlgorithmBox, this.clusterCountField, samplesMetricBox);

		probeThresholdField = new IntField(new BoundedIntModel(500, 0, Integer.MAX_VALUE));
		
		this.probesClusterCountField = new IntField(new BoundedIntModel(5, 2, Integer.MAX_VALUE));
		this.probesMetricBox = new JComboBox(ClusteringSettings.metrics);
		
		// Passing null for the algorithm box makes loadFromSettings load only the count and metric
		// for the large-probe group.
		loadFromSettings(clusteringSettings.getLargeProbeClusteringSettings(), null, probesClusterCountField, probesMetricBox);
		
		fallbackAlgorithmBox = new JComboBox(ClusteringSettings.algorithms);
		fallbackClusterCountField = new IntField(new BoundedIntModel(5, 2, Integer.MAX_VALUE));
		fallbackMetricBox = new JComboBox(ClusteringSettings.metrics);
		
		loadFromSettings(clusteringSettings.getSmallProbeClusteringSettings(), fallbackAlgorithmBox, fallbackClusterCountField, fallbackMetricBox);
		
		// The threshold is loaded last, replacing the 500 default set just above.
		probeThresholdField.getModel().setValue(clusteringSettings.getThreshold());
	}
	
	/**
	 * Copies one settings group into its widgets. A null algorithmBox leaves the algorithm
	 * untouched, while clusterCountField and metricBox are always written.
	 */
	private void loadFromSettings(ClusteringSettings clusteringSettings, JComboBox algorithmBox,
			IntField clusterCountField, JComboBox metricBox) {
		
		if(algorithmBox != null)
			algorithmBox.setSelectedItem(clusteringSettings.getAlgorithm());
		
		clusterCountField.getModel().setValue(clusteringSettings.getClusterCount());
		metricBox.setSelectedItem(clusteringSettings.getMetric());
	}
	
	private JPanel createProbesPanel() {
		String GAP = "gap 15";
		
		JPanel panel = new JPanel(new MigLayout());
		// "span, split 4" puts this label, the threshold field, the "probes use" label and the
		// separator in one full-width row.
		panel.add(new JLabel("For more than "), "span, split 4");
		panel.add(probeThresholdField, "w 50!, split 2");
		panel.add(new JLabel("probes use"));
		panel.add(new JSeparator());
		panel.add(new JLabel("Algorithm"), GAP);
		// Fixed text rather than a combo box, matching the null algorithm box used for this group.
		panel.add(new JLabel("K-Means"), "wrap");
		JLabel clusterCountLabel = new JLabel(CLUSTER_COUNT_LABEL);
		// "skip" leaves the first column empty so the label and field sit under the algorithm
		// column, and "split" keeps them in one cell.
		panel.add(clusterCountLabel, "skip,split");
		// Widens the field to 65 pixels while keeping its natural height.
		probesClusterCountField.setPreferredSize(new Dimension(65,probesClusterCountField.getPreferredSize().height));
		panel.add(probesClusterCountField, "wrap");
		panel.add(new JLabel("Metric"), GAP);
		panel.add(probesMetricBox, "growx, wrap");
		
		panel.add(new JLabel("Otherwise use"));
		panel.add(new JSeparator(), "span");
		panel.add(new JLabel("Algorithm"), GAP);
		panel.add(fallbackAlgorithmBox, "wrap");
		JLabel clusterCountLabel2 = new JLabel(CLUSTER_COUNT_LABEL);
		panel.add(clusterCountLabel2, "skip,split");
		fallbackClusterCountField.setPreferredSize(new Dimension(65,fallbackClusterCountField.getPreferredSize().height));
		panel.add(fallbackClusterCountField, "wrap");
		
		ActionListener fallbackAlgorithmListener = createAlgorithmListener(fallbackAlgorithmBox, clusterCountLabel2, fallbackClusterCountField);
		// Running the listener once with a null event sets the initial visibility for the loaded
		// algorithm; the listener never reads its event, so null is harmless.
		fallbackAlgorithmListener.actionPerformed(null);
		fallbackAlgorithmBox.addActionListener(fallbackAlgorithmListener);
		
		panel.add(new JLabel("Metric"), GAP);
		panel.add(fallbackMetricBox, "growx");
		
		return panel;
	}
	
	private JPanel createSamplesPanel() {
		JPanel panel = new JPanel(new MigLayout());
		panel.add(new JLabel("Algorithm"));
		panel.add(this.samplesAlgorithmBox, "wrap");
		JLabel clusterCountLabel = new JLabel(CLUSTER_COUNT_LABEL);
		panel.add(clusterCountLabel, "skip,split");
		this.clusterCountField.setPreferredSize(new Dimension(65,clusterCountField.getPreferredSize().height));
		panel.add(this.clusterCountField, "wrap");
		
		ActionListener actionListener = createAlgorithmListener(this.samplesAlgorithmBox, clusterCountLabel, clusterCountField);
		actionListener.actionPerformed(null);
		samplesAlgorithmBox.addActionListener(actionListener);
		
		panel.add(new JLabel("Metric"));
		panel.add(this.samplesMetricBox, "growx");
		
		return panel;
	}

	/**
	 * The returned listener compares the current selection's string to "K-Means". If they are
	 * equal, it shows the label and count field; any other selection hides both. A hidden count
	 * keeps its value, and isActive still writes it back.
	 */
	private ActionListener createAlgorithmListener(final JComboBox algorithm, final JLabel clusterCountLabel,
			final IntField clusterCountField) {
		ActionListener res = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				boolean selected = algorithm.getSelectedItem().toString().equals("K-Means");
				clusterCountLabel.setVisible(selected);
				clusterCountField.setVisible(selected);
			}
		};
		return res;
	}

	/**
	 * Commits rather than queries: it writes changed values into AppSettings and returns true if
	 * any group or the threshold changed, false if all matched.
	 */
	@Override
	public boolean isActive() {		
		boolean modified = false;
		
		app.norvitia.settings.ClusteringSettings clusteringSettings = AppSettings.getInstance().getClusteringSettings();
		
		// |= evaluates its right side every time, so all three groups are applied even after an
		// earlier one reports a change.
		modified |= applyClusterSettings(samplesAlgorithmBox, clusterCountField, samplesMetricBox, clusteringSettings.getSampleClusteringSettings());
		modified |= applyClusterSettings(null, probesClusterCountField, probesMetricBox, clusteringSettings.getLargeProbeClusteringSettings());
		modified |= applyClusterSettings(fallbackAlgorithmBox, fallbackClusterCountField, fallbackMetricBox, clusteringSettings.getSmallProbeClusteringSettings());
		
		// The threshold is compared and stored as an int.
		if(clusteringSettings.getThreshold() != this.probeThresholdField.getValue()) {
			clusteringSettings.setThreshold(this.probeThresholdField.getValue());
			modified = true;
		}
		
		return modified;
	}

	/**
	 * Any single difference, for example 6 in the count field against 5 stored, causes the
	 * algorithm (if a box is given), the count and the metric to be written from the widgets. The
	 * method returns true only in that case.
	 */
	private boolean applyClusterSettings(JComboBox algorithm, IntField clusterCount, JComboBox metric,
			ClusteringSettings settings) {
		boolean modified = false;
		
		// A null algorithm box removes the algorithm from both the comparison and the write.
		if(	(algorithm != null && !algorithm.getSelectedItem().equals(settings.getAlgorithm())) ||
			clusterCount.getValue() != settings.getClusterCount() ||
			!metric.getSelectedItem().equals(settings.getMetric())) {
			modified = true;
			
			if(algorithm != null)
				settings.setAlgorithm(algorithm.getSelectedItem().toString());
			settings.setClusterCount(clusterCount.getValue());
			settings.setMetric(metric.getSelectedItem().toString());
		}
		
		return modified;
	}

	@Override
	public String getLabel() {
		return "Clustering Options";
	}
}
