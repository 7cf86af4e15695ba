/*
 * Collects a chromosome region, event, classification and notes in a dialog opened by showDialog.
 * The OK button stays disabled until an event is chosen. Pressing it validates the fields, clamps
 * the region to the chromosome length and writes the normalized text back into the region field
 * before closing. The caller checks showDialog's result and then reads the getters. createButtons,
 * run inside showDialog, creates the OK action that the event listener enables.
 */
package app.nexus.ui.sampledrilldown;

import genome.valregs.GenomicRange;
import app.ui.ButtonBar;
import app.ui.DialogUtils;
import app.util.InputException;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

/**
 * Panel to input a region with event, classification and notes.
 * Encapsulates the dialog presentation of values of {@link GenomicRange} and labels
 * for user input.
 */
public class RegionInputPanel extends JPanel {
	private JTextField regionField;
	private JComboBox eventBox, classificationBox;
	private JTextField notesField;
	
	private boolean confirmed = false;
	private Action okAction;
	
	public RegionInputPanel(String region, String[] events, String[] classifications, String notes) {
		buildLayout();
		
		regionField.setText(region);
		eventBox.setModel(new DefaultComboBoxModel(events));
		classificationBox.setModel(new DefaultComboBoxModel(classifications));
		notesField.setText(notes);
		// Cleared before the listener is attached, so this does not reach okAction.
		eventBox.setSelectedIndex(-1);
		eventBox.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// okAction only exists after createButtons, so this listener relies on showDialog
				// having run before the selection changes.
				okAction.setEnabled(eventBox.getSelectedIndex () >= 0);
			}
		});
	}

	private void buildLayout() {
		setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		// Labels sit right-aligned in the first column and fields grow in the second, with
		// 10-pixel gaps between rows.
		setLayout(new MigLayout("", "[right]5[grow]", "[]10[]"));
		
		regionField = new JTextField();
		add(new JLabel("Chromosome Region"));
		add(regionField, "grow,height 27!,wrap");
		
		eventBox = new JComboBox();
		add(new JLabel("Event"));
		add(eventBox, "grow,height 25!,wrap");
		
		classificationBox = new JComboBox();
		add(new JLabel("Classification"));
		add(classificationBox, "grow,height 25!,wrap");
		
		notesField = new JTextField();
		add(new JLabel("Notes"));
		add(notesField, "grow,height 25!,wrap");
	}
	
	public String getRegionText() {
		return regionField.getText();
	}
	
	public String getEvent() {
		Object selected = eventBox.getSelectedItem();
		return selected != null ?
				selected.toString() : null;
	}
	
	public String getClassification() {
		return classificationBox.getSelectedItem().toString();
	}
	
	public String getNotes() {
		return notesField.getText();
	}

	/**
	 * Checks the region text, then notes, then event, and throws an InputException naming the
	 * first field that fails. A valid range is clamped to 1..chromosome size, so for size 1000 the
	 * range 0-1500 becomes 1-1000, returned in compact form.
	 */
	private String buildRegion() throws InputException {
		String region = getRegionText();
		GenomicRange chromosome = null;
		String error = null;
		if (region == null || (chromosome = GenomicRange.parse(region)) == null) {
			error = "Chromosome Region";
		}
		else {
			String event = getEvent();
			String notes = getNotes();
			if (notes == null || notes.length() == 0) {
				error = "Notes";
			}
			else if (event == null || event.length() == 0) {
				error = "Event";
			}
		}
		if (error != null) {
			throw new InputException(error);
		}
		// adjust to chromosome range
		int len = GenomicRange.getChromosome(chromosome.getChromosome()).size;
		int start = chromosome.getStart() < 1 ? 1 : (int) chromosome.getStart();
		int end = chromosome.getEnd() > len ? len : (int) chromosome.getEnd();
		return new GenomicRange(chromosome.getChromosome(), start, end).toCompactString();
	}
	
	private JPanel createButtons(final JDialog dialog) {
		okAction = new AbstractAction("Ok") {
			@Override
			public void actionPerformed(ActionEvent e) {
				try {
					String region = buildRegion();
					// On success the field shows the normalized region, so getRegionText
					// afterwards returns it.
					regionField.setText(region);
				} catch (InputException err) {
					JOptionPane.showMessageDialog(dialog, "Input is invalid: " + err.getMessage());
					// Keeps the dialog open for correction, and confirmed stays false.
					return;
				}
				confirmed = true;
				dialog.dispose();
			}
		};
		okAction.setEnabled(false);
		Action cancelAction = new AbstractAction("Cancel") {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Cancel closes without setting confirmed.
				dialog.dispose();
			}
		};
		return ButtonBar.createButtonBar(new Action[] { okAction, cancelAction }, true, 5);
	}
	
	private boolean isConfirmed() {
		return confirmed;
	}
	
	/**
	 * Adds the panel and a new button bar to a titled dialog centered over owner. confirmed is
	 * read after setVisible returns and is true only if OK passed validation.
	 */
	public static boolean showDialog(Frame owner, RegionInputPanel regionPanel) {
		JDialog dialog = DialogUtils.createTitledDialog(owner, "Add Region", true);
		dialog.getContentPane().add(regionPanel);
		dialog.getContentPane().add(regionPanel.createButtons(dialog), BorderLayout.SOUTH);
		dialog.pack();
		dialog.setLocation(DialogUtils.getCenteredOverLocation(owner, dialog));
		dialog.setVisible(true);
		return regionPanel.isConfirmed();
	}
}
