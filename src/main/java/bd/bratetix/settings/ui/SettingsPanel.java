/*
 * Shows a settings dialog body that groups settings registries by data type, lets the user pick a
 * type per registry and edit its options, and writes the choices to XML. Without a file, each
 * registry is loaded from its own store and shown in a tab, or alone when there is one, with Load,
 * Default, Save, Done and Cancel. With a file, only the selector for the file's type is shown,
 * with its combo disabled, plus Set as Current and Close. The entries array is the state every
 * action walks in order, so entries[i] pairs registries[i] with its selected type when saving.
 */
package bd.bratetix.settings.ui;

import bratetix.settings.Setting;
import bratetix.settings.SettingsRegistry;
import bratetix.settings.SettingsIO;
import app.norvitia.settings.DataTypeRegistry;
import app.nexus.ProviderRegistry;
import app.nexus.ui.LabelConstants;
import app.ui.FileDialogs;
import app.util.AppException;
import app.util.PropertyStore;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * Presents a graphical settings panel that can be used to load and save setting
 * files. This class provides a general settings panel that clients can use for
 * all data types.
 */
public class SettingsPanel extends JPanel {	
	/**
	 * Key in the UI settings file under which the directory last browsed by Load or Save is kept,
	 * so the next chooser starts there.
	 */
	private static final String BROWSE_DIR_KEY = "settings.browse.dir";
	/**
	 * Label for copy number data types.
	 */
	public static final String COPY_NUMBER_LABEL = "Copy Number";
	/**
	 * Label for sequence variation data types.
	 */
	public static final String SEQ_VARIATION_LABEL = "Seq. Variation";
	/**
	 * Label for expression results data types.
	 */
	public static final String EXP_RESULTS_LABEL = "Exp. Results";

	private JDialog owner;
	private JButton saveButton;
	private JButton closeButton;
	/**
	 * True when a file was passed in; it switches the panel into the file view and makes the
	 * detail tables read-only.
	 */
	private boolean fromFile;
	private SettingsEntry[] entries;
	private JTabbedPane tabbedPane;
	private Document document;
	private File sourceFile;

	/**
	 * Creates a new settings panel shown in the given dialog.
	 * 
	 * @param owner  the dialog containing this panel
	 * @param file  the settings file to load, or null
	 */
	public SettingsPanel(JDialog owner, File file) {
		this.owner = owner;
		sourceFile = file;
		fromFile = (file != null);

		// With a provider, an entry is built for each of the three registries that has at least
		// one name, in the fixed order copy number, sequence variation, expression results; an
		// empty registry gets no tab.
		if (ProviderRegistry.getProvider() != null) {
			ArrayList<SettingsEntry> sets = new ArrayList<SettingsEntry>(3);
			SettingsRegistry copyNumberSettings = ProviderRegistry.getProvider().getSettingsRegistry();
			if (copyNumberSettings.getNames().length > 0) {
				sets.add(new SettingsEntry(copyNumberSettings, COPY_NUMBER_LABEL));
			}
			SettingsRegistry seqVariationSettings = ProviderRegistry.getProvider().getMutationSettings();
			if (seqVariationSettings.getNames().length > 0) {
				sets.add(new SettingsEntry(seqVariationSettings, SEQ_VARIATION_LABEL));
			}
			SettingsRegistry expResultsSettings = ProviderRegistry.getProvider().getExpResultsProvider();
			if (expResultsSettings.getNames().length > 0) {
				sets.add(new SettingsEntry(expResultsSettings, EXP_RESULTS_LABEL));
			}
			entries = sets.toArray(new SettingsEntry[0]);
		} else {
			// no provider: use a default registry
			entries = new SettingsEntry[1];
			// Without a provider a single default registry is used with an empty label; with one
			// entry no tabs are built, so the label is not shown.
			entries[0] = new SettingsEntry(new DataTypeRegistry(), "");
		}

		buildUi();
	}

	private void buildUi() {
		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

		for (int i = 0; i < entries.length; ++i) {
			SettingsEntry entry = entries[i];
			// Selectors must exist before the buttons, whose actions reach them through entries;
			// in file view the combo starts disabled and the registry is not loaded from its
			// store, since loadFile fills it.
			entry.selector = new DataTypeSelector(fromFile, entry.registry);
			if (!fromFile) {
				entry.registry.load();
				entry.selector.setSelectedType(entry.registry.getSelectedType());
			}
		}

		JButton loadButton = new JButton(new AbstractAction("Load") {
			@Override
			public void actionPerformed(ActionEvent e) {
				JFileChooser fc = new JFileChooser();
				fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
				fc.setDialogTitle("Select Settings File");
				fc.setFileFilter(FileDialogs.xmlFilter);
				// start in the last browsed directory
				String path = PropertyStore.getProperty(LabelConstants.UI_SETTINGS_FILE, BROWSE_DIR_KEY);
				if (path != null) {
					fc.setCurrentDirectory(new File(path));
				}
				if (JFileChooser.APPROVE_OPTION == fc.showOpenDialog(owner)) {
					File file = fc.getSelectedFile();
					// remember the browsed directory
					PropertyStore.setProperty(LabelConstants.UI_SETTINGS_FILE, BROWSE_DIR_KEY, file.getParent());
					try {
						for (SettingsEntry entry : entries) {
							// Every registry reads the same file and its selector then shows that
							// registry's selected type; a missing file or malformed XML ends in an
							// AppException.
							entry.registry.loadFrom(file);
							entry.selector.setSelectedType(entry.registry.getSelectedType());
						}
					} catch (FileNotFoundException fnfe) {
						throw new AppException(fnfe);
					} catch (SAXException see) {
						throw new AppException(see, file.getPath() + "\nis not a Nexus settings file");
					}
				}
			}
		});

		// either show the current settings...
		if (!fromFile) {
			if (entries.length > 1) {
				tabbedPane = new JTabbedPane();
				for (SettingsEntry entry : entries) {
					tabbedPane.addTab(entry.label, entry.selector);
				}
				add(tabbedPane);
			} else {
				add(entries[0].selector);
			}
			for (SettingsEntry entry : entries) {
				entry.selector.setSelectedType(entry.registry.getSelectedType());
			}
		}

		// ...or the settings of the given file
		else {
			loadFile(sourceFile);
			// loadFile has to run first because it sets document; the document's name then picks
			// the entry whose registry knows that type.
			add(findEntryByType(SettingsIO.getName(document)).selector);
			disableSelectors();
		}

		add(Box.createVerticalGlue());
		add(Box.createRigidArea(new Dimension(5, 5)));
		add(Box.createVerticalGlue());

		// validateAll runs on every registry before the chooser opens, so an invalid setting stops the
		// save there.
		saveButton = new JButton(new AbstractAction("Save") {
			@Override
			public void actionPerformed(ActionEvent e) {
				for (SettingsEntry entry : entries) {
					entry.registry.validateAll();
				}
				JFileChooser fc = new JFileChooser();
				fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
				fc.setDialogTitle("Select Settings File");
				fc.setFileFilter(FileDialogs.xmlFilter);
				// start in the last browsed directory
				String path = PropertyStore.getProperty(LabelConstants.UI_SETTINGS_FILE, BROWSE_DIR_KEY);
				if (path != null) {
					fc.setCurrentDirectory(new File(path));
				}
				// The chosen name goes through FileDialogs.removeExtension and gets ".xml"
				// appended, in the directory the user picked.
				if (JFileChooser.APPROVE_OPTION == fc.showSaveDialog(owner)) {
					File selectedFile = fc.getSelectedFile();
					// remember the browsed directory
					PropertyStore.setProperty(LabelConstants.UI_SETTINGS_FILE, BROWSE_DIR_KEY, selectedFile.getParent());
					File file = new File(selectedFile.getParent(), FileDialogs.removeExtension(selectedFile.getName())
							+ ".xml");
					saveToFile(file);
				}
			}
		});

		JButton defaultButton = new JButton(new AbstractAction("Default") {
			@Override
			public void actionPerformed(ActionEvent e) {
				for (SettingsEntry entry : entries) {
					// Rebuilding the combo drops its selection, which validates the selected type's
					// setting through the combo listener.
					entry.selector.refreshTypes();
				}
			}
		});

		JButton okButton = new JButton(new AbstractAction("Done") {
			@Override
			public void actionPerformed(ActionEvent e) {
				finishDialog();
			}
		});

		// Close in file view, Cancel otherwise; both only hide the owner dialog without saving.
		String closeText;
		if (fromFile) {
			closeText = "Close";
		} else {
			closeText = "Cancel";
		}
		closeButton = new JButton(new AbstractAction(closeText) {
			@Override
			public void actionPerformed(ActionEvent e) {
				owner.setVisible(false);
			}
		});

		Box buttonsBox = Box.createHorizontalBox();
		buttonsBox.add(Box.createHorizontalGlue());
		if (!fromFile) {
			buttonsBox.add(loadButton);
			buttonsBox.add(Box.createHorizontalStrut(5));
			buttonsBox.add(defaultButton);
			buttonsBox.add(Box.createHorizontalStrut(5));
			buttonsBox.add(saveButton);
			buttonsBox.add(Box.createHorizontalStrut(5));
			buttonsBox.add(okButton);
			buttonsBox.add(Box.createHorizontalStrut(5));
		} else {
			JButton applyButton = new JButton(new AbstractAction("Set as Current") {
				@Override
				public void actionPerformed(ActionEvent e) {
					// Each registry is reloaded from its store and its selected type recorded, so
					// the save below writes the stored selections, not the choices on screen; only
					// the target registry gets the file's setting added.
					SettingsRegistry targetRegistry = null;
					String type = SettingsIO.getName(document);
					SettingsEntry[] allEntries = entries;
					String[] directories = new String[allEntries.length];
					SettingsRegistry[] registries = new SettingsRegistry[allEntries.length];
					for (int i = 0; i < allEntries.length; ++i) {
						registries[i] = allEntries[i].registry;
						registries[i].load();
						directories[i] = registries[i].getSelectedType();
					}
					// find the registry we need to modify (the one with the
					// type we want)
					for (int i = 0; i < registries.length; ++i) {
						if (registries[i].getOrNull(type) != null) {
							targetRegistry = registries[i];
							targetRegistry.add(applyDocument());
							break;
						}
					}
					if (targetRegistry == null) {
						throw new AppException("Processing type " + type + " was not found.");
					}
					try {
						SettingsIO.saveAll(directories, registries, targetRegistry.getFile());
						JOptionPane.showMessageDialog(SettingsPanel.this, "Settings were saved successfully.");
					} catch (FileNotFoundException fnfe) {
						throw new AppException(targetRegistry.getFile().getPath() + " was not found");
					}
				}
			});
			buttonsBox.add(applyButton);
			buttonsBox.add(Box.createHorizontalStrut(5));
		}
		buttonsBox.add(closeButton);
		buttonsBox.add(Box.createHorizontalGlue());
		add(buttonsBox);
	}

	/**
	 * Returns the first entry, in entries order, whose registry has a setting named type, or null
	 * when none has.
	 */
	private SettingsEntry findEntryByType(String type) {
		SettingsEntry result = null;

		for (SettingsEntry entry : entries) {
			if (entry.registry.getOrNull(type) != null) {
				result = entry;
				break;
			}
		}

		return result;
	}

	/**
	 * Finds the entry for the document's name and resolves any alias to the registry's own name.
	 * It then loads that setting, marks every option read-only in file view and editable
	 * otherwise, and fills values from the root element. Finally it selects the type in the
	 * entry's selector, which rebuilds its detail panel. It throws AppException when no entry
	 * knows the type or loading returns null.
	 */
	private Setting applyDocument() {
		String type = SettingsIO.getName(document);
		SettingsEntry entry = findEntryByType(type);
		Setting result = null;
		if (entry != null) {
			type = entry.registry.resolveAlias(type);
			result = entry.registry.loadNamed(type);
		}
		if (result == null) {
			throw new AppException("Custom processing type '" + type + "' is unknown on this machine");
		}
		for (String optionName : result.getOptionNames()) {
			result.getOption(optionName).setReadOnly(fromFile);
		}
		result.readValue(document.getDocumentElement());
		entry.selector.setSelectedType(type);
		return result;
	}

	/**
	 * Clears every registry before reading, then applies the document and revalidates so the
	 * selectors lay out the new content; XML parse errors become an AppException naming the file.
	 */
	private void loadFile(File file) {
		try {
			for (SettingsEntry entry : entries) {
				entry.registry.clear();
			}
			document = SettingsIO.readXml(file);
			applyDocument();
			validate();
			for (SettingsEntry entry : entries) {
				entry.selector.revalidate();
			}
		} catch (SAXException e) {
			throw new AppException(e, file.getPath() + "\nis not an XML file.");
		}
	}

	/**
	 * Reloads the data types.
	 * 
	 * @throws FileNotFoundException
	 *             if the data file could not be loaded
	 * @throws SAXException
	 *             if the data file has XML errors
	 */
	public void reload() throws FileNotFoundException, SAXException {
		for (SettingsEntry entry : entries) {
			entry.registry.load();
			entry.selector.setSelectedType(entry.registry.getSelectedType());
		}
	}

	/**
	 * Disables the combo boxes for picking data types.
	 */
	public void disableSelectors() {
		for (SettingsEntry entry : entries) {
			entry.selector.disableCombo();
		}
	}

	/**
	 * Returns the close or cancel button of the panel.
	 * 
	 * @return the button object
	 */
	public JButton getCloseButton() {
		return closeButton;
	}

	/**
	 * Saves all registries into the first registry's file and hides the dialog; a save failure
	 * throws before the hide, so the dialog stays open.
	 */
	private void finishDialog() {
		for (SettingsEntry entry : entries) {
			entry.registry.getKeys();
		}

		saveToFile(entries[0].registry.getFile());
		owner.setVisible(false);
	}

	/**
	 * Writes every registry with the type currently chosen in its selector, so on-screen choices
	 * reach the file. The success message appears only after saveAll returns, and a missing file
	 * becomes an AppException.
	 */
	private void saveToFile(File file) {
		try {
			int registryCount = entries.length;
			SettingsRegistry[] registries = new SettingsRegistry[registryCount];
			String[] types = new String[registryCount];

			for (int i = 0; i < registryCount; ++i) {
				SettingsEntry entry = entries[i];
				registries[i] = entry.registry;
				types[i] = entry.selector.selectedType;
			}

			SettingsIO.saveAll(types, registries, file);
		} catch (FileNotFoundException e) {
			throw new AppException(e);
		}
		JOptionPane.showMessageDialog(this, "Settings were saved successfully.");
	}

	private static class SettingsEntry {
		final SettingsRegistry registry;
		final String label;
		DataTypeSelector selector;

		private SettingsEntry(SettingsRegistry registry, String label) {
			this.registry = registry;
			this.label = label;
		}
	}

	/**
	 * A combo of a registry's type names sits above a detail area holding a ClassSettingsPanel for
	 * the selected type. selectedType is what saveToFile writes; the listener and updateDetail
	 * keep it in step with the combo.
	 */
	private class DataTypeSelector extends JPanel {
		public JComboBox typeCombo;
		public JPanel detailPanel;
		public SettingsRegistry registry;

		String selectedType;

		public DataTypeSelector(boolean disable, SettingsRegistry registry) {
			this.registry = registry;
			String heading;
			if (registry.getNames().length > 1) {
				heading = "Select data type";
			} else {
				heading = "Data type";
			}
			setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
			setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

			Box typePane = Box.createHorizontalBox();
			typePane.add(new JLabel(heading));
			typePane.add(Box.createHorizontalStrut(5));
			typeCombo = new JComboBox(registry.getNames());
			typeCombo.setPreferredSize(new Dimension(200, 25));
			typeCombo.setMinimumSize(new Dimension(10, 25));
			typeCombo.setMaximumSize(new Dimension(2000, 25));
			typeCombo.setEnabled(!disable);
			// Starts with no selection, so no detail is shown until a type is chosen or set.
			typeCombo.setSelectedItem(null);
			// Leaving a type first validates its setting. While that runs, suppressing is set and
			// any selection that arrives is forced back to the item being left. Only a selection
			// outside that window updates selectedType and the detail panel.
			typeCombo.addItemListener(new ItemListener() {
				boolean suppressing = false;
				Object pendingItem;

				@Override
				public void itemStateChanged(ItemEvent e) {
					if (e.getStateChange() == ItemEvent.SELECTED) {
						if (suppressing) {
							typeCombo.setSelectedItem(pendingItem);
						} else {
							selectedType = (String) e.getItem();
							updateDetail();
						}
					} else {
						suppressing = true;
						pendingItem = e.getItem();
						registry.loadNamed(e.getItem().toString()).validate();
						suppressing = false;
					}
				}
			});
			typePane.add(typeCombo);
			detailPanel = new JPanel();
			detailPanel.setLayout(new BoxLayout(detailPanel, BoxLayout.Y_AXIS));
			detailPanel.setPreferredSize(new Dimension(2000, 2000));

			add(typePane);
			add(Box.createVerticalStrut(5));
			add(detailPanel);
			// With a single name, the first item is selected later on the event thread, after the
			// constructor and the caller's setup have run; the listener then shows its details.
			if (registry.getNames().length == 1) {
				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run() {
						typeCombo.setSelectedIndex(0);
					}
				});
			}
		}

		/**
		 * Syncs the combo to selectedType, then replaces the detail content; a null type or a null
		 * setting leaves it empty. Moving the combo here fires the listener, which validates the
		 * previous type and re-enters this method with the same type.
		 */
		private void updateDetail() {
			typeCombo.setSelectedItem(selectedType);
			detailPanel.removeAll();
			Setting data;
			if (selectedType != null) {
				data = registry.loadNamed(selectedType);
			} else {
				data = null;
			}
			if (data != null) {
				// The detail tables are read-only exactly when the panel was opened on a file.
				detailPanel.add(new ClassSettingsPanel(data, fromFile));
			}
			validate();
		}

		public JPanel getDetailPanel() {
			return detailPanel;
		}

		public String getSelectedType() {
			return selectedType;
		}

		public void setSelectedType(String type) {
			selectedType = type;
			updateDetail();
		}

		public void disableCombo() {
			typeCombo.setEnabled(false);
		}

		public void refreshTypes() {
			// The registry is saved before its names are read back. With "A" selected and names
			// now A and B, A is reselected; if only B remains the selection becomes null.
			registry.save();
			String oldSelection = (String) typeCombo.getSelectedItem();
			typeCombo.removeAllItems();
			// keep the previous selection only if it is still available
			String[] types = registry.getNames();
			boolean foundSelection = false;
			for (String type : types) {
				typeCombo.addItem(type);
				foundSelection |= type.equals(oldSelection);
			}
			typeCombo.setSelectedItem(foundSelection ? oldSelection : null);
		}
	}
}
