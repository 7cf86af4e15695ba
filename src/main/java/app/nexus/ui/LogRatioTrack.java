/*
 * Draws a sample's fold-change regions as bars hanging from a baseline, and reports the region
 * under the pointer as a tooltip. createStyle looks up the sample's detail and wraps a new
 * RatioPainter over its expression regions. That painter is stacked with a fixed bounds box and a
 * black baseline. getTooltip searches the same painter's region map, so createStyle must have run
 * before tooltips are requested.
 */
package app.nexus.ui;

import genome.valregs.ExpressionValue;
import genome.valregs.Region;
import genome.valregs.RegionMap;
import genome.valregs.GenomicRange;
import genome.model.RegionList;
import genome.model.SegmentStats;
import nexus.data.BuildSource;
import nexus.data.ExperimentFactor;
import nexus.data.Sample;
import nexus.data.SampleDetail;
import bd.nexus.ui.colors.ColorScales;
import bd.nexus.ui.vis.Renderer;
import chart.ui.continuous.ChartElement;
import chart.ui.continuous.CompositeChart;
import chart.ui.continuous.LineSegment;
import chart.ui.continuous.BoundsOnlyElement;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.ButtonModel;

public class LogRatioTrack extends BaseTrack
{

    /**
     * Every Sample passed to createStyle must be a key here, because its detail's
     * expressionRegions are read without a null check.
     */
    private Map<Sample, SampleDetail> valuesByName;

    private class RatioPainter extends Renderer
    {
        private RegionMap<ExpressionValue> data;

        private final Color gainColor = Color.BLUE;
        private final Color lossColor = Color.RED;

        ColorScales.ColorScale colorScheme;

        private RatioPainter( BuildSource config, RegionMap<ExpressionValue> regionMap )
        {
            super( config );
            this.data = regionMap;
            colorScheme = ColorScales.sign( data );
        }

        @Override
        protected void drawEntry( Graphics2D g, AffineTransform tx, Rectangle visibleChartBounds, Rectangle chartCanvasBounds, String chromosome, double offset,
                double offsetFactor )
        {
            // One filled bar per region of the chromosome, shifted by offset into chart x
            // coordinates.
            for (Region reg : data.regionsOf( chromosome ))
            {
                float logRatio = ((ExpressionValue) reg.getValue()).getFoldChange();

                // A positive fold change is drawn blue; zero or negative is drawn red.
                g.setColor( ((ExpressionValue) reg.getValue()).getFoldChange() > 0 ? gainColor : lossColor );

                // bar from the baseline to the scaled log ratio
                Point2D point1 = tx.transform( new Point2D.Double( offset + reg.getStart(), -0.5 ), null );
                // Maps a log ratio r to chart y as (r - 5) / 10. So r = 0 lands on the -0.5
                // baseline, r = 5 at 0 and r = 10 at 0.5, and buildBar spans the two transformed
                // corners.
                Point2D point2 =
                        tx.transform( new Point2D.Double( offset + reg.getEnd(), ( logRatio - 5 ) / 10 ), null );

                Rectangle2D bar = buildBar( point1.getX(), point1.getY(), point2.getX(), point2.getY() );
                g.fill( bar );
            }
        }

    }

    private RatioPainter painter;

    public LogRatioTrack( BuildSource buildSource, Map<Sample, SampleDetail> valuesByName, int leftOffset, ChartElement background,
            List<ButtonModel> buttonModels )
    {
        super( buildSource, leftOffset, background, buttonModels, ExperimentFactor.getColorCache() );
        this.valuesByName = valuesByName;
    }

    @Override
    protected ChartElement createStyle( Sample key )
    {
        SampleDetail data = valuesByName.get( key );

        List<ChartElement> lst = new ArrayList<>();

        // The painter field is overwritten on each call, so tooltips search the regions of the
        // sample styled most recently.
        this.painter = new RatioPainter( dataSource, data.expressionRegions );
        painter.setLabel( label );
        // Fixes the element's bounds to y from -5 to 5, one unit wide.
        lst.add( new BoundsOnlyElement( new Rectangle2D.Double( 0, -5, 1, 10 ) ) );
        // Black baseline at y = -0.5, the level every bar starts from.
        lst.add( new LineSegment( 0, -0.5, 9.223372036854776E18, -0.5, Color.BLACK ) );

        lst.add( painter );
        return new CompositeChart( lst );
    }

    @Override
    public String getTooltip( int cutoff, double x, double y )
    {
        if (cutoff <= threshold)
            return super.getTooltip( cutoff, x, y );

        String chr = null;
        // With no label, x is a genome-wide position. The chromosome under it is looked up, and x
        // is reduced by getLengthOf for that chromosome before searching.
        if (label == null)
        {
            chr = dataSource.chromosomeAt( x ).getName();
            x -= dataSource.getLengthOf( chr );
        }
        else
            chr = label;
        RegionList reg = painter.data.regionsOf( chr );
        // Finds the first region at or after x. An index equal to the list size means there is
        // none, and null is returned.
        int index = SegmentStats.indexAtOrAfter( reg, GenomicRange.indexOfChromosome( chr ), x );
        if (index < reg.size())
        {
            getChart().getScaleX();
            Region value = reg.get( index );

            // details only when the pointer is within 3 pixels of the region's midpoint
            if (Math.abs( x - value.getMidpoint() ) * getChart().getScaleX() < 3)
            {
                // For example, at 0.02 pixels per unit, a pointer 100 units from the midpoint is 2
                // pixels away and gets the ratio and p-value, while 200 units away gives only the
                // region text.
                return value.getRegion().toString() + " log ratio=" + ((ExpressionValue) value.getValue()).getFoldChange() + " p-val="
                        + ((ExpressionValue) value.getValue()).getPValue();
            }
            return value.getRegion().toString();

        }
        return null;
    }

}
