/*
 * Builds a collapsible pane for one SettingsStep. It shows an info icon carrying the step's
 * description as a tooltip, the step's property table when it has rows, and a table for the step's
 * current operation. When several operations exist, a combo switches between them, and each switch
 * swaps the operation table through showType.
 */
package bd.bratetix.settings.ui;

import bratetix.settings.SettingsStep;
import app.ui.ImageResources;
import app.ui.table.EditableTableModel;
import app.ui.table.PropertyModel;
import app.ui.table.StyledTable;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Arrays;

import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.JComboBox;
import javax.swing.JLabel;

import org.jdesktop.swingx.JXTaskPane;

public class SettingsTaskPane extends JXTaskPane
{
	private static final Icon INFO_ICON = ImageResources.loadImageIcon("info.png");
	
	private SettingsStep section;
	/**
	 * The operation table now shown; kept so showType can remove it before adding the next one.
	 */
	private StyledTable tablePanel;

	public SettingsTaskPane(String title, SettingsStep section) {
		setSpecial(true);
		setTitle(title);
		this.section = section;
		buildContent();
	}
	
	private void buildContent() {
		String description = section.getDescription();
		// An empty description gets no icon; the cursor turns into a hand only while it is over
		// the icon.
		if (!description.isEmpty()) {
			Box infoBox = Box.createHorizontalBox();
			infoBox.add(Box.createHorizontalGlue());
			final JLabel infoLabel = new JLabel(INFO_ICON);
			infoLabel.addMouseListener(new MouseAdapter() {
				@Override
				public void mouseEntered(MouseEvent e) {
					infoLabel.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
				}

				@Override
				public void mouseExited(MouseEvent e) {
					infoLabel.setCursor(Cursor.getDefaultCursor());
				}
			});
			infoLabel.setToolTipText(description);
			infoBox.add(infoLabel);
			add(infoBox);
		}

		PropertyModel propertyModel = section.getPropertyModel();
		if (propertyModel != null && propertyModel.getRowCount() > 0) {
			add(new StyledTable(propertyModel));
			add(Box.createRigidArea(new Dimension(5, 5)));
		}

		String[] typeNames = section.getOperationNames();
		if (typeNames.length == 0) {
			return;
		}

		Box typeBox = Box.createHorizontalBox();
		typeBox.add(new JLabel("Type: "));
		add(typeBox);
		
		// A single operation gets a plain label instead of a combo.
		if (typeNames.length == 1) {
			typeBox.add(new JLabel(typeNames[0]));
			showType(typeNames[0]);
		} else {
			JComboBox typeCombo = new JComboBox();
			for (String name : typeNames) {
				typeCombo.addItem(name);
			}

			String defaultType = section.getSettings().getName();
			// The step's current settings name is added when it is not among the operation names,
			// so it can still be selected and shown.
			if (!Arrays.asList(typeNames).contains(defaultType)) {
				typeCombo.addItem(defaultType);
			}
			typeCombo.setSelectedItem(defaultType);
			typeCombo.setEnabled(!section.isReadOnly());
			showType(defaultType);
			
			// The listener is added after the initial selection, so showType runs once for the
			// default rather than again on setSelectedItem.
			typeCombo.addItemListener(new ItemListener() {
				@Override
				public void itemStateChanged(ItemEvent e) {
					if (e.getStateChange() == ItemEvent.SELECTED) {
						showType((String) e.getItem());
					}
				}
			});
			typeBox.add(typeCombo);
		}
	}

	private void showType(String typeName) {
		if (tablePanel != null) {
			remove(tablePanel);
		}
		// The step switches operation before its settings are read, so the new table shows the
		// chosen type and takes the step's read-only flag.
		section.setOperation(typeName);
		EditableTableModel tableModel = section.getSettings().getTableModel();
		tableModel.setReadOnly(section.isReadOnly());
		tablePanel = new StyledTable(tableModel);
		add(tablePanel);
		revalidate();
	}
}
