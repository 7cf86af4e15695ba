/*
 * Seeds two checkboxes and three numeric fields from constructor arguments, with each checkbox
 * enabling or disabling the fields that belong to its filter. Values are always read back through
 * the fields' models. On commit the five values are compared one by one with the project settings,
 * and if any differ, all five are written together.
 */
package bd.norvitia.ui.options;

import app.bratetix.ui.PlotPanel;
import app.norvitia.Project;
import app.norvitia.model.SampleModel;
import app.norvitia.settings.ProbeFilterSettings;
import app.ui.BoundedDoubleModel;
import app.ui.ModelTextField;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JSeparator;

import net.miginfocom.swing.MigLayout;

/**
 * Options panel for the two probe filters. isActive() stores any change in the project's probe
 * filter settings and deletes the filtered values file so it is not reused with the old filters.
 */
public class FilterProbesPanel extends PlotPanel {
	/**
	 * These are created in initComponents; the constructor relies on them existing before it sets
	 * values.
	 */
	private JCheckBox varianceCheckBox;
	private ModelTextField varianceField;
	private JCheckBox intensityCheckBox;
	private ModelTextField intensityField;
	private ModelTextField percentageField;
	
	/**
	 * Values are applied after the components exist. Enabled states are set explicitly because
	 * setSelected does not fire the checkboxes' action listeners.
	 */
	public FilterProbesPanel(boolean filterLowVariance, double lowVarianceThreshold, 
			boolean filterLowIntensity, double lowIntensityThreshold, 
			double lowIntensityPercentage) {
		
		initComponents();
		
		varianceCheckBox.setSelected(filterLowVariance);
		varianceField.getModel().setValue(lowVarianceThreshold);
		varianceField.setEnabled(varianceCheckBox.isSelected());
		
		intensityCheckBox.setSelected(filterLowIntensity);
		intensityField.getModel().setValue(lowIntensityThreshold);
		intensityField.setEnabled(intensityCheckBox.isSelected());
		
		percentageField.getModel().setValue(lowIntensityPercentage);
		percentageField.setEnabled(intensityCheckBox.isSelected());
	}
	
	private void initComponents() {
		// One left-aligned column, with rows ended by "wrap".
		setLayout(new MigLayout("", "[left]"));
		
		varianceCheckBox = new JCheckBox("Filter low variance probes");
		// The listener refers to varianceField, which is assigned below. This works because it
		// only reads the field when clicked, after initComponents has finished.
		varianceCheckBox.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				varianceField.setEnabled(varianceCheckBox.isSelected());
				
			}
		});
		// "split, span" shares the full row with the separator, which grows to fill the rest.
		add(varianceCheckBox, "split, span, gaptop 10");
		add(new JSeparator(), "growx, wrap, gaptop 10");
		add(new JLabel("Remove probes with variance less than: "), "gap 10");
		varianceField = new ModelTextField();
		// The field has a fixed 25-pixel height and a width between 10 and 100 pixels.
		varianceField.setPreferredSize(new Dimension(100, 25));
		varianceField.setMinimumSize(new Dimension(10, 25));
		varianceField.setMaximumSize(new Dimension(100, 25));
		
		add(varianceField, "span, growx, wrap");
		add(new JLabel("across selected samples."), "wrap, gap 10");		
		
		
		intensityCheckBox = new JCheckBox("Filter low intensity probes");
		intensityCheckBox.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				boolean enabled = intensityCheckBox.isSelected();
				intensityField.setEnabled(enabled);
				// The intensity threshold and the percentage form one filter, so one checkbox
				// governs both.
				percentageField.setEnabled(enabled);
				
			}
		});
		
		add(intensityCheckBox, "split, span, gaptop 10");
		add(new JSeparator(), "growx, wrap, gaptop 10");
		add(new JLabel("Remove probes having value below: "), "gap 10");
		intensityField = new ModelTextField();
		intensityField.setPreferredSize(new Dimension(100, 25));
		intensityField.setMinimumSize(new Dimension(10, 25));
		intensityField.setMaximumSize(new Dimension(100, 25));
		add(intensityField, "span, growx, wrap");
		add(new JLabel("for the specified percentage of all samples: "), "gap 10");
		
		// The percentage starts at 10.0 and is bounded to 0.0–100.0; the other two fields are
		// constructed without an explicit model.
		percentageField = new ModelTextField(new BoundedDoubleModel(10.0, 0.0, 100.0));
		percentageField.setPreferredSize(new Dimension(100, 25));
		percentageField.setMinimumSize(new Dimension(10, 25));
		percentageField.setMaximumSize(new Dimension(100, 25));
		
		add(percentageField, "span, growx, wrap");
	}
	
	@Override
	public boolean isActive() {
		// Settings come from the current project. Field values count even when their filter is
		// unchecked, so editing a disabled threshold still registers as a change.
		ProbeFilterSettings probeFilterSettings = Project.getInstance().getSettings().getProbeFilters();
		boolean requireNewUnitySource = false;

		// Compare selections and inputs with the current state of probe filter settings.
		if(isVarianceFilterSelected() != probeFilterSettings.getFilterProbes() ||
				getVarianceThreshold() != probeFilterSettings.getProbeVariance() ||
				isIntensityFilterSelected() != probeFilterSettings.getFilterLowIntensity() ||
				getIntensityThreshold() != probeFilterSettings.getLowIntensityThreshold() ||
				getPercentageThreshold() != probeFilterSettings.getLowIntensityPercentage()) {
			
			// At least one probe filter parameter was changed.
			requireNewUnitySource = true;
			
			// Save the new parameters.
			probeFilterSettings.setFilterProbes(isVarianceFilterSelected());
			// All five values are written even if only one differed, so the settings end up
			// matching the panel.
			probeFilterSettings.setProbeVariance(getVarianceThreshold());						
			probeFilterSettings.setFilterLowIntensity(isIntensityFilterSelected());						
			probeFilterSettings.setLowIntensityThreshold(getIntensityThreshold());						
			probeFilterSettings.setLowIntensityPercentage(getPercentageThreshold());
		}
		
		// Delete the filtered values file if probe filters changed
		if (requireNewUnitySource) {
			// The method returns false when nothing changed, and true when something changed and
			// the file is absent or was deleted. It returns false when something changed but
			// deletion failed, although the new settings are already stored.
			File unitySource = SampleModel.getInstance().getFilteredValuesFile();
			if (unitySource.exists()) {
				return unitySource.delete();
			}
			return true;
		}
		return false;
	}		
	
	@Override
	public String getLabel() {
		return "Filter Probes";
	}
	
	private boolean isVarianceFilterSelected() {
		return varianceCheckBox.isSelected();
	}
	
	private double getVarianceThreshold() {
		return varianceField.getModel().getValue();
	}
	
	private boolean isIntensityFilterSelected() {
		return intensityCheckBox.isSelected();
	}
	
	private double getIntensityThreshold() {
		return intensityField.getModel().getValue();
	}

	private double getPercentageThreshold() {
		return percentageField.getModel().getValue();
	}
}
