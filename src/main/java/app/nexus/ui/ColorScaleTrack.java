/*
 * Renders each sample as a horizontal heat-map strip, one pixel per screen column, with values
 * read from that sample's zoom-summary reader. On each draw, the renderer maps the visible view
 * rectangle back through the data-to-view transform to genomic positions. It turns those positions
 * into chromosome indexes and offsets, and asks the reader for exactly width summary values. Each
 * value becomes a colour blended between a base colour and the high or low colour. The resulting
 * one-pixel-high image is stretched to the row's height when painted.
 */
package app.nexus.ui;

import genome.valregs.GenomicRange;
import nexus.data.BuildSource;
import nexus.data.Sample;
import bd.nexus.io.indexed.ZoomSummaryReader;
import bd.nexus.ui.options.DisplayOptions;
import nexus.ui.options.OptionsManager;
import chart.ui.continuous.ChartElement;
import app.ui.continuous.event.ContinuousEventListener;
import app.ui.continuous.event.TransformedMouseEvent;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import javax.swing.ButtonModel;

public class ColorScaleTrack extends BaseTrack {

    /**
     * Keyed by sample; a sample with no entry here cannot be rendered, because renderRow looks its
     * reader up on every draw.
     */
    private Map<Sample, ZoomSummaryReader> summaryReaders;

    public ColorScaleTrack(BuildSource buildSource,
                           int leftOffset,
                           ChartElement background,
                           List<ButtonModel> buttonModels,
                           Map<String, Map<String, Color>> baseColors,
                           Map<Sample, ZoomSummaryReader> summaryReaders) {
        super(buildSource, leftOffset, background, buttonModels, baseColors);
        this.summaryReaders = summaryReaders;
    }

    @Override
    protected ChartElement createStyle(Sample sample) {
        // Every sample gets its own gradient renderer, and all of them share the readers map
        // above.
        return new GradientRenderer(sample);
    }

    /**
     * Guards the image map with the instance lock; after clear, the next putImage is refused and
     * only resets the flag, so an image built before the clear is not stored.
     */
    private class ImageCache {
        Map<Sample, BufferedImage> images;
        boolean cleared;

        private synchronized void clear() {
            images.clear();
            cleared = true;
        }

        private synchronized boolean putImage(Sample sample, BufferedImage image) {
            if (cleared) {
                cleared = false;
                return false; // don't put the img to cache
            }
            images.put(sample, image);
            return true; // image was successfully added to cache
        }

        private void discard(List<Sample> samples) {
        }
    }

    private class GradientRenderer implements ChartElement {
        Sample sample;
        Color highColor;
        Color lowColor;
        Color baseColor;
        Color nanColor;
        double maxValue;
        double minValue;

        GradientRenderer(Sample sample) {
            this.sample = sample;
        }

        @Override
        public Rectangle2D getBounds() {
            return null;
        }

        @Override
        public void draw(Graphics2D g2, AffineTransform data2view, Rectangle viewRect, Rectangle clipRect) {
            // The row image is one pixel tall, so the transform scales y by the view height and
            // shifts x by threshold, filling the whole row.
            g2.drawImage(
                    renderRow(data2view, viewRect),
                    new AffineTransform(1, 0, 0, viewRect.height, threshold, 0), null);
        }

        /**
         * Builds one image pixel per view column: the two view edges are inverse-transformed to
         * data x, turned into chromosome index plus offset, and then the reader fills the row.
         */
        private BufferedImage renderRow(AffineTransform data2view, Rectangle viewRect) {
            try {
                // Settings are reloaded on every render, so changes to the heat-map limits show on
                // the next repaint.
                loadSettings();

                double beginViewx = viewRect.getMinX();
                double endViewx = viewRect.getMaxX();
                double beginChart_BoltOnx = data2view.inverseTransform(new Point2D.Double(beginViewx, 0), null).getX();
                double endChart_BoltOnx = data2view.inverseTransform(new Point2D.Double(endViewx, 0), null).getX();
                int beginChartx, endChartx;
                double beginOffx, endOffx;

                if (label != null) {
                    // a single chromosome is shown, so the x values are already offsets within it
                    int chromIndx = GenomicRange.indexOfChromosome(label);
                    beginChartx = chromIndx;
                    endChartx = chromIndx;
                    beginOffx = beginChart_BoltOnx;
                    endOffx = endChart_BoltOnx;
                } else {
                    // whole genome: convert to offsets relative to each chromosome's start
                    String chrom = dataSource.chromosomeAt(beginChart_BoltOnx).getName();
                    int chromIndx = GenomicRange.indexOfChromosome(chrom);
                    beginChartx = chromIndx;
                    beginOffx = beginChart_BoltOnx - dataSource.getLengthOf(chrom);
                    chrom = dataSource.chromosomeAt(endChart_BoltOnx).getName();
                    chromIndx = GenomicRange.indexOfChromosome(chrom);
                    endChartx = chromIndx;
                    endOffx = endChart_BoltOnx - dataSource.getLengthOf(chrom);
                }

                int width = viewRect.width;
                // A width of 1 and a height of 1 image; each setRGB below writes one column.
                BufferedImage img = new BufferedImage(width, 1, BufferedImage.TYPE_4BYTE_ABGR);

                try {
                    // The reader is asked for width values, so each returned value lines up with
                    // one pixel column.
                    float[] data = summaryReaders.get(sample).readSummary(
                            beginChartx, beginOffx,
                            endChartx, endOffx,
                            width);

                    for (int i = 0; i < data.length; i++) {
                        img.setRGB(i, 0, valueToRgb(data[i]));
                    }

                } catch (IOException e) {
                    // the row stays blank when the data can't be read
                }
                return img;
            } catch (NoninvertibleTransformException e) {
                // A transform that cannot be inverted leaves no way to map pixels to positions, so
                // it is rethrown unchecked instead of drawing a wrong row.
                throw new RuntimeException(e);
            }
        }

        /**
         * Heat-map limits come from the global data options; the colours come from the default
         * scheme, with white as the midpoint and shade for missing values.
         */
        private void loadSettings() {
            DisplayOptions options = OptionsManager.getInstance().getDataOptions();
            minValue = options.getProbeHeatmapMin().getValue();
            maxValue = options.getProbeHeatmapMax().getValue();
            ColorScheme colors = ColorScheme.defaults();
            highColor = colors.positiveColor;
            lowColor = colors.negativeColor;
            baseColor = LabelConstants.WHITE_COLOR;
            nanColor = LabelConstants.SHADE_COLOR;
        }

        /**
         * The midpoint of min and max maps to the base colour, and the blend ratio grows linearly
         * to 1 at either limit; for example, with min -2 and max 2, a value of 1 gives 0.5 toward
         * the high colour, and -3 gives 1.5, which is clamped to 1 of the low colour.
         */
        private int valueToRgb(float value) {
            double middleValue = (minValue + maxValue) / 2;
            float blendRatio; // ratio for top color blending

            if (value >= middleValue) {
                blendRatio = (float) ((value - middleValue) / (maxValue - middleValue));
            } else {
                blendRatio = (float) ((middleValue - value) / (middleValue - minValue));
            }

            if (blendRatio > 1) {
                blendRatio = 1;
            } else if (blendRatio < 0) {
                blendRatio = 0;
            }

            // A NaN value fails both clamp comparisons and keeps a NaN ratio, so it is caught here
            // before any blending.
            if (Float.isNaN(value)) {
                return nanColor.getRGB();
            }

            Color topColor = value >= middleValue ? highColor : lowColor;

            return blendColors(baseColor, topColor, blendRatio);
        }

        /**
         * Linear interpolation per RGB channel, dropping alpha, so the result is always opaque;
         * for example, a ratio of 0.5 between (1,1,1) and (1,0,0) gives (1,0.5,0.5).
         */
        private int blendColors(Color baseColor, Color topColor, float blendRatio) {
            float[] baseComponents = baseColor.getRGBColorComponents(null);
            float[] blendComponents = topColor.getRGBColorComponents(null);
            float backgroundComplement = 1 - blendRatio;

            float[] newComponents = new float[3];
            for (int i = 0; i < newComponents.length; i++) {
                newComponents[i] = backgroundComplement * baseComponents[i] + blendRatio * blendComponents[i];
            }
            return new Color(newComponents[0], newComponents[1], newComponents[2]).getRGB();
        }

        @Override
        public void addListener(ContinuousEventListener chartEvent) {
        }

        @Override
        public void removeListener(ContinuousEventListener chartEvent) {
        }

        @Override
        public String describe(TransformedMouseEvent e) {
            return null;
        }
    }
}
