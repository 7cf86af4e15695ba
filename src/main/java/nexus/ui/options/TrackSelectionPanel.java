/*
 * Builds a Swing options panel for choosing which tracks the view shows: a genes file, display
 * toggles, a CNV source, custom marks, probe-type groups and bed tracks. The constructor reads the
 * available choices from a BuildSource, lays out the widgets, then calls onLoad to copy the
 * current ResultsViewOptions into them. storeSettings works the other way and writes the widget
 * state into any ResultsViewOptions. isActive applies it to the panel's own settings, and the
 * "Save as Defaults" button applies it to a new object that is then saved to file.
 */
package nexus.ui.options;

import bd.nexus.ui.options.ResultsViewOptions;
import app.bratetix.ui.PlotPanel;
import nexus.data.BuildSource;
import nexus.data.CnvSourceIndex;
import app.nexus.ProviderRegistry;
import app.ui.RadioChoicePanel;
import app.ui.CheckBoxGroup;
import app.util.PropertyStore;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.border.MatteBorder;

public class TrackSelectionPanel extends PlotPanel {
    private final static String DEFAULT_TRACKS_KEY = "default_tracks";
    private JCheckBox displayGenesBox;
    private JCheckBox displayExonsBox;
    private JCheckBox displayMirnaBox;
    private JCheckBox displayCnvsBox;

    private CheckBoxGroup bedTracksPanel;
    /**
     * Holds one group per entry of trackGroups, in the map's iteration order; buildLayout fills
     * it, and onLoad and storeSettings walk it.
     */
    private CheckBoxGroup[] trackPanels;

    private String[] bedTrackNames;
    /**
     * Maps each group title to its probe-type labels; each entry becomes one titled CheckBoxGroup.
     */
    private final Map<String, List<String>> trackGroups;

    /**
     * Stays null unless the provider is enabled and the CNV index has multiple sources.
     */
    private TrackRadioPanel cnvTrackSelector;
    /**
     * The view settings. This object is used to store the selection of
     * probe types, genes file and CNV track
     */
    private ResultsViewOptions settings;

    /**
     * Toggles compact layout
     */
    private boolean compactLayout;

    /**
     * Hides the genes-file selector and the four display boxes; they are still created, and
     * storeSettings still reads them.
     */
    private boolean hideOptions;

    private RadioChoicePanel genesFileSelector;
    /**
     * Null when the provider is disabled, so onLoad and storeSettings check it before use.
     */
    private CheckBoxGroup customMarksPanel;
    private String[] customMarkNames;
    private final CnvSourceIndex trackData;

    public TrackSelectionPanel(BuildSource buildSource, ResultsViewOptions settings) {
        this(buildSource, settings, false, false);
    }

    public TrackSelectionPanel(BuildSource buildSource, ResultsViewOptions settings,
            boolean compactLayout) {
        this(buildSource, settings, compactLayout, false);
    }

    public TrackSelectionPanel(BuildSource buildSource, ResultsViewOptions settings,
            boolean compactLayout, boolean hideOptions) {

        this.trackData = buildSource.getCnvSourceIndex();
        this.settings = settings;
        this.hideOptions = hideOptions;
        this.compactLayout = compactLayout;

        this.trackGroups = buildSource.getProbeMappings().getMappingsByGroup();
        // The bed track names are taken once, using the settings' custom-marks flag at
        // construction time.
        this.bedTrackNames = buildSource.listTrackNames(settings
                .isShowCustomMarks());
        this.customMarkNames = buildSource.getCustomTrackBaseNames();

        // buildLayout must run before onLoad, because onLoad dereferences trackPanels,
        // bedTracksPanel and the display checkboxes that buildLayout creates.
        buildLayout(buildSource);

        this.onLoad();
    }

    private void buildLayout(BuildSource buildSource) {
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

        final MatteBorder border = new MatteBorder(3, 3, 3, 3, new Color(204,
                204, 255));

        Box cpanel = Box.createVerticalBox();

        Box buttonsPanel = Box.createHorizontalBox();

        buttonsPanel.add(new JButton(new AbstractAction("Save as Defaults") {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Defaults are written from a fresh ResultsViewOptions, so saving them leaves this
                // panel's settings object untouched.
                final ResultsViewOptions defaults = new ResultsViewOptions();
                storeSettings(defaults);
                defaults.saveToFile();
            }
        }));

        buttonsPanel.add(Box.createHorizontalGlue());
        cpanel.add(buttonsPanel);

        Box rpanel = Box.createHorizontalBox();

        // gene files
        List<String> geneFileNames = buildSource.getGeneFileNames();
        String genesFileName = settings.getGeneFileName();
        // If the saved gene file is not among the available names, for example after it was
        // removed, "genes.txt" is passed as the preselected choice.
        if (!geneFileNames.contains(genesFileName)) {
            genesFileName = "genes.txt";
        }

        genesFileSelector = new RadioChoicePanel(geneFileNames, genesFileName);
        genesFileSelector.setBorder(BorderFactory.createTitledBorder(border,
                "Select Genes File"));

        rpanel.add(genesFileSelector);
        rpanel.add(Box.createRigidArea(new Dimension(5, 1)));

        Box gePanel = Box.createVerticalBox();
        displayGenesBox = new JCheckBox("Display Genes");
        // Each display box is created even when it is not added to the layout, so onLoad and
        // storeSettings can use it without a null check.
        if (buildSource.getStartRegions() != null) {
            gePanel.add(displayGenesBox);
        }

        displayExonsBox = new JCheckBox("Display Exons");
        if (buildSource.getEndRegions() != null) {
            gePanel.add(displayExonsBox);
        }

        displayMirnaBox = new JCheckBox("Display miRNA");
        if (buildSource.hasMirnas()) {
            gePanel.add(displayMirnaBox);
        }

        displayCnvsBox = new JCheckBox("Display CNVs");
        // With exactly one CNV source, the checkbox label becomes that source's name.
        if (trackData.hasSingleSource()) {
            // try to set a more descriptive name for the CNV
            displayCnvsBox.setText(trackData.getSourceNames().get(0));
        }
        // The box is shown when there is one source or several; with no sources it is never added.
        if (trackData.hasSingleSource()
                || buildSource.getCnvSourceIndex().hasMultipleSources()) {
            gePanel.add(displayCnvsBox);
        }

        // hide track options
        if (hideOptions) {
            genesFileSelector.setVisible(false);
            displayGenesBox.setVisible(false);
            displayExonsBox.setVisible(false);
            displayMirnaBox.setVisible(false);
            displayCnvsBox.setVisible(false);
        }

        rpanel.add(gePanel);
        rpanel.add(Box.createHorizontalBox());
        rpanel.add(Box.createHorizontalGlue());

        cpanel.add(rpanel);

        cpanel.add(Box.createVerticalStrut(5));

        rpanel = Box.createHorizontalBox();

        Box leftPanel = Box.createVerticalBox();

        if (ProviderRegistry.getProvider().isEnabled()) {

            // getSelectedCnvTrack relies on this same condition to decide when to read
            // cnvTrackSelector, and storeSettings calls it only when the provider is enabled.
            if (trackData.hasMultipleSources()) {
                Properties cnvDescriptions = PropertyStore.load(new File(
                        buildSource.getOrganismDir(), "cnvdesc.txt"));
                cnvTrackSelector = new TrackRadioPanel(trackData
                        .getSourceNames(), settings.getCnvDatabase(),
                        cnvDescriptions);

                cnvTrackSelector.setBorder(BorderFactory.createTitledBorder(
                        border, "Select CNV track"));

                leftPanel.add(cnvTrackSelector);
            }

            // The panel is created whenever the provider is enabled, even with no names, but it is
            // placed in the layout only if at least one custom mark exists.
            customMarksPanel = new CheckBoxGroup(customMarkNames);
            customMarksPanel.setBorder(BorderFactory.createTitledBorder(border,
                    "Select Custom Marks"));

            Box markPanel = Box.createVerticalBox();
            markPanel.add(customMarksPanel);
            
            if ( customMarkNames.length>0 ) {
                leftPanel.add(customMarksPanel);
            }

            leftPanel.add(Box.createVerticalGlue());

            // In compact layout the left column is built but never added, so the CNV selector and
            // custom marks are hidden while their state is still stored.
            if (!compactLayout) {
                rpanel.add(leftPanel);
                rpanel.add(Box.createRigidArea(new Dimension(5, 1)));
            }
        }

        // index advances in step with the map iteration, so trackPanels[i] matches the i-th entry.
        trackPanels = new CheckBoxGroup[trackGroups.keySet().size()];

        int index = 0;
        Box righPanel = Box.createVerticalBox();
        for (Map.Entry<String, List<String>> entry : trackGroups.entrySet()) {
            trackPanels[index] = new CheckBoxGroup(entry.getValue().toArray(
                    new String[] {}));
            trackPanels[index].setBorder(BorderFactory.createTitledBorder(
                    border, entry.getKey()));

            righPanel.add(trackPanels[index]);

            index++;
        }
        righPanel.add(Box.createVerticalGlue());

        rpanel.add(righPanel);
        rpanel.add(Box.createRigidArea(new Dimension(5, 1)));
        
        // custom tracks
        bedTracksPanel = new CheckBoxGroup(bedTrackNames);
        Box customTracksPanel = Box.createVerticalBox();
        bedTracksPanel.setBorder(BorderFactory.createTitledBorder(border,
                "Select Custom bed Tracks"));

        if (hasBedTracks()) {
            customTracksPanel.add(bedTracksPanel);
        }

        customTracksPanel.add(Box.createVerticalGlue());

        rpanel.add(customTracksPanel);
        rpanel.add(Box.createHorizontalGlue());

        cpanel.add(rpanel);

        cpanel.add(Box.createVerticalGlue());

        add(cpanel);
    }

    private boolean hasBedTracks() {
        return bedTrackNames.length > 0;
    }

    @Override
    public final void onLoad() {
        // The same probe-type list is passed to every group. The current build's custom probe
        // names are then disabled through BuildSource.getCurrentInstance(), not the BuildSource
        // given to the constructor.
        String[] header = settings.getProbeTypes();
        // select corresponding labels
        for (CheckBoxGroup panel : trackPanels) {
            panel.setSelectedLabels(header);
            panel.setEnabledFor(BuildSource.getCurrentInstance().getProbeMappings()
                        .getCustomNames(), false);
        }
        // select bed tracks
        bedTracksPanel.setSelectedLabels(settings.getCustomTracks());

        if (customMarksPanel != null) {
            customMarksPanel.setSelectedLabels(settings.getCustomMarks());
        }
        
        setDisplayGenes(settings.isShowGenes());
        setDisplayExons(settings.isShowExons());
        displayMirnaBox.setSelected(settings.isShowMirna());
        displayCnvsBox.setSelected(settings.isShowCnvs());
    }

    private boolean isDisplayGenes() {
        return displayGenesBox.isSelected();
    }

    private void setDisplayGenes(boolean selected) {
        displayGenesBox.setSelected(selected);
    }

    private boolean isDisplayExons() {
        return displayExonsBox.isSelected();
    }

    private void setDisplayExons(boolean selected) {
        displayExonsBox.setSelected(selected);
    }

    private String getSelectedCnvTrack() {
        // With several sources the radio choice is returned. Otherwise, if the box is ticked, the
        // first source name is returned; for example, a single source "S" with the box ticked
        // gives "S". In all other cases the result is the literal "None".
        if (trackData.hasMultipleSources()) {
            return cnvTrackSelector.getSelectedTrack();
        }
        if (displayCnvsBox.isSelected()) {
            return trackData.getSourceNames().get(0);
        }
        // none selected
        return "None";
    }

    @Override
    public boolean isActive() {
        // Writes the widget state into the panel's live settings; this always reports true.
        return storeSettings(settings);
    }

    public boolean storeSettings(ResultsViewOptions settings) {
        List<String> probeTypeHolder = new ArrayList<String>();
        // The selected probe types of all groups are combined into one array, in group order.
        for (CheckBoxGroup panel : trackPanels) {
            probeTypeHolder.addAll(Arrays.asList(panel.getSelectedLabels()));
        }

        settings.setProbeTypes(probeTypeHolder.toArray(new String[] {}));
        settings.setCustomTracks(bedTracksPanel.getSelectedLabels());
        
        // When there is no custom-marks panel, the existing custom marks in the target are left as
        // they are.
        if (customMarksPanel != null) {
            settings.setCustomMarks(customMarksPanel.getSelectedLabels());
        }

        // The CNV database is written only under the same provider condition that creates
        // cnvTrackSelector.
        if (ProviderRegistry.getProvider().isEnabled()) {
            settings.setCnvDatabase(getSelectedCnvTrack());
        }

        settings.setShowGenes(isDisplayGenes());
        settings.setShowExons(isDisplayExons());
        settings.setShowMirna(displayMirnaBox.isSelected());
        settings.setShowCnvs(displayCnvsBox.isSelected());
        
        // This is whichever radio button is selected, including the "genes.txt" fallback chosen in
        // buildLayout.
        settings.setGeneFileName(genesFileSelector.getSelected());

        return true;
    }

    @Override
    public String getLabel() {
        return "Select tracks to be displayed in the View";
    }
}
