/*
 * Opens a modal query dialog whose form splits samples into matched and unmatched groups. On Ok,
 * the form's label becomes a factor set to Yes on each matched sample and No on each unmatched
 * one. The loader held by the action is handed to a new form on every run, so setLoader must be
 * called before the action fires. The label field is rebuilt from the terms area and the event
 * type box whenever the selection changes or a key is typed.
 */
package bd.nexus.ui.action;

import app.nexus.NexusApp;
import app.nexus.ProjectManager;
import bd.nexus.action.ProjectAction;
import nexus.data.Sample;
import bd.nexus.tool.ConcordanceQueryTool;
import bd.nexus.ui.loader.ProjectSampleTableModel;
import app.ui.DialogUtils;
import app.ui.ApplicationUi;
import app.ui.NullTaskMonitor;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

public class MakeFactorAction extends ProjectAction {
	public MakeFactorAction() {
		super("Make Factor");
	}

	@Override
	protected boolean isActionEnabled() {
		// Enabled while the sample table has any rows.
		return 
			NexusApp.getInstance().getProjectView().getSampleTable().getRowCount() > 0;
	}

	public void actionPerformed(ActionEvent e) {
		JDialog optionsDialog = DialogUtils.createTitledDialog(
			ApplicationUi.getInstance().getMainFrame(), "Select files", true);
		optionsDialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		optionsDialog.getContentPane().setLayout(new BorderLayout());
		// A fresh panel is built on each run from the current loader field, which stays null until
		// setLoader is called.
		optionsDialog.getContentPane().add(new FactorQueryPanel(loader));
		optionsDialog.pack();
		optionsDialog.setLocation(
			DialogUtils.getCenteredOverLocation(
				ApplicationUi.getInstance().getMainFrame(), optionsDialog));
		optionsDialog.setModal(true);
		optionsDialog.setTitle("Query Panel");
		// Because the dialog is modal, this call blocks until it closes.
		optionsDialog.setVisible(true);	
	}
	
	public void setLoader(ProjectSampleTableModel loader) {
		this.loader= loader;
	}
	
	ProjectSampleTableModel loader;
	
	private static class FactorQueryPanel extends ConcordanceQueryTool.QueryFormPanel {
		public FactorQueryPanel(ProjectSampleTableModel loader) {
			super(loader);
			updateLabel();
			eventTypeBox.addActionListener(
				new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						updateLabel();
					}
				}
			);
			// Any key event refreshes the label, so the label follows the terms as the user edits
			// them.
			termsArea.addKeyListener(new KeyListener() {
				public void keyTyped(KeyEvent e) {
					updateLabel();
				}
				
				public void keyPressed(KeyEvent e) {
					updateLabel();
				}
				
				public void keyReleased(KeyEvent e) {
					updateLabel();
				}
			});
		}
		
		// The factor label is built from the query terms and the chosen event type
		private void updateLabel() {
			// For terms "TP53" and event type "Gain", the label becomes "TP53 Gain".
			String eventType = 
				(String)eventTypeBox.getSelectedItem();
			labelField.setText(
				termsArea.getText() + " " + eventType);
		}
		
		@Override
		protected void onOk() {
			JDialog dlg = (JDialog)getTopLevelAncestor();
			String label = labelField.getText();
			// Only an exactly empty label is rejected. A label built by updateLabel always
			// contains the separating space, so this triggers only if the field was cleared after
			// the last update.
			if (label.isEmpty()) {
				JOptionPane.showMessageDialog(dlg, "Label cannot be empty.");
				return;
			}
			ConcordanceQueryTool.ConcordanceGroups concDescr = buildGroups();
			// The dialog closes before the null check, so a null group result closes it with no
			// further change.
			dlg.dispose();
			if (concDescr == null) {
				return;
			}
			// An existing factor with this label is reused. Its values are overwritten for matched
			// and unmatched samples, and samples in neither list keep their old values.
			if (ProjectManager.getInstance().getProject().getFactor(label) == null) {
				NexusApp.getInstance().getProjectView().addFactor(label, new NullTaskMonitor());
				NexusApp.getInstance().getProjectView().getSampleTable().addFactor(label);
			}
			for (Sample sample : concDescr.matchedSamples) {
				sample.putAttribute(label, "Yes");
			}
			for (Sample sample : concDescr.unmatchedSamples) {
				sample.putAttribute(label, "No");
			}
			// Redraws the table so the new values show.
			NexusApp.getInstance().getProjectView().getSampleTable().fireTableDataChanged();
		}
	}
}
