package app.client.upload;

import nexus.data.Sample;
import app.ui.ButtonBar;
import app.ui.DialogUtils;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.border.EtchedBorder;

/**
 * A panel displaying options to uploading samples, in addition to the base data set that is always
 * uploaded.  These options include factors to include, probe level data, snps, and the sequence
 * variance data.  The "OK" and "Cancel" button in this panel controls whether or not the subsequent
 * upload takes place or not.
 */
public class UploadOptionsPanel extends JPanel {

	private JCheckBox probeLevelBox = new JCheckBox("probe level data");
	
	private JCheckBox snpsBox = new JCheckBox("including snps");
	
	private JCheckBox seqVarianceBox = new JCheckBox("including Seq. Variance data");
	
	/** Option to hide the names of the samples that will be included. */
	private JCheckBox hideNamesBox = new JCheckBox("Hide sample names");
	
	private boolean cancelled;
	
	/** List of factors available in the project with checkboxes to select or deselect the ones to be included. */
	private CheckBoxListPanel<String> factorPanel;
	
	private JDialog dialog;

	private boolean hasSeqVarianceData=false;
	
	
	/**
	 * Constructs an instance with the given factors and options.
	 * @param factors The factors available to select for upload.
	 * @param samples List of samples, checked for sequence variance data. 
	 */
	public UploadOptionsPanel(Set<String> factors, List<Sample> samples) {
		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		
		add(boxed(hideNamesBox));		
		add(Box.createVerticalStrut(3));
		
		JPanel panel = new JPanel();
		panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
		panel.add(boxed(new JLabel("   In addition to the basic data, upload")));
		
		Box row = Box.createHorizontalBox();
		row.add(probeLevelBox);
		row.add(Box.createHorizontalStrut(10));
		row.add(snpsBox);
		row.add(Box.createHorizontalGlue());
		
		panel.add(row);
		panel.add(boxed(seqVarianceBox));		
		// Starts unticked. It stays disabled unless at least one sample hasAnalysis().
		seqVarianceBox.setSelected(false);

		for(Sample sample: samples) {
			if (sample.hasAnalysis()) {
				hasSeqVarianceData = true;
				break;
			}
		}

		if (!hasSeqVarianceData) {
			seqVarianceBox.setEnabled(false);			
		}
		
		panel.setBorder(BorderFactory.createEtchedBorder(EtchedBorder.RAISED));
		
		add(panel);
		
		// SNPs is enabled only while probe level is ticked. Unticking probe level also clears
		// SNPs, so SNPs is never reported selected without probe level.
		snpsBox.setEnabled(false);
		snpsBox.setForeground(Color.red);
		
		probeLevelBox.addActionListener(new ActionListener(){
			@Override
			public void actionPerformed(ActionEvent e) {
				if (probeLevelBox.isSelected())
					snpsBox.setEnabled(true);
				else {
					snpsBox.setSelected(false);
					snpsBox.setEnabled(false);
				}
			}
		});

		add(Box.createVerticalStrut(3));
		
		// With no factors, no factor panel is built and getSelectedFactors returns an empty list.
		if (!factors.isEmpty()) {
			factorPanel = new CheckBoxListPanel<String>(factors);
			factorPanel.setBorder(BorderFactory.createTitledBorder(
				BorderFactory.createEtchedBorder(EtchedBorder.RAISED), 
				"Factors to store"
			));
			
			add(factorPanel);
		}
	
		setBorder(BorderFactory.createEmptyBorder(3, 1, 0, 1));
		
		AbstractAction cancelAction = new AbstractAction("Cancel") {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Cancel and OK only hide the modal dialog, which returns control from showDialog.
				// The caller then reads cancelled.
				cancelled = true;				
				dialog.setVisible(false);
			}			
		};
	
		AbstractAction okAction = new AbstractAction("OK") {
			@Override
			public void actionPerformed(ActionEvent e) {
				cancelled = false;
				dialog.setVisible(false);
			}
		};
		add(ButtonBar.createButtonPanel(new Action[] { okAction, cancelAction }, true, 10));
	}
	

	/**
	 * Blocks until the dialog is hidden, because it is modal, so the options must be read only
	 * after this returns. Each call builds a new dialog.
	 */
	public void showDialog(JFrame parent) {
		dialog = new JDialog(parent, "Upload Files", true);
		dialog.getContentPane().add(this);
		dialog.pack();
	
		Dimension max = DialogUtils.getClampedDialogSize(0.3, 0.7);
		Dimension size = dialog.getSize();
		// Width is always the clamped maximum. Height is the packed height, capped at the clamped
		// maximum.
		int height = (size.height < max.height) ? size.height : max.height;
		dialog.setSize(new Dimension(max.width, height));

		DialogUtils.centerWindowOver(parent, dialog);		
		dialog.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				// Closing the window counts as Cancel. Without this, cancelled would keep its last
				// value, false by default.
				cancelled = true;
			}			
		});
		
		dialog.setVisible(true);
	}
	
	public boolean isProbeLevelSelected() {
		return probeLevelBox.isSelected();
	}

	public boolean isSnpsSelected() {
		return snpsBox.isSelected();
	}
	
	public boolean isSeqVarianceSelected() {
		return seqVarianceBox.isSelected();
	}
	
	public boolean isCancelled() {
		return cancelled;
	}
	
	public boolean isNamesHidden() {
		return hideNamesBox.isSelected(); 
	}


	public List<String> getSelectedFactors() {
		if (factorPanel == null)
			return Collections.EMPTY_LIST; 
		return factorPanel.getSelectedItems();
	}
	
	
	/**
	 * Returns a horizontal box with the component aligned to the left.
	 */
	private Box boxed(JComponent c) {
		Box box = Box.createHorizontalBox();
		box.add(c);
		box.add(Box.createHorizontalGlue());
		return box;
	}
	
		
	/**
	 * An "All" checkbox, along with a new set of checkbox items below to select
	 * individual items. If "All" is selected, all of the items are selected. If
	 * all of the items are selected, then the All checkbox is selected. The
	 * selected items can be retrieved with {@link #getSelectedItems()}. The
	 * type param of the panel is the type of the item corresponding to each
	 * checkbox.
	 */
	private class CheckBoxListPanel<T> extends JPanel {
		/** The items and their associated checkboxes. */
		private LinkedHashMap<T, JCheckBox> boxes;
		
		/** The "All" checkbox */
		JCheckBox allBox;
	
		/**
		 * Constructs a new panel where the checkboxes are labeled with each item.
		 * 
		 * @param dates the items to use as checkbox labels
		 */
		private CheckBoxListPanel(Collection<T> dates) {
			// The linked map keeps items in the order given, so getSelectedItems returns them in
			// construction order.
			boxes = new LinkedHashMap<T, JCheckBox>(dates.size() * 2);
			setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
			allBox = new JCheckBox("All", true);
			JPanel scrollPanel = new JPanel();
			scrollPanel.setLayout(new BoxLayout(scrollPanel, BoxLayout.Y_AXIS));
			// Keeps "All" ticked only while every item is ticked. Any unticked item clears it.
			ActionListener listener = new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					boolean allSelected = true;
					for (JCheckBox box : boxes.values()) {
						if (!box.isSelected()) {
							allSelected = false;
							break;
						}
					}
					allBox.setSelected(allSelected);
				}
			};
			
			for (T date : dates) {
				// Every item starts ticked, so by default all factors are included.
				JCheckBox box = new JCheckBox(date.toString(), true);
				box.addActionListener(listener);
				boxes.put(date, box);
				
				scrollPanel.add(box);
			}
			
			add(boxed(allBox));
			add(new JScrollPane(scrollPanel));
			
			// Ticking or unticking "All" applies to every item. setSelected fires no action event,
			// so the per-item listener does not run again here.
			allBox.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					for (JCheckBox box : boxes.values()) {
						box.setSelected(allBox.isSelected());
					}
				}
			});
		}
		
		/**
		 * Returns a list of the items currently selected with the checkboxes.
		 * 
		 * @return list of the items that correspond to currently
		 * selected checkboxes in the panel
		 */
		private ArrayList<T> getSelectedItems() {
			ArrayList<T> selected = new ArrayList<T>(boxes.size());
			for (T date : boxes.keySet()) {
				if (boxes.get(date).isSelected()) 
					selected.add(date);
			}
			
			return selected;
		}
	
	}
}
