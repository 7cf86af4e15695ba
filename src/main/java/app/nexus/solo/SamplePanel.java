/*
 * Builds a two-column label and value form for one sample. It shows the editable name, clickable
 * processing-status links, read-only QC metric rows that are created only when the sample has the
 * matching data, one editable row per sample value, and an optional notes area. Rows that are not
 * created leave their field null; refreshValues goes through setFieldText, which skips null
 * fields, so it can run again after an edit changes the sample. Editing the name renames the
 * project and the sample folder, and editing a value row writes the attribute to the sample
 * descriptor.
 */
package app.nexus.solo;

import app.framework.ProductInfo;
import app.nexus.ProviderRegistry;
import app.nexus.ui.EditableTextPanel;
import app.nexus.ui.GenderField;
import app.util.AppException;
import app.util.HtmlUtil;
import app.ui.NumberFormats;
import bd.bratetix.settings.ui.SettingsDialog;
import nexus.data.Project;
import nexus.data.Sample;
import nexus.data.SampleQcMetrics;
import nexus.ui.options.FilterOptions;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Frame;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.Formatter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

public class SamplePanel extends JPanel {
    private JTextField sampleNameField;
    private JTextField statusField;
    private JTextField seqStatusField;
    private JTextField qualityField;
    /**
     * Each metric field below stays null unless buildLayout created its row for this sample.
     */
    private JTextField oneCopyGainField;
    private JTextField twoCopyGainField;
    private JTextField oneCopyLossField;
    private JTextField twoCopyLossField;
    private JTextField totalCnField;
    private JTextField manuallyAlteredField;
    private JTextField lohField;
    private JTextField lohPercentField;
    private JTextField mutationCountField;
    private JTextField ploidyField;
    private JTextField contaminationField;
    private JTextField pointMutationsField;
    private JTextField insertionsField;
    private JTextField deletionsField;
    private JTextField inversionsField;
    private JTextField seqVariantsField;
    private JTextField totalReadsField;
    private JTextField mappedReadsField;
    private JTextField usableReadsField;
    private JTextField mappedPercentField;
    private JTextField usablePercentField;
    private JTextField mtDnaLoadField;
    /**
     * Keyed by chip summary key, and holds only the keys whose value was non-null when the panel
     * was built. It stays null for unprocessed samples.
     */
    private Map<String, JTextField> copyNumberFields;
    private JTextField copyNumberRowField;
    private Sample sample;
    /**
     * Controls whether the name field and the value rows accept typing.
     */
    private boolean editable;
    private Frame parentFrame;
    
    public SamplePanel(Frame parentFrame, Sample sample, boolean editable, FilterOptions filterOptions) {
        this.sample=sample;
        this.editable=editable;
        this.parentFrame=parentFrame;
        buildLayout(filterOptions);
    }

    private void buildLayout(FilterOptions filterOptions) {
        // The label column takes its natural width, and after a 5 pixel gap the value column grows
        // with the panel.
        this.setLayout(new MigLayout("",  
			//Column constraints
			"[]5[grow]",
			// Row constraints
			""));
		this.setBorder(BorderFactory.createEmptyBorder(10, 10, 10,
				10));

	this.add(new JLabel("Sample Name"));
	
	sampleNameField = new JTextField(sample.getLabel());
	sampleNameField.setEditable(editable);
	sampleNameField.addKeyListener(new KeyAdapter() {
		public void keyReleased(KeyEvent e) {
			// Enter commits the name. A blank name throws AppException from the key listener
			// instead of saving.
			if (KeyEvent.VK_ENTER == e.getKeyCode()) {
				String sampleName = ((JTextField) e.getSource()).getText();
				if (sampleName != null
						&& !"".equals(sampleName.trim())) {
					saveSampleName(sampleName);
				} else {
					throw new AppException(
							"Please specify a valid sample name.");
				}
			}
		}
	});
	this.add(sampleNameField, "wrap, grow");

	// statusField exists only for samples with a processing type. updateStatusField skips it when
	// it was not created.
	if (sample.hasProcessingType()) {
		this.add(new JLabel("Status"));
		statusField = new JTextField(
				sample.isProcessed() ? "Processed" : "Unprocessed");
		statusField.setEditable(false);
		statusField.setForeground(Color.blue);
		// The hand cursor marks the field as a link. A click opens the settings dialog only while
		// the status is not "Unprocessed".
		statusField.addMouseListener(new MouseAdapter() {
			public void mouseEntered(MouseEvent e) {
				statusField.setCursor(Cursor
						.getPredefinedCursor(Cursor.HAND_CURSOR));
			}

			public void mouseExited(MouseEvent e) {
				statusField.setCursor(Cursor.getDefaultCursor());
			}

			public void mouseClicked(MouseEvent e) {
				openSettingsFile();

			}
		});
		this.add(statusField, "wrap, growx");
	}

	if (sample.hasAnalysis()) {
		this.add(new JLabel("Seq. Variation Status"));
		seqStatusField = new JTextField(
				sample.hasMutationSettings() ? "Processed"
						: "Unprocessed");
		seqStatusField.setEditable(false);
		seqStatusField.setForeground(Color.blue);
		seqStatusField.addMouseListener(new MouseAdapter() {
			public void mouseEntered(MouseEvent e) {
				seqStatusField.setCursor(Cursor
						.getPredefinedCursor(Cursor.HAND_CURSOR));
			}

			public void mouseExited(MouseEvent e) {
				seqStatusField.setCursor(Cursor.getDefaultCursor());
			}

			public void mouseClicked(MouseEvent e) {
				openMutationSettingsFile();

			}
		});
		this.add(seqStatusField, "wrap");
	}

	if (sample.isProcessed()) {
		
		         qualityField = createField("Quality");
		         
		         // Ploidy and contamination get rows only when the metrics hold a value.
		         if(sample.getQcMetrics().getPloidy()!=null){			 				
		        	 ploidyField = createField("Ploidy");	
		         }
		         
		         if(sample.getQcMetrics().getContaminationPercent()!=null){	
		        	 contaminationField = createField("Contamination %");	
		         }
		         
		         this.copyNumberFields = new HashMap<>();
		         // For example, with three summary fields where only index 1 has a null value, two
		         // rows are added and the map gets two keys.
		         for (int i=0; i<SampleQcMetrics.CHIP_SUMMARY_FIELDS.length; i++) {
		             if (sample.getQcMetrics().getChipSummaryValue(i) != null) {
		                 JTextField field = createField(SampleQcMetrics.CHIP_SUMMARY_FIELDS[i].key);
		                 copyNumberFields.put(SampleQcMetrics.CHIP_SUMMARY_FIELDS[i].key, field);
		             }
		         }
		         // A filter that is present appends "*", as in "One copy gain*". A null
		         // filterOptions never adds one.
		         oneCopyGainField     = createField("One copy gain" + asterisk(filterOptions != null && filterOptions.hasGainFilter()));
		         twoCopyGainField     = createField("Two or more copy gain" + asterisk(filterOptions != null && filterOptions.hasGainFilter()));
		         oneCopyLossField     = createField("One copy loss" + asterisk(filterOptions != null && filterOptions.hasLossFilter()));
		         twoCopyLossField     = createField("Two copy loss" + asterisk(filterOptions != null && filterOptions.hasLossFilter()));
		         totalCnField         = createField("Total CN aberrations" + asterisk(filterOptions != null && filterOptions.hasCopyNumberFilter()));
		         manuallyAlteredField = createField("Manually Altered");
		         // The LOH rows need "zygosity" data, and refreshValues checks the same condition
		         // before filling them.
		         if (sample.hasData("zygosity")) {
		             lohField = createField("LOH" + asterisk(filterOptions != null && filterOptions.hasAllelicFilter()));
		             lohPercentField = createField("% LOH" + asterisk(filterOptions != null && filterOptions.hasAllelicFilter()));
		         }
		         // The read-count rows exist only when read statistics are present, and
		         // refreshValues fills them under the same test.
		         if(sample.getQcMetrics().getReadStats()!=null) {
		             totalReadsField = createField("Total reads");
		             mappedReadsField = createField("Mapped reads");
		             mappedPercentField = createField("% Mapped");
		             usableReadsField = createField("Usable reads");
		             usablePercentField = createField("% Usable");
		             mtDnaLoadField = createField("Mt DNA load %");
		         };
	}
	
	// Sequence-variant rows need both an analysis and mutation settings, matching the condition
	// under which the status link reads "Processed".
	if (sample.hasAnalysis() && sample.hasMutationSettings()) {
		
		pointMutationsField   = createField("Point Mutations" + aberrationLabel(filterOptions, "Remove Point Mutations"));
		insertionsField       = createField("Insertions" + aberrationLabel(filterOptions, "Remove insertions"));
		deletionsField        = createField("Deletions" + aberrationLabel(filterOptions, "Remove Deletions"));
		inversionsField       = createField("Inversions" + aberrationLabel(filterOptions, "Remove Inversions"));
		seqVariantsField      = createField("Seq. Variants" + aberrationLabel(filterOptions, "Remove Other Seq. Variants"));
	}
	
	// Values are filled only when at least one of the metric blocks above was built.
	if (sample.isProcessed() || (sample.hasAnalysis() && sample.hasMutationSettings())) {
		refreshValues();
	}

	// Adds one editable row per entry of the sample values, in the map's iteration order. Keys and
	// values are cast to String.
	for (Iterator iter = sample.getValues().entrySet().iterator(); iter
			.hasNext();) {
		Map.Entry element = (Map.Entry) iter.next();
		addSettingRow((String) element.getKey(),
				(String) element.getValue());

	}
	
	// Restricted samples get a notes area whose Edit and Cancel buttons come from
	// EditableTextPanel. Saving writes the text back through writeNotes.
	if (sample.isRestricted()) {
	    String text = sample.readNotes();
	    EditableTextPanel editableTextPanel = new EditableTextPanel(text) {
	        protected boolean saveText(String text) {
	            sample.writeNotes(text);
	            return true;
	        }
	    };

	    this.add(new JLabel("Sample Notes"));
	    JTextArea notes = editableTextPanel.getTextArea();
		// In Swing's ScrollPaneConstants, 20 is VERTICAL_SCROLLBAR_AS_NEEDED and 31 is
		// HORIZONTAL_SCROLLBAR_NEVER.
		JScrollPane pane = new JScrollPane(notes, 20, 31);
	    pane.setBorder(BorderFactory.createLineBorder(
	            Color.DARK_GRAY, 1));
	    this.add(pane, "height 100, growx, wrap");
	    // The buttons span both columns on one right-aligned row, and the shared size group gives
	    // them equal width.
	    this.add(editableTextPanel.getEditButton(),  "span, split 2, align right, sizegroup bttn");
	    this.add(editableTextPanel.getCancelButton(), "sizegroup bttn");
	}
        
    }

    private String aberrationLabel(FilterOptions filterOptions, String opt) {
        // Asterisk when the filter options contain the named option, for example "Remove
        // Deletions" for the Deletions row.
        return asterisk(filterOptions != null && filterOptions.hasAnyOf(new String[] { opt }));
    }
    
    private String asterisk(boolean hasFilter) {
        if (hasFilter) {
            return "*";
        }
        
        return "";
    }
    
    /**
     * Adds a label and a read-only field as one form row. The order of calls therefore fixes the
     * row order.
     */
    private JTextField createField(String label) {
        this.add(new JLabel(label));
		JTextField textField = new JTextField();
		textField.setEditable(false);
		this.add(textField, "wrap, grow");
		return textField;
        
    }

    void addSettingRow(String rowName, String rowValue) {
       
        this.add(new JLabel(rowName));
        GenderField field = new GenderField() {
			// After the base validation, the value is saved. The finally block always resets the
			// text to the stored attribute, so the field shows what the sample holds even when
			// saving throws. Status, metric values and extra tabs are refreshed only when the
			// sample reports changes.
			public void validate(String factorName) {
				super.validate(factorName);
				boolean sampleChanged = false;
				try {
					saveSetting(getName(), getText());
					sampleChanged = sample.hasChanges();
				} finally {
					setText(sample.getAttribute(getName()));
					if (sampleChanged) {
						updateStatusField();
						refreshValues();
						SamplesTabPane.getInstance().removeExtraTabs();
					}
				}
			}
        };
        field.setText(rowValue);
        // Long values are wrapped at 80 characters in the tooltip.
        field.setToolTipText(HtmlUtil.wrapLines(80, rowValue));
        // The name doubles as the attribute key that validate reads through getName.
        field.setName(rowName);
        field.setEditable(this.editable);

        this.add(field, "wrap, grow");
    }

    private void saveSetting(String name, String value) { 
        // The comparison ignores case, so changing "Male" to "male" writes nothing. value must not
        // be null, because the method is called on it.
        if (value.equalsIgnoreCase(sample.getAttribute(name))) {
            return;
        }
        sample.putAttribute(name, value);
        sample.writeDescriptor("Update Factor Value");
    }

    private void openSettingsFile() {
        // The status text is what gates the dialog, so updateStatusField affects whether a click
        // opens anything.
        String status = statusField.getText();
        if (status != null && !"".equals(status)
                && !"Unprocessed".equals(status)) {
            String directoryPath = sample.getDirectoryPath();
            File settingsFile = new File(directoryPath + File.separator
                    + "settings.xml");
            SettingsDialog settingsDialog = new SettingsDialog(parentFrame,
                    settingsFile);
            settingsDialog.setVisible(true);
        }
    }

    private void openMutationSettingsFile() {
        String status = seqStatusField.getText();
        if (status != null && !"".equals(status)
                && !"Unprocessed".equals(status)) {
            // The provider is loaded before the mutation settings dialog opens.
            ProviderRegistry.getProvider().ensureLoaded();
            String directoryPath = sample.getDirectoryPath();
            File settingsFile = new File(directoryPath + File.separator
                    + "settings-mutation.xml");
            SettingsDialog settingsDialog = new SettingsDialog(parentFrame,
                    settingsFile);
            settingsDialog.setVisible(true);
        }
    }

    private void saveSampleName(String sampleName) {
        try {
            // The comparison ignores case, so "Tumor1" to "tumor1" does nothing. The finally block
            // still restores the field text.
            if (sample.getLabel().equalsIgnoreCase(sampleName)) {
                return;
            }
            // Renames the current project and the sample's folder in it, then points the sample at
            // that folder before relabelling it and the window.
            Project.getCurrent().renameProject(sampleName);
            File samples = Project.getCurrent().getSamplesDirectory();
            // If renaming the folder fails, the AppException leaves the sample's directory and
            // label unchanged.
            if (!new File(samples, sample.getLabel()).renameTo(new File(samples, sampleName)))
                throw new AppException("Could not rename directory " + new File(samples, sampleName).getPath());
            sample.setDirectory(new File(samples, sampleName));
            sample.setLabel(sampleName);
            if (parentFrame != null)
                parentFrame.setTitle(ProductInfo.getProductNameStatic() + " - " + sampleName);
        } finally {
            // Runs on every path, so after a no-op or an exception the field shows the label the
            // sample actually holds.
            sampleNameField.setText(sample.getLabel());
        }
    }

    void updateStatusField() {
        // The field is null for samples without a processing type, and that case is skipped.
        if (statusField != null) {
            statusField.setText(sample.isProcessed() ? "Processed" : "Unprocessed");
        }
    }

    void refreshValues() {
        SampleQcMetrics qcMetrics = sample.getQcMetrics();
        setFieldText(qualityField, qcMetrics.getQuality());
        setFieldText(ploidyField, qcMetrics.getPloidy());
        setFieldText(contaminationField, qcMetrics.getContaminationPercent());
        // Looks up each key's field, and keys that got no row yield null, which setFieldText
        // ignores.
        for (int i=0; i<SampleQcMetrics.CHIP_SUMMARY_FIELDS.length; i++) {
            Object object = qcMetrics.getChipSummaryValue(i);
            JTextField field =
                this.copyNumberFields == null ? null :
                this.copyNumberFields.get(SampleQcMetrics.CHIP_SUMMARY_FIELDS[i].key);
            if (this.copyNumberFields != null) {
                setFieldText(field, object);
            }
        }

        setFieldText(oneCopyGainField, qcMetrics.getOneCopyGain());
        setFieldText(twoCopyGainField, qcMetrics.getTwoOrMoreCopyGain());
        setFieldText(oneCopyLossField, qcMetrics.getOneCopyLoss());
        setFieldText(twoCopyLossField, qcMetrics.getTwoCopyLoss());
        setFieldText(totalCnField, qcMetrics.getTotalCnAberrations());
        if (manuallyAlteredField != null) {
            // Shows "YES" only for a processed, manually altered sample, and is blank otherwise.
            manuallyAlteredField.setText(qcMetrics.isManuallyAltered() && sample.isProcessed() ? "YES" : "");
        }

        if (sample.hasData("zygosity")) {
            setFieldText(lohField, qcMetrics.getLoh());
            setFieldText(lohPercentField, qcMetrics.getGenomeChangedPercent());
        }
        
        // The five sequence-variant rows take the one- to five-copy counts in order: point
        // mutations, insertions, deletions, inversions and other variants.
        setFieldText(pointMutationsField,   qcMetrics.getOneCopyCount());
        setFieldText(insertionsField, qcMetrics.getTwoCopyCount());
        setFieldText(deletionsField,  qcMetrics.getThreeCopyCount());
        setFieldText(inversionsField, qcMetrics.getFourCopyCount());
        setFieldText(seqVariantsField, qcMetrics.getFiveCopyCount());
        
        if (qcMetrics.getReadStats() != null) {
            setFieldText(totalReadsField, NumberFormats.NUMBER_FORMAT.format(qcMetrics.getReadStats().getTotal()));
            setFieldText(mappedReadsField, NumberFormats.NUMBER_FORMAT.format(qcMetrics.getReadStats().getFirstCount()));
            setFieldText(usableReadsField, NumberFormats.NUMBER_FORMAT.format(qcMetrics.getReadStats().getSecondCount()));
            // A NaN percentage, for example when there are no reads to divide by, is shown as
            // "N/A".
            setFieldText(mappedPercentField, qcMetrics.getReadStats().getFirstPercent().isNaN() ? "N/A" : NumberFormats.NUMBER_FORMAT.format(qcMetrics.getReadStats().getFirstPercent()));
            setFieldText(usablePercentField, qcMetrics.getReadStats().getSecondPercent().isNaN() ? "N/A" : NumberFormats.NUMBER_FORMAT.format(qcMetrics.getReadStats().getSecondPercent()));
            setFieldText(mtDnaLoadField, qcMetrics.getReadStats().getThirdPercent().isNaN() ? "N/A" : NumberFormats.NUMBER_FORMAT.format(qcMetrics.getReadStats().getThirdPercent()));
        }
    }
      
    private static void setFieldText(JTextField field, Object value) {
        // Rows that were never created are skipped, which lets refreshValues set every field
        // unconditionally.
        if (field != null) {
            field.setText(formatValue(value));
        }
    }

    private static String formatValue(Object value) {
        if (value == null) {
            return "";
        }

        if (value instanceof Float) {
            StringBuilder b = new StringBuilder();
            // Floats get two decimals with the US locale, so 0.5f becomes "0.50" with a dot
            // whatever the default locale is.
            new Formatter(b, Locale.US).format("%3.2f", value);
            return b.toString();
        }

        // Null was handled above as empty text. Other types use toString, so an Integer 42 shows
        // "42".
        return value.toString();
    }

}
