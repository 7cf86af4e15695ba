/*
 * Draws four bar layers from a ChartSource around a black zero line, all held in one
 * CompositeChart that provides the bounds and does the drawing. Start maps get a positive base
 * height and end maps a negative one, with base equal to 1 divided by the source's count. The
 * chart is built in the constructor and again whenever the label changes.
 */
package app.nexus.ui;

import nexus.data.BuildSource;
import bd.nexus.ui.vis.BarTrack;
import bd.nexus.ui.vis.Track;
import chart.ui.continuous.Layer;
import chart.ui.continuous.BoundsOnlyElement;
import chart.ui.continuous.CompositeChart;
import chart.ui.continuous.LineSegment;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;

public class ThresholdTrack extends Layer implements Track
{    
    ChartSource source ;
    String      label ;
    
    CompositeChart chart ;
    
    @Override
    public void setLabel(String newlabel) 
    {
        label = newlabel ;
        // The label is set on each BarTrack at build time, so a new label needs a full rebuild.
        rebuild() ;
    }
    
    /**
     * ChartData is wrapped in a ColorSchemeView to serve as the ChartSource.
     */
    public ThresholdTrack(ChartData src) {this(new ColorSchemeView(src), null) ;}
    public ThresholdTrack(ChartData src, String lbl) {this(new ColorSchemeView(src), lbl) ;}
    
    public ThresholdTrack(ChartSource src) {this(src,null) ;}
    
    public ThresholdTrack(ChartSource src, String lbl)
    {
        source = src ;
        label  = lbl ;
        rebuild() ;
    }
    
    
    private void rebuild()
    {
        List charts = new ArrayList() ;

        // The 1.0 makes this a floating-point division, e.g. a count of 4 gives 0.25; a count of 0
        // gives Infinity.
        double base = 1.0/source.getCount() ;
        EnumMap<ChartSource.Threshold, Color> colors = source.getColors() ;
        Color lowDownColor = colors.get(ChartSource.Threshold.LOW_DOWN) ;
        Color downColor    = colors.get(ChartSource.Threshold.DOWN) ;
        Color upColor      = colors.get(ChartSource.Threshold.UP) ;
        Color highUpColor  = colors.get(ChartSource.Threshold.HIGH_UP) ;
        
        List<BarTrack> colorTracks = new ArrayList() ;
        
        BuildSource regions = source.getRegions() ;
        
        // High-up bars pair with LOW_DOWN and up bars with DOWN; starts get +base and ends -base,
        // so starts and ends are drawn on opposite sides of the zero line.
        colorTracks.add(new BarTrack(regions,source.getHighUpStarts(), base, highUpColor, lowDownColor)) ;
        colorTracks.add(new BarTrack(regions,source.getHighUpEnds(),  -base, highUpColor, lowDownColor)) ;
        colorTracks.add(new BarTrack(regions,source.getUpStarts(),     base,     upColor,   downColor)) ;
        colorTracks.add(new BarTrack(regions,source.getUpEnds(),      -base,     upColor,   downColor)) ;
        
        
        for (BarTrack chart : colorTracks) chart.setLabel(label) ;
        
        charts.addAll(colorTracks) ;
        charts.add(new LineSegment(0,0,1,0,Color.BLACK)) ;
        // A zero-width BoundsOnlyElement spanning y from -1 to 1 is added alongside the bars and
        // the zero line.
        charts.add(new BoundsOnlyElement(new Rectangle2D.Double(0,-1,0,2)));
        
        chart = new CompositeChart(charts) ;
    }
    
    @Override
    public Rectangle2D getBounds()
    {
        return chart.getBounds() ;
    }
    
    @Override
    public void draw(Graphics2D g, AffineTransform transform, Rectangle fullRect, 
                      Rectangle viewRect)
    {
        chart.draw(g, transform, fullRect, viewRect) ;
    }
    
}
