/*
 * Edits an AggregateDefaults object through a form with two numeric fields and a checkbox. The
 * constructor builds the widgets and then copies the current default values into them. Edits stay
 * in the widgets until isActive copies them back into the defaults object.
 */
package nexus.ui.options;

import app.bratetix.ui.PlotPanel;
import app.ui.ModelTextField;

import java.awt.Dimension;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JLabel;

/**
 * Aggregate defaults
 */
public class AggregateOptionsPanel extends PlotPanel {
    /**
     * Created in buildLayout, so they are null until the constructor has called it.
     */
    private ModelTextField pValueField;
    private ModelTextField aggregateField;
    private JCheckBox peaksOnlyCheck;
    private AggregateDefaults defaults;


    public AggregateOptionsPanel( final AggregateDefaults defaults ) {
        // Must come first: the fields assigned below are created here, and reading them earlier
        // would throw a NullPointerException.
        buildLayout();

        this.defaults = defaults;
        // Copies the values into the fields' own models rather than sharing the defaults' models,
        // so typing in a field changes nothing in defaults until isActive runs.
        aggregateField.getModel().setValue( defaults.getPercentCutoff().getValue() );
        pValueField.getModel().setValue( defaults.getPValueCutoff().getValue() );
        peaksOnlyCheck.setSelected( defaults.isPeaksOnly() );
    }


    private void buildLayout() {
        setLayout( new BoxLayout( this, BoxLayout.Y_AXIS ) );
        setBorder( BorderFactory.createEmptyBorder( 10, 10, 10, 10 ) );

        Box row1 = Box.createHorizontalBox();
        JLabel pValueLabel = new JLabel( "P-Value cut-off " );
        // Both labels are pinned to a preferred and maximum width of 120, so the two numeric
        // fields start at the same horizontal position, one above the other.
        pValueLabel.setPreferredSize( new Dimension( 120, 25 ) );
        pValueLabel.setMaximumSize( new Dimension( 120, 25 ) );
        pValueLabel.setMinimumSize( new Dimension( 10, 25 ) );
        row1.add( pValueLabel );

        pValueField = new ModelTextField();
        pValueField.setPreferredSize( new Dimension( 100, 25 ) );
        pValueField.setMinimumSize( new Dimension( 10, 25 ) );
        pValueField.setMaximumSize( new Dimension( 1000, 25 ) );
        row1.add( pValueField );
        // Horizontal glue takes the spare width and keeps each row's controls at the left edge;
        // the vertical glue at the end of the method keeps the rows at the top.
        row1.add( Box.createHorizontalGlue() );
        add( row1 );
        add( Box.createVerticalStrut( 5 ) );

        Box row2 = Box.createHorizontalBox();
        JLabel aggregateLabel = new JLabel( " Aggregate % cut-off " );
        aggregateLabel.setPreferredSize( new Dimension( 120, 25 ) );
        aggregateLabel.setMaximumSize( new Dimension( 120, 25 ) );
        aggregateLabel.setMinimumSize( new Dimension( 10, 25 ) );
        row2.add( aggregateLabel );
        aggregateField = new ModelTextField();
        aggregateField.setPreferredSize( new Dimension( 100, 25 ) );
        aggregateField.setMinimumSize( new Dimension( 10, 25 ) );
        aggregateField.setMaximumSize( new Dimension( 1000, 25 ) );
        row2.add( aggregateField );

        row2.add( Box.createHorizontalGlue() );
        add( row2 );
        add( Box.createVerticalStrut( 5 ) );

        Box row3 = Box.createHorizontalBox();
        peaksOnlyCheck = new JCheckBox( "Peaks only" );
        peaksOnlyCheck.setMaximumSize( new Dimension( 100, 25 ) );
        row3.add( peaksOnlyCheck );
        row3.add( Box.createHorizontalGlue() );
        add( row3 );

        add( Box.createVerticalGlue() );
    }


    @Override
    public boolean isActive() {
        // Writes all three values back in one pass and returns true whatever was entered.
        defaults.setPercentCutoff( aggregateField.getModel().getValue() );
        defaults.setPValueCutoff( pValueField.getModel().getValue() );
        defaults.setPeaksOnly( peaksOnlyCheck.isSelected() );

        return true;
    }

    @Override
    public String getLabel() {
        return "Aggregate Defaults";
    }

}
