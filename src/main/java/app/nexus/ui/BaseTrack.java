/*
 * Specialises the colour-band renderer for Sample keys. Each row is labelled with the sample's
 * display name, and its colour keys are the sample's attributes plus its processing type under
 * "Data Type". When cutoff is below the inherited threshold, tooltips come from the parent;
 * otherwise they come from labelFor, which returns null unless a subclass overrides it.
 */
package app.nexus.ui;

import nexus.data.BuildSource;
import nexus.data.Sample;
import chart.ui.continuous.ChartElement;

import java.awt.Color;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.ButtonModel;

public abstract class BaseTrack extends ColorBandRenderer<Sample>
{

    public BaseTrack( BuildSource buildSource, int leftOffset, ChartElement background, List<ButtonModel> buttonModels,
            Map<String, Map<String, Color>> colorMap )
    {
        super( buildSource, leftOffset, background, buttonModels, colorMap, true );
    }

    @Override
    protected String getLabel( Sample key )
    {
        return key.getDisplayName();
    }

    @Override
    protected Map<String, String> keysFor( Sample key )
    {
        // The attributes are copied into a new map, so adding the Data Type entry leaves the
        // sample's own map unchanged.
        Map<String, String> keyMap = new HashMap<>( key.getAttributes() );
        keyMap.put( "Data Type", key.getProcessingType() );
        return keyMap;
    }

    @Override
    public String getTooltip( int cutoff, double x, double y )
    {
        if (cutoff < threshold)
            return super.getTooltip( cutoff, x, y );

        return labelFor( x, y );
    }

    protected String labelFor( double x, double y )
    {
        return null;
    }

}
