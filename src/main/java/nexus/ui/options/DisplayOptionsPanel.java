/*
 * Builds a scrollable form of display settings from a DisplayOptions object and writes the user's
 * choices back in isActive. The constructor stacks rows in a vertical box. Which rows exist
 * depends on the product code, the solo-app flag and the showSnpOptions argument, and some rows
 * are built but hidden depending on viewMode. Most rows only read settings to set their initial
 * state and keep their widget in a field; isActive later reads those fields, and it checks for
 * null any field whose row may never have been built. Two controls act earlier: the plot mode
 * buttons toggle the CN setting on each change, and the color map button stores its dialog result
 * in colors.
 */
package nexus.ui.options;

import bd.nexus.ui.options.DisplayOptions;
import app.framework.ProductInfo;
import app.nexus.solo.SoloApp;
import app.nexus.ui.ColorPalette;
import app.ui.ColorMapDialog;
import app.ui.ModelTextField;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.ButtonModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;

/**
 * Display Options Panel
 */
public class DisplayOptionsPanel extends AbstractDisplayOptionsPanel {
    /**
     * Widget fields filled by the create*Row methods and read in isActive. shadeCallCheck,
     * transcriptButton, hideProbeScatterCheck and both swap checks are created on every path.
     * allelePeaksButton, movingAverageCheck, drillDownCheck and cnValueButton depend on
     * constructor conditions.
     */
    private JCheckBox shadeCallCheck;
    /**
     * Ideogram mode string, seeded from settings, replaced on each radio click and saved in
     * isActive.
     */
    private String resizeMode;
    private JRadioButton transcriptButton;
    private JCheckBox drillDownCheck;
    private JRadioButton allelePeaksButton;
    private JCheckBox movingAverageCheck;
    private JCheckBox hideProbeScatterCheck;
    private JCheckBox swapCopyNumberCheck;
    private JCheckBox swapAllelicCheck;
    private JRadioButton cnValueButton;

    public DisplayOptionsPanel( DisplayOptions settings, int viewMode, boolean showSnpOptions ) {
        super( settings );

        Box dataBox = Box.createVerticalBox();
        dataBox.setBorder( BorderFactory.createEmptyBorder( 10, 10, 10, 10 ) );


        addRow( dataBox, createProbeScatterRow() );
        addRow( dataBox, createVisualizationRow() );

        // The two range spinners are built once and passed to both the plot mode row and the range
        // row, so they exist even when the plot mode row is skipped for product code "NA".
        ModelTextField scatterMin = createSpinner( this.settings.getScatterMin() );
        ModelTextField scatterMax = createSpinner( this.settings.getScatterMax() );
        if ( ! "NA".equals( ProductInfo.getProductCodeStatic() ) ) {
            addRow( dataBox, createPlotModeRow( scatterMin, scatterMax ) );
        }

        addRow( dataBox, createRangeRow( scatterMin, scatterMax, "Sample Drill Down Y-Axis range" ) );


        if ( showSnpOptions ) {
            addRow( dataBox, createDisplaySnpRow() );
        }


        if ( ! "NM".equals( ProductInfo.getProductCodeStatic() ) ) {
            addRow( dataBox,  createSnpAreaRow(), 10 );
        }

        addRow( dataBox, createSampleDrillDownRow( viewMode ) );
        addRow( dataBox, createColorSchemePanel( viewMode ) );

        addRow( dataBox, createCopyNumberSwapRow() );
        addRow( dataBox, createAllelicSwapRow() );

        // Added outside the solo app only; otherwise movingAverageCheck stays null, which isActive
        // checks.
        if ( ! SoloApp.isSoloApp() ) {
            addRow( dataBox, createMovingAverageRow() );
            addRow( dataBox, createHideMovingAverageRow() );

        }
        addRow( dataBox, createSegmentBaselineRow() );

        // These rows are built whatever the view mode is and only hidden by it, so shadeCallCheck
        // and transcriptButton are never null when isActive reads them.
        addRow( dataBox, createShadeRegionRow( viewMode ) );
        addRow( dataBox, createIdeogramResizeRow( viewMode ) );
        addRow( dataBox, createExonRow( viewMode ) );

        // Likewise, drillDownCheck is left null in the solo app, and isActive then passes false
        // for the drill-down setting.
        if ( ! SoloApp.isSoloApp() ) {
            addRow( dataBox, createDrillDownRow( viewMode ) );
            addRow( dataBox, createHeatmapRangeRow( viewMode ) );
            addRow( dataBox, createColorMapRow( viewMode ) );
        }


        dataBox.add( Box.createVerticalGlue() );

        // Scroll bars appear only when the stacked rows do not fit.
        JScrollPane scrollPane = new JScrollPane( dataBox,
                ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED );
        add( scrollPane );
    }

    /**
     * Needs the plot mode row, which the constructor adds only when the product code is not "NA";
     * without it cnValueButton is still null.
     */
    public void disableCnValueButton() {
        cnValueButton.setEnabled( false );
    }

    /**
     * Hide Probe Scatter Plot.
     */
    private Box createProbeScatterRow() {
        Box hideProbeScatterBox = Box.createHorizontalBox();
        hideProbeScatterCheck = new JCheckBox( "Hide probe scatter plot" );
        hideProbeScatterCheck.setSelected( settings.isHideProbeScatterPlot() );
        hideProbeScatterBox.add( hideProbeScatterCheck );
        hideProbeScatterBox.add( Box.createHorizontalGlue() );
        return hideProbeScatterBox;
    }


    private Box createPlotModeRow( ModelTextField scatterMin, ModelTextField scatterMax ) {
        JRadioButton logRatioButton = new JRadioButton( "log 2 ratio" );
        cnValueButton = new JRadioButton( "CN value" );

        ButtonGroup group =  new ButtonGroup() {
            @Override
            public void setSelected( ButtonModel m, boolean b ) {
                super.setSelected( m, b );
            }
        };
        group.add( logRatioButton );
        group.add( cnValueButton );
        // The initial selection is made before the listeners are attached below, so setting it
        // does not toggle the stored value.
        if ( settings.isProbeValuesCn() ) {
            cnValueButton.setSelected( true );
        } else {
            logRatioButton.setSelected( true );
        }

        Box scatterModeBox = Box.createHorizontalBox();
        scatterModeBox.add( new JLabel( "Plot probes as:  " ) );
        scatterModeBox.add( createSpacer() );
        scatterModeBox.add( logRatioButton );
        scatterModeBox.add( createSpacer() );
        scatterModeBox.add( cnValueButton );
        scatterModeBox.add( new JLabel( " scale (Human only)" ) );
        scatterModeBox.add( Box.createHorizontalGlue() );

        // A change of choice fires a deselect event on one button and a select event on the other.
        // Only the select is acted on, so the setting flips once per change. For example, with CN
        // stored as true, clicking "log 2 ratio" toggles it to false, while clicking the already
        // selected button fires no event.
        ItemListener changeListener = new ItemListener() {
            public void itemStateChanged( ItemEvent event ) {
                JRadioButton button = ( JRadioButton ) event.getSource();
                if ( button.isSelected() ) {
                    settings.toggleProbeValuesCn();
                }
            }
        };
        cnValueButton.addItemListener( changeListener );
        logRatioButton.addItemListener( changeListener );

        return scatterModeBox;
    }

    private Box createCopyNumberSwapRow() {
        Box swapColorBox = Box.createHorizontalBox();
        swapCopyNumberCheck = new JCheckBox( "Swap Copy Number Colors" );
        swapCopyNumberCheck.setSelected( settings.isSwapCopyNumberColors() );
        swapColorBox.add( swapCopyNumberCheck );
        swapColorBox.add( Box.createHorizontalGlue() );
        return swapColorBox;
    }

    private Box createAllelicSwapRow() {
        Box swapColorBox = Box.createHorizontalBox();
        swapAllelicCheck = new JCheckBox( "Swap Allelic Colors" );
        swapAllelicCheck.setSelected( settings.isSwapAllelicColors() );
        swapColorBox.add( swapAllelicCheck );
        swapColorBox.add( Box.createHorizontalGlue() );
        return swapColorBox;
    }

    private Box createSnpAreaRow() {
        Box snpRatioBox = Box.createHorizontalBox();
        snpRatioBox.add( new JLabel( "SNP probe plot area vs. Copy Number probe area height " ) );
        snpRatioBox.add( createSpacer() );
        snpRatioBox.add( createSpinner( settings.getPlotHeight() ) );
        snpRatioBox.add( createSpacer() );
        snpRatioBox.add( new JLabel( "%" ) );
        snpRatioBox.add( Box.createHorizontalGlue() );
        return snpRatioBox;
    }

    private Box createSegmentBaselineRow() {
        Box segmentViewBox = Box.createHorizontalBox();
        segmentViewBox.add( new JLabel( "Segment View Baseline" ) );
        segmentViewBox.add( createSpacer() );
        segmentViewBox.add( createSpinner( settings.getBaseline() ) );
        segmentViewBox.add( Box.createHorizontalGlue() );
        return segmentViewBox;
    }

    private Box createShadeRegionRow( int viewMode ) {
        shadeCallCheck = new JCheckBox( "Shade call regions in chromosome drill down" );
        shadeCallCheck.setSelected( settings.getShadeCalls() );
        Box shadeCallBox = Box.createHorizontalBox();
        shadeCallBox.add( shadeCallCheck );
        shadeCallBox.add( Box.createHorizontalGlue() );
        shadeCallBox.setVisible( viewMode == 1 || viewMode == 3 );
        return shadeCallBox;
    }

    private Box createIdeogramResizeRow( int viewMode ) {
        ButtonGroup resizePanel = new ButtonGroup();
        JRadioButton vertButton = new JRadioButton( "Vertical" );
        JRadioButton horButton = new JRadioButton( "Horizontal" );
        JRadioButton hideButton = new JRadioButton( "Hide" );
        resizePanel.add( vertButton );
        resizePanel.add( horButton );
        resizePanel.add( hideButton );

        // Any stored value other than "Vertical" or "Horizontal", null included, selects "Hide",
        // but resizeMode keeps the stored value until a button is clicked.
        resizeMode = settings.getResizingIdeogram();
        JRadioButton button;
        if ( "Vertical".equals( resizeMode ) ) {
            button = vertButton;
        } else if ( "Horizontal".equals( resizeMode ) ) {
            button = horButton;
        } else {
            button = hideButton;
        }
        button.setSelected( true );

        ActionListener resizeListener = new ActionListener() {
            public void actionPerformed( ActionEvent ae ) {
                // With no action command set, a JRadioButton reports its text, so resizeMode
                // becomes "Vertical", "Horizontal" or "Hide".
                resizeMode = ae.getActionCommand();
            }
        };

        vertButton.addActionListener( resizeListener );
        horButton.addActionListener( resizeListener );
        hideButton.addActionListener( resizeListener );

        Box resizeRow = Box.createHorizontalBox();
        resizeRow.add( new JLabel( "Resizing Ideogram in Chromosome Drill Down" ) );
        resizeRow.add( createSpacer() );
        resizeRow.add( vertButton );
        resizeRow.add( createSpacer() );
        resizeRow.add( horButton );
        resizeRow.add( createSpacer() );
        resizeRow.add( hideButton );
        resizeRow.add( Box.createHorizontalGlue() );
        resizeRow.setVisible( viewMode == 1 || viewMode == 3 );
        return resizeRow;
    }

    private Box createExonRow( int viewMode ) {
        ButtonGroup exonPanel = new ButtonGroup();
        JRadioButton geneButton = new JRadioButton( "gene" );
        transcriptButton = new JRadioButton( "transcript" );
        exonPanel.add( geneButton );
        exonPanel.add( transcriptButton );

        // True selects "transcript" and false selects "gene"; isActive stores whether transcript
        // is selected.
        if ( settings.isNumbExonsRelTrans() ) {
            transcriptButton.setSelected( true );
        } else {
            geneButton.setSelected( true );
        }

        Box exonsBox = Box.createHorizontalBox();
        exonsBox.add( new JLabel( "Number Exons relative to the " ) );
        exonsBox.add( createSpacer() );
        exonsBox.add( geneButton );
        exonsBox.add( createSpacer() );
        exonsBox.add( transcriptButton );
        exonsBox.add( Box.createHorizontalGlue() );
        exonsBox.setVisible( viewMode == 1 );
        return exonsBox;
    }

    private Box createDrillDownRow( int viewMode ) {
        Box drillDownBox = Box.createHorizontalBox();
        drillDownCheck = new JCheckBox( "Display Sample Drill-Down Window if a Single Sample is Selected" );
        drillDownCheck.setSelected( settings.isShowSampleDrillDown() );
        drillDownBox.add( drillDownCheck );
        drillDownBox.add( Box.createHorizontalGlue() );
        drillDownBox.setVisible( viewMode == 1 );
        return drillDownBox;
    }

    private Box createHeatmapRangeRow( int viewMode ) {
        Box scatterBox = Box.createHorizontalBox();
        scatterBox.add( new JLabel( "Probe Heatmap range" ) );
        scatterBox.add( createSpacer() );
        scatterBox.add( createSpinner( settings.getProbeHeatmapMin() ) );
        scatterBox.add( createSpacer() );
        scatterBox.add( new JLabel( "to" ) );
        scatterBox.add( createSpacer() );
        scatterBox.add( createSpinner( settings.getProbeHeatmapMax() ) );
        scatterBox.add( Box.createHorizontalGlue() );
        scatterBox.setVisible( viewMode == 1 );
        return scatterBox;
    }

    private Box createColorMapRow( final int viewMode ) {
        Box colorMapBox = Box.createHorizontalBox();
        colorMapBox.add( new JButton( new AbstractAction( "Call Classification Color Map" ) {
            public void actionPerformed( ActionEvent event ) {
                // Reopens with the colors from the previous dialog if there are any, otherwise
                // with the settings' call classification colors. The result is kept in colors
                // until isActive hands it to updateColors.
                colors = ColorMapDialog.showDialog( (Window) getTopLevelAncestor(),
                    colors != null ? colors : settings.getCallClassificationColors() );
            }} ) );
        colorMapBox.add( Box.createHorizontalGlue() );
        colorMapBox.setVisible( viewMode == 1 );
        return colorMapBox;
    }

    private Box createHideMovingAverageRow() {
        Box hideLineBox = Box.createHorizontalBox();
        movingAverageCheck = new JCheckBox( "Hide Moving Average Line" );
        movingAverageCheck.setSelected( settings.isHideMovingAverage() );
        hideLineBox.add( movingAverageCheck );
        hideLineBox.add( Box.createHorizontalGlue() );
        return hideLineBox;
    }

    private Box createDisplaySnpRow() {
        Box displayAlleleBox = Box.createHorizontalBox();
        displayAlleleBox.add( new JLabel( "Display SNP Probes as (For Affymetrix OSCHP File Only)" ) );
        ButtonGroup group = new ButtonGroup();
        JRadioButton alleleButton = new JRadioButton( "B-Allele Frequency" );
        allelePeaksButton = new JRadioButton( "Allele Peaks" );
        group.add( alleleButton );
        group.add( allelePeaksButton );
        displayAlleleBox.add( alleleButton );
        displayAlleleBox.add( createSpacer() );
        displayAlleleBox.add( allelePeaksButton );

        // One boolean drives both buttons: true selects "Allele Peaks" and false selects "B-Allele
        // Frequency", and isActive stores true only when Allele Peaks is selected.
        alleleButton.setSelected( ! settings.isSnpProbesDisplayType() );
        allelePeaksButton.setSelected( settings.isSnpProbesDisplayType() );

        displayAlleleBox.add( Box.createHorizontalGlue() );
        return displayAlleleBox;
    }

    @Override
    public boolean isActive() {
        // Writes resizeMode even if no button was clicked, so an unrecognised stored mode is
        // written back as it was, not as "Hide".
        settings.setResizingIdeogram( resizeMode );
        // allelePeaksButton is null when the panel was built with showSnpOptions false; the stored
        // display type is then left as it was.
        if ( allelePeaksButton != null ) {
            settings.setSnpProbesDisplayType( allelePeaksButton.isSelected() );
        }

        if ( movingAverageCheck != null ) {
            settings.setHideMovingAverage( movingAverageCheck.isSelected() );
        }

        settings.setHideProbeScatterPlot( hideProbeScatterCheck.isSelected() );
        settings.setProbeVisualization( selectedVisualization() );

        // the plot mode row is not created for every product
        if ( cnValueButton != null ) {
            settings.setProbeValuesCn( cnValueButton.isSelected() );
        }

        settings.setSwapCopyNumberColors( swapCopyNumberCheck.isSelected() );
        settings.setSwapAllelicColors( swapAllelicCheck.isSelected() );
        ColorPalette.reset();

        // Uses the non-short-circuit | so all four update calls run even after one returns true;
        // the result is true if any of them returns true.
        return settings.updateColors( colors, probeList.getColors(), rainbowCheckBox.isSelected() )|
                settings.updateNumbExonsRelTrans( transcriptButton.isSelected() )|
                settings.updateShadeCalls( shadeCallCheck.isSelected() )|
                settings.updateShowSampleDrillDown( drillDownCheck != null && drillDownCheck.isSelected() );
    }
}
