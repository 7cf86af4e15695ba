/*
 * Draws one row of colored bars per sample over genomic regions whose integer codes mark zygosity.
 * The flip flag picks one of two schemes: unflipped samples draw their callRegions with codes 1,
 * 2, -1 and -2, and flipped samples draw their zygosityRegions with codes 0, 1 and 3. createStyle
 * wraps one renderer per sample in a composite chart.
 */
package app.nexus.ui;

import genome.valregs.RegionMap;
import genome.valregs.Region;
import nexus.data.SampleDetail;
import nexus.data.Sample;
import nexus.data.BuildSource;
import chart.ui.continuous.ChartElement;
import chart.ui.continuous.CompositeChart;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.ButtonModel;

public class GenotypeTrack extends BaseTrack {

    private class ZygosityRenderer extends bd.nexus.ui.vis.Renderer {

        RegionMap<Integer> regions;
        boolean flipped2;

        ZygosityRenderer(BuildSource source, RegionMap<Integer> regions, boolean f) {
            super(source);
            this.regions = regions;
            flipped2 = f;
        }

        @Override
        protected void drawEntry(Graphics2D g, AffineTransform trans, Rectangle rgn, Rectangle vis, String entry, double x, double y) {
            for (Region<Integer> region : regions.regionsOf(entry)) {
                Color fg = colorForZygosity(region.getValue());
                // An unflipped code with no color, such as 0, is skipped, and nothing is drawn for
                // it.
                if (fg == null)
                    continue;
                
                g.setColor(fg);
                // Both corners go through the transform; x is the entry offset plus the region's
                // start or end, and y runs from 0 to 1. A region from 100 to 250 at offset 1000
                // spans x 1100 to 1250.
                Point2D start = trans.transform(new Point2D.Double(x + region.getStart(), 0), null);
                Point2D end = trans.transform(new Point2D.Double(x + region.getEnd(), 1), null);
		g.fill(buildBar(start.getX(), start.getY(), end.getX(), end.getY()));
            }
        }

        private Color colorForZygosity(int zyg) {
            ZygosityPalette colors = ZygosityPalette.init();
            if (flipped2) {
                if (zyg == 0)
                    return colors.gainColor;
                if (zyg == 1)
                    return colors.altColor;
                if (zyg == 3)
                    return colors.lossColor;
                // In the flipped scheme any other code, such as 2, ends drawing with an exception
                // instead of being skipped.
                throw new IllegalArgumentException("Bad zygosity value :" + zyg);
            }
            
            if (1 == zyg)
                return colors.hetColor;
            else if (2 == zyg)
                return colors.homColor;
            else if (-1 == zyg)
                return colors.containColor;
            else if (-2 == zyg)
                return colors.crossColor;
            else
                return null;
        }

    }

    private Map<Sample, SampleDetail> genotypeMap;
    private boolean flipped;

    public GenotypeTrack(BuildSource source,
                         Map<Sample, SampleDetail> genotypes,  
                         int leftOffset, ChartElement background, List<ButtonModel> buttonModels, Map<String,Map<String,Color>> colorMap, boolean flip) {
        super(source, leftOffset, background, buttonModels, colorMap);
        genotypeMap = genotypes;
        flipped = flip;
        // Called with 0 and 1, the same vertical span each bar covers in data coordinates.
        getChart().panY(0, 1);
    }

    @Override
    protected ChartElement createStyle(Sample sample) {
        SampleDetail
            data = genotypeMap.get(sample);
        List<ChartElement> layers = new ArrayList<ChartElement>();
        
        ZygosityRenderer vs = new ZygosityRenderer(dataSource,
            !flipped ? data.callRegions : data.zygosityRegions, flipped);
        
        vs.setLabel(label);
        layers.add(vs);

        return new CompositeChart(layers);
    }
    
}
