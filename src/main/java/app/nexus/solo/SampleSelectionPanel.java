package app.nexus.solo;

import app.nexus.ProviderRegistry;
import app.nexus.io.FileSplitter;
import app.nexus.io.IlluminaFinalReportReader;
import bd.nexus.settings.ProcessSettings;
import bd.nexus.settings.custom.CustomDataType;
import app.ui.BackgroundTask;
import app.ui.ProgressHandler;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * {@link SingleFilePanel} implementation for results files that contain
 * multiple samples e.g. Illumina files or custom data types.
 */
public class SampleSelectionPanel extends SingleFilePanel {

	/**
	 * Used to select samples.
	 */
	private JComboBox sampleBox;

	/**
	 * The selected file type.
	 */
	private String organism;

	/**
	 * The column from which to read sample names.
	 */
	private String sampleColumn;

	/**
	 * The column name from which the "Sample Name" is read from formatted files
	 * e.g. Illumina.
	 */
	static final String SAMPLE_NAME_COLUMN = "Sample Name";

	/**
	 * Constructor.
	 */
	SampleSelectionPanel() {
	}

	@Override
	void initComponents() {
		super.initComponents();
		// update sample names when text is inserted into the file field
		fileField.getDocument().addDocumentListener(new DocumentListener() {
			// Only insertions trigger a reload. Deleting text keeps the current list, and every
			// insert starts a new background read of the file.
			public void insertUpdate(DocumentEvent e) {
				loadSamples();
			}

			public void removeUpdate(DocumentEvent e) {
			}

			public void changedUpdate(DocumentEvent e) {
			}
		});
		add(new JLabel("Sample"), "gapbefore 15px");
		sampleBox = new JComboBox();
		sampleBox.setMaximumRowCount(15);
		add(sampleBox);
	}

	/**
	 * Getter.
	 * 
	 * @return The selected sample, or null.
	 */
	String getSelectedSample() {
		return sampleBox.getSelectedItem() != null ? sampleBox.getSelectedItem()
				.toString()
				: null;
	}

	/**
	 * {@inheritDoc}.
	 */
	@Override
	public boolean isMultiSelect() {
		String sm = getSelectedSample();
		// A non-empty sample is needed on top of the base check, so the panel stays incomplete
		// until the background load has filled the box.
		return (super.isMultiSelect() && sm != null && !"".equals(sm));
	}

	/**
	 * Set the results file type.
	 * 
	 * @param organism
	 *            The results file type.
	 */
	void setOrganism(String organism) {
		this.organism = organism;
	}

	/**
	 * Load samples from the selected file.
	 */
	private void loadSamples() {

		BackgroundTask task = new BackgroundTask(this, false) {

			@Override
			protected Object doWork(ProgressHandler handler) {
				// Settings are keyed by the file type name. "Illumina" is always read directly,
				// other types list samples only when their settings are a CustomDataType, and
				// anything else gives an empty list.
				ProcessSettings settings = ProviderRegistry.getProvider()
						.getSettingsRegistry().getOrNull(organism);
				if ("Illumina".equals(organism)) {
					return readSampleNames();
				}
				if (settings instanceof CustomDataType) {
					return parseSamples(((CustomDataType) settings).getRecord());
				}
				return new String[0];
			}

			@Override
			protected void onFinished(boolean cancelled) {

				String[] samples = (String[]) getResult();
				// A non-empty array becomes the model with its first sample selected, because that
				// is how DefaultComboBoxModel starts.
				sampleBox.setModel(new DefaultComboBoxModel(samples));
			}
		};
		// Cleared before the read starts, so a sample from the previous file cannot stay selected
		// while loading.
		sampleBox.setModel(new DefaultComboBoxModel(new String[0]));
		task.start(false);
	}

	/**
	 * Read sample names from the selected file.
	 * 
	 * @return The sample names.
	 */
	private String[] readSampleNames() {

		IlluminaFinalReportReader fileReader = new IlluminaFinalReportReader(
				new File(getFilePath()));
		Set headers = fileReader.getHeaders();
		// Reset first so a file without either column does not keep the previous file's column.
		// "Sample ID" wins when both are present.
		sampleColumn = null;
		if (headers.contains(SAMPLE_ID_COLUMN)) {
			sampleColumn = SAMPLE_ID_COLUMN;
		} else if (headers.contains(SAMPLE_NAME_COLUMN)) {
			sampleColumn = SAMPLE_NAME_COLUMN;
		} else {
			return new String[0];
		}
		Iterator recs = fileReader.iterator();
		List<String> samples = new ArrayList<String>();
		while (recs.hasNext()) {
			Map<String, String> rec = (Map<String, String>) recs.next();
			String value = rec.get(sampleColumn);
			value = value.trim();
			// Keeps first-seen order and drops repeats, e.g. rows A, B, A give [A, B].
			if (!samples.contains(value)) {
				samples.add(value);
			}
		}
		return samples.toArray(new String[0]);
	}

	/**
	 * The name of the column holding the "Sample ID".
	 */
	static final String SAMPLE_ID_COLUMN = "Sample ID";

	/**
	 * Parse the sample names contained in the file.
	 * 
	 * @param format
	 *            The file format.
	 * @return The sample names.
	 */
	private String[] parseSamples(Map<String, String> format) {

		File file = new File(getFilePath());
		FileSplitter splitter = new FileSplitter(organism, format);
		List<String> names = splitter.getSampleNames(file);
		return names.toArray(new String[0]);
	}

	/**
	 * Getter.
	 * 
	 * @return The file label naming the sample column.
	 */
	String getFileLabel() {
		// e.g. "File Sample ID" after reading a file that has a "Sample ID" column.
		return "File " + sampleColumn;
	}
}
