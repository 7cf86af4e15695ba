package app.nexus.solo;

import app.nexus.ProviderRegistry;
import nexus.ascat.AscatPlatforms;
import nexus.data.BuildSource;
import bd.nexus.data.organsim.ProbeMappingRegistry;
import bd.nexus.settings.GenericAscatSettings;
import bd.nexus.settings.ProcessSettings;
import bd.nexus.settings.custom.CustomDataType;
import bd.nexus.ui.loader.PooledReferencePanel;
import nexus.settings.bam.PooledReferenceSettings;
import nexus.ui.options.OptionsManager;
import app.util.HtmlUtil;

import java.awt.CardLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

/**
 * Represents the panel used for selecting genome, file and platform information
 * for imported data.
 * 
 */
@SuppressWarnings("unchecked")
public class GenomeSelectionPanel extends JPanel {

	/**
	 * Used to select organism.
	 */
	private JComboBox organismBox;

	/**
	 * Used to select organism build.
	 */
	private JComboBox buildBox;

	/**
	 * Used to select the data type.
	 */
	private JComboBox typeBox;

	/**
	 * Used to select probe mapping type.
	 */
	private JComboBox probeTypeBox;

	/**
	 * Getter.
	 * 
	 * @return {@link #referenceBox} getSelectedItem(), or null for the other types.
	 */
	String getPooledReference() {
		return referenceBox != null ? (String) referenceBox.getSelectedItem() : null;
	}

	/**
	 * Whether to use a probe mapping file.
	 */
	private JCheckBox probeMappingCheck;

	/**
	 * Layout switches based on {@link #typeBox} selection. Requires alternative
	 * selection panels for {@link #igPanel} and {@link #multiSamplePanel}
	 * formats.
	 */
	private JPanel cardPanel;

	/**
	 * Probe type label.
	 */
	private JLabel probeTypeLabel;

	/**
	 * Holds the ASCAT platform controls.
	 */
	private JPanel platformPanel;

	/**
	 * Used to select a platform. Only set for ASCAT data types.
	 */
	private JComboBox platformBox;

	/**
	 * Used to select a pooled reference. Only set for the pooled reference BAM type.
	 */
	private JComboBox referenceBox;

	/**
	 * Used to select ImaGene data files.
	 */
	private ExperimentFilesPanel igPanel;

	/**
	 * Single file selection panel for non-IG types.
	 */
	private SingleFilePanel singleFilePanel;

	/**
	 * Used to select files with multiple samples.
	 */
	private SampleSelectionPanel multiSamplePanel;

	/**
	 * The probe type to select once the build changes.
	 */
	private String preselectedSample;

	/**
	 * The IG {@link #cardPanel} card name.
	 */
	private static final String IG_CARD = "IG";

	/**
	 * The non-IG {@link #cardPanel} card name.
	 */
	private static final String NON_IG_CARD = "NON_IG";

	/**
	 * Multiple replicate selection {@link #cardPanel} card name.
	 */
	private static final String MULTI_SAMPLE_CARD = "Multi_Sample";

	/**
	 * Constructor.
	 * 
	 * @param organisms
	 *            List of supported organisms.
	 * @param types
	 *            List of supported file formats.
	 */
	GenomeSelectionPanel(String[] organisms, String[] types) {

		// The combo boxes and panels must exist before models and listeners are attached below.
		initComponents();
		// A leading blank entry stands for no organism, e.g. organisms {A, B} become {"", A, B}.
		String[] array = new String[organisms.length + 1];
		array[0] = "";
		System.arraycopy(organisms, 0, array, 1, organisms.length);
		organismBox.setModel(new DefaultComboBoxModel(array));

		organismBox.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {

				if (organismBox.getSelectedItem() == null) {
					return;
				}

				String organism = organismBox.getSelectedItem().toString();
				// A blank organism leaves only the blank build entry and disables the build box,
				// so no build can be picked without an organism.
				String[] builds = organism.length() == 0 ? new String[0]
						: BuildSource.listAssemblies(organism);
				String[] array = new String[builds.length + 1];
				array[0] = "";
				System.arraycopy(builds, 0, array, 1, builds.length);
				buildBox.setModel(new DefaultComboBoxModel(array));
				buildBox.setEnabled(organism.length() > 0);
			}
		});

		buildBox.setEnabled(false);
		buildBox.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {

				// Mappings are looked up in Organisms/<organism>/<build>, resolved against the
				// working directory.
				File probeDir = new File("Organisms" + File.separator
						+ getOrganism() + File.separator + getBuild());
				ProbeMappingRegistry registry = ProbeMappingRegistry.create(
						probeDir, OptionsManager.getInstance());
				Set<String> names = registry.getMappingNames();
				probeTypeBox.setModel(new DefaultComboBoxModel(names
						.toArray(new String[0])));
				// Reapplied after every model refresh so the remembered probe type survives build
				// changes. A name missing from the new list leaves the default selection.
				if (preselectedSample != null) {
					probeTypeBox.setSelectedItem(preselectedSample);
				}
			}
		});
		typeBox.setModel(new DefaultComboBoxModel(types));
		typeBox.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {

				String type = typeBox.getSelectedItem().toString();
				// ImaGene and GenePix turn the probe mapping check on, and every other type turns
				// it off, overriding a manual choice.
				probeMappingCheck.setSelected("ImaGene".equals(type)
						|| "GenePix".equals(type));
				setProbeFieldsVisible(probeMappingCheck.isSelected());

				ProcessSettings settings = ProviderRegistry.getProvider()
						.getSettingsRegistry().getOrNull(type);
				// platform
				platformPanel.removeAll();
				// The platform controls are rebuilt on each type change. platformBox loses its
				// previous selection and is null for non-ASCAT types, so getPlatform then returns
				// null.
				if ("Illumina ASCAT".equals(type)
						|| "Affymetrix CEL ASCAT".equals(type)
						|| "Affymetrix MIP ASCAT".equals(type)
						|| GenericAscatSettings.GENERIC_NAME.equals(type)) {
					platformBox = new JComboBox(AscatPlatforms
							.getPlatforms(type));
					platformPanel
							.add(
									new JLabel(
											HtmlUtil
													.wrapHtml("Data loaded from here will be processed using ASCAT 2.1 without matched normal.")),
									"span");
					platformPanel.add(new JLabel("Platform:    "));
					platformPanel.add(platformBox, "span");
				} else {
					platformBox = null;
				}
				// The pooled references are those the copy-number loader offers for the type.
				if (PooledReferenceSettings.NAME.equals(type)) {
					referenceBox = new JComboBox(PooledReferencePanel.listReferences());
					platformPanel.add(new JLabel(PooledReferencePanel.POOLED_REFERENCE_NAME + ":"));
					platformPanel.add(referenceBox, "span");
				} else {
					referenceBox = null;
				}

				// show sample selection card if applicable
				boolean multiple = false;
				if (settings instanceof CustomDataType) {
					multiple = !((CustomDataType) settings).isMultiple()
							&& ((CustomDataType) settings).getSampleColumnValue()
									.length() <= 0 ? false : true;
				}
				// ImaGene is checked first, then Illumina or multi-sample custom types, else the
				// single file card.
				if ("ImaGene".equals(type)) {
					((CardLayout) cardPanel.getLayout()).show(cardPanel,
							IG_CARD);
				} else if ("Illumina".equals(type) || multiple) {
					((CardLayout) cardPanel.getLayout()).show(cardPanel,
							MULTI_SAMPLE_CARD);
					// The type name becomes the sample panel's settings key. It is read only when
					// the file field next receives text, so an already entered file is not
					// reloaded.
					multiSamplePanel
							.setOrganism(type);
				} else {
					((CardLayout) cardPanel.getLayout()).show(cardPanel,
							NON_IG_CARD);
				}
				// Needed because the platform controls and the visible card can change the panel's
				// size.
				revalidate();
			}
		});
		// Matches probe field visibility to the check's initial state, before any type event
		// fires.
		setProbeFieldsVisible(probeMappingCheck.isSelected());
	}

	/**
	 * Initialize UI components.
	 */
	private void initComponents() {

		setLayout(new MigLayout("fillx"));
		setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

		JPanel genomePanel = new JPanel();
		genomePanel.setLayout(new MigLayout("fillx", "[right]rel[grow, fill]",
				"[]10[]"));
		genomePanel.setBorder(BorderFactory.createEtchedBorder());
		organismBox = new JComboBox();
		genomePanel.add(new JLabel("Organism:"));
		genomePanel.add(organismBox, "wrap");
		buildBox = new JComboBox();
		genomePanel.add(new JLabel("Build:"));
		genomePanel.add(buildBox, "wrap");
		add(genomePanel, "wrap, grow");

		// inner panel to allow top aligned labels
		JPanel copyPanel = new JPanel();
		copyPanel.setLayout(new MigLayout("fillx", "[left]rel[grow, fill]",
				"[]10[]"));
		copyPanel.setBorder(BorderFactory.createEtchedBorder());
		typeBox = new JComboBox();
		copyPanel.add(new JLabel("Type:"));
		copyPanel.add(typeBox, "wrap, grow");

		// panel that will hold platform controls
		platformPanel = new JPanel();
		platformPanel.setLayout(new MigLayout());
		copyPanel.add(platformPanel, "span");

		probeMappingCheck = new JCheckBox("Use probe mapping file.");
		copyPanel.add(probeMappingCheck, "span, grow, wrap");
		probeMappingCheck.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				setProbeFieldsVisible(probeMappingCheck.isSelected());
			}
		});
		probeTypeBox = new JComboBox();
		probeTypeLabel = new JLabel("Probe Type:");
		copyPanel.add(probeTypeLabel);
		copyPanel.add(probeTypeBox, "wrap");

		add(copyPanel, "wrap, grow");

		cardPanel = new JPanel(new CardLayout());
		cardPanel.setBorder(BorderFactory.createEtchedBorder());
		igPanel = new ExperimentFilesPanel();
		singleFilePanel = new SingleFilePanel();
		multiSamplePanel = new SampleSelectionPanel();
		cardPanel.add(singleFilePanel, NON_IG_CARD);
		cardPanel.add(igPanel, IG_CARD);
		cardPanel.add(multiSamplePanel, MULTI_SAMPLE_CARD);
		add(cardPanel, "grow");
	}

	/**
	 * Preselect organism, build and type, and remember the probe type to
	 * select once the build changes.
	 * 
	 * @param organism
	 *            Organism.
	 * @param build
	 *            Build.
	 * @param sample
	 *            Probe type to preselect.
	 * @param type
	 *            Imported file type.
	 */
	void setSelection(String organism, String build, String sample, String type) {

		// Stored before the build is selected so the build listener can apply it. Organism must be
		// set before build, because selecting an organism rebuilds the build list.
		preselectedSample = sample;
		if (organism != null) {
			organismBox.setSelectedItem(organism);
		}
		if (build != null) {
			buildBox.setSelectedItem(build);
		}
		if (type != null) {
			typeBox.setSelectedItem(type);
		}
	}

	/**
	 * Show or hide probe mapping type UI components.
	 * 
	 * @param visible
	 *            Whether to show the fields.
	 */
	private void setProbeFieldsVisible(boolean visible) {
		probeTypeLabel.setVisible(visible);
		probeTypeBox.setVisible(visible);
	}

	/**
	 * Whether enough data has been specified to proceed with data import.
	 * 
	 * @return Boolean.
	 */
	boolean isComplete() {

		if (organismBox.getSelectedItem() == null) {
			return false;
		}
		if (buildBox.getSelectedItem() == null) {
			return false;
		}
		if (typeBox.getSelectedItem() == null) {
			return false;
		}
		// A probe type is required only while probe mapping is switched on.
		if (probeMappingCheck.isSelected()
				&& probeTypeBox.getSelectedItem() == null) {
			return false;
		}
		// The visible card makes the final call, e.g. the sample panel also requires a non-empty
		// sample.
		return getActivePanel().isMultiSelect();
	}

	/**
	 * Get the currently active file panel listening for file selections.
	 * 
	 * @return {@link SampleSelectionSource}.
	 */
	private SampleSelectionSource getActivePanel() {

		// CardLayout keeps only the shown card visible, so the first visible child is the active
		// one. Every card must implement SampleSelectionSource for this cast.
		for (Component comp : cardPanel.getComponents()) {
			if (comp.isVisible()) {
				return (SampleSelectionSource) comp;
			}
		}
		return null;
	}

	/**
	 * Whether the ImaGene type is selected.
	 * 
	 * @return Boolean.
	 */
	private boolean isImaGene() {
		return "ImaGene".equals(typeBox.getSelectedItem().toString());
	}

	/**
	 * Getter.
	 * 
	 * @return The names selected in the active panel.
	 */
	String[] getSampleNames() {
		return getActivePanel().getSelectedNames();
	}

	/**
	 * Getter.
	 * 
	 * @return {@link #organismBox} getSelectedItem().
	 */
	String getOrganism() {
		return organismBox.getSelectedItem().toString();
	}

	/**
	 * Getter.
	 * 
	 * @return {@link #buildBox} getSelectedItem().
	 */
	String getBuild() {
		return buildBox.getSelectedItem().toString();
	}

	/**
	 * Getter.
	 * 
	 * @return {@link #typeBox} getSelectedItem().
	 */
	String getType() {
		return typeBox.getSelectedItem().toString();
	}

	/**
	 * Getter.
	 * 
	 * @return {@link #platformBox} getSelectedItem().
	 */
	String getPlatform() {
		// Null whenever the selected type is not one of the ASCAT types.
		if (platformBox != null) {
			return (String) platformBox.getSelectedItem();
		}
		return null;
	}

	/**
	 * Whether to use a probe mapping file.
	 * 
	 * @return Boolean.
	 */
	boolean isProbeMappingUsed() {
		return probeMappingCheck.isSelected();
	}

	/**
	 * Getter.
	 * 
	 * @return {@link #probeTypeBox} getSelectedItem().
	 */
	String getProbeType() {
		return probeTypeBox.getSelectedItem().toString();
	}

	/**
	 * Getter.
	 * 
	 * @return The selected sample, or null when the sample panel is hidden.
	 */
	String getSelectedSampleId() {
		// Null unless the sample card is the one shown, so callers can tell whether a sample
		// applies.
		return multiSamplePanel.isVisible() ? multiSamplePanel
				.getSelectedSample() : null;
	}

	/**
	 * Getter.
	 * 
	 * @return The file label of the sample panel, or null.
	 */
	String getSampleDescription() {
		return multiSamplePanel.isVisible() ? multiSamplePanel
				.getFileLabel() : null;
	}
}
