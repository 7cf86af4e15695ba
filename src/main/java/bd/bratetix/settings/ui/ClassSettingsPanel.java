/*
 * Builds a vertical stack of collapsible task panes for one Setting. The first, highlighted pane
 * holds the setting's own table and appears only when that table has rows; after it comes one
 * SettingsTaskPane per option that is not hidden. The read-only flag is pushed into the setting
 * and its options before the panes are made.
 */
package bd.bratetix.settings.ui;

import bratetix.settings.Setting;
import bratetix.settings.SettingsStep;
import app.ui.table.EditableTableModel;
import app.ui.table.StyledTable;

import java.util.Set;

import javax.swing.BoxLayout;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import org.jdesktop.swingx.JXTaskPane;
import org.jdesktop.swingx.JXTaskPaneContainer;

public class ClassSettingsPanel extends JPanel 
{
	private Setting setting;
	private JXTaskPaneContainer taskPaneContainer;
	private boolean readOnly;
	
	public ClassSettingsPanel(Setting setting, boolean readOnly) {
		this.setting = setting;
		this.readOnly = readOnly;

		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		buildPanes();
	}
	
	/**
	 * Everything is removed and rebuilt because the existing tables were built with the old flag;
	 * revalidate makes the layout pick up the new children.
	 */
	public void makeReadOnly() {
		readOnly = true;
		removeAll();
		buildPanes();
		revalidate();
	}

	private void buildPanes() {
		taskPaneContainer = new JXTaskPaneContainer();
		add(new JScrollPane(taskPaneContainer));

		EditableTableModel model = setting.setReadOnly(readOnly);
		if (model.getRowCount() > 0) {
			JXTaskPane taskPane = new JXTaskPane();
			taskPane.setSpecial(true);
			taskPane.setTitle(setting.getDisplayName());
			// The pane starts collapsed when the setting is valid and open when it is not.
			taskPane.setCollapsed(setting.isValid());
			taskPane.add(new StyledTable(model));
			taskPaneContainer.add(taskPane);
		}

		String[] optionNames = setting.getOptionNames();
		if (optionNames == null) {
			setting.getOptionNames();
		}
		Set<String> topLevelOpenNames = setting.getKeys();
		for (String optionName : optionNames) {
			SettingsStep option = setting.getOption(optionName);
			// An option already marked read-only keeps that state; only the others take this
			// panel's flag.
			if (!option.isReadOnly()) {
				option.setReadOnly(readOnly);
			}
			if (!option.isHidden()) {
				JXTaskPane taskPane = new SettingsTaskPane(optionName, option);
				taskPaneContainer.add(taskPane);
				taskPane.setCollapsed(topLevelOpenNames.contains(optionName));
			}
		}
	}
}
