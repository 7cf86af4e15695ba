/*
 * Modal dialog that edits a DisplayOptions object in place through Apply and Cancel buttons. The
 * constructor builds the panel and centres the window, then snapshots the options to XML. Cancel
 * reads that snapshot back, undoing the panel's edits. Apply saves through OptionsManager and then
 * calls the onApply hook. Both buttons dispose the dialog.
 */
package app.nexus.ui.sampledrilldown;

import app.framework.ProductInfo;
import app.bratetix.ui.PlotPanel;
import nexus.data.BuildSource;
import nexus.ui.options.OptionsManager;
import bd.nexus.ui.options.DisplayOptions;
import nexus.ui.options.CopyNumberOptionsPanel;
import nexus.ui.options.DisplayOptionsPanel;
import nexus.ui.options.AbstractDisplayOptionsPanel;
import app.ui.ButtonBar;
import app.ui.DialogUtils;
import app.util.XmlUtils;

import java.awt.Frame;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.JDialog;

import org.w3c.dom.Node;

class DisplayOptionsDialog extends JDialog {
	private DisplayOptions options;
	private DisplayOptionsPanel optionsPanel;
	Node tempNode;

	public DisplayOptionsDialog(Frame frame, DisplayOptions options,
		int defaultVersion, boolean loggedIn) {
		super(frame);
		this.options = options;
		buildUi(defaultVersion, loggedIn);
		pack();
		setLocation(DialogUtils.getCenteredLocation(this));
		setModal(true);
		// onCancel restores from this node, so Cancel returns the options to their state when the
		// dialog opened.
		tempNode = options.toXml(XmlUtils.createDocument("temp"));
	}

	private DisplayOptionsPanel createOptionsPanel(int defaultVersion, boolean loggedIn) {
		DisplayOptionsPanel panel = new DisplayOptionsPanel(options, defaultVersion, loggedIn);
		// For any organism other than "Human", the copy-number value button is disabled.
		if (!BuildSource.getCurrentInstance().getOrganism().equals("Human"))
			panel.disableCnValueButton();
		return panel;
	}

	private void buildUi(int defaultVersion, boolean loggedIn) {
		setTitle("Display Options");
		Box content = Box.createVerticalBox();
		// Product code "NR" gets the copy-number panel, and every other product gets the panel
		// from createOptionsPanel.
		AbstractDisplayOptionsPanel optionsPanel =
			ProductInfo.isProductCode("NR") ?
				new CopyNumberOptionsPanel(options, defaultVersion, loggedIn) :
				createOptionsPanel(defaultVersion, loggedIn);

		content.add(optionsPanel);

		Box buttonBox = Box.createHorizontalBox();
		Action[] actions = {
			new AbstractAction("Apply") {
				private boolean applied = false;
				@Override
				public void actionPerformed(ActionEvent e) {
					// The flag makes Apply act only once per dialog, so a repeated click cannot
					// save again or call onApply a second time.
					if (!applied) {
						applied = true;
						((PlotPanel) optionsPanel).isActive();
						OptionsManager.getInstance().saveOptions(false);
						onApply();
						dispose();
					}
				}
			},
			new AbstractAction("Cancel") {
				@Override
				public void actionPerformed(ActionEvent e) {
					// The restore runs before dispose, so the options are back to their opening
					// values by the time the dialog closes.
					onCancel();
					dispose();
				}
			}
		};

		ButtonBar buttons = ButtonBar.createButtonBar(actions, true, 5);
		buttonBox.add(buttons);
		content.add(buttonBox);
		getContentPane().add(content);
	}

	//called after the options have been applied
	public void onApply() {}

	//restore options to what they were when the dialog was opened
	private void onCancel() {
		options.readXml(tempNode);
	}
}
