/*
 * Lays all chromosomes of a build end to end along one genome axis and draws each one with its own
 * ViolinRenderer. The constructor makes one renderer per chromosome slot and gives it that
 * chromosome's overlay regions. draw then shifts a copy of the incoming transform by the
 * chromosome's cumulative length, so each renderer works in its own chromosome's coordinates. The
 * layer's bounds cover the whole genome length along the genome axis and 1 across it.
 */
package app.nexus.ui;

import genome.model.ChromosomeInfo;
import genome.valregs.RegionMap;
import nexus.data.BuildSource;
import chart.ui.continuous.Layer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;

/**
 * Draws every chromosome of a build one after the other along the genome coordinate, each at its
 * cumulative offset, optionally with region overlays.
 */
public class GenomeOverviewLayer extends Layer {

    /**
     * The same array is returned by getBandColors, so writing into it changes the colors for every
     * caller.
     */
    private static final Color[] BAND_COLORS = {new Color(224, 224, 224), Color.WHITE};

    private final BuildSource source;
    /**
     * Indexed like source.getChromosomes(). A slot stays null where the build has no chromosome,
     * and both the constructor and draw skip such slots.
     */
    private final ViolinRenderer[] renderers;
    private final boolean horizontal;

    /**
     * @param regions the regions to overlay, by chromosome index, or null for none
     * @param horizontal whether the genome runs along the x axis
     */
    public GenomeOverviewLayer(BuildSource source, RegionMap<Integer> regions, boolean horizontal) {
        this.source = source;
        this.horizontal = horizontal;
        ChromosomeInfo[] chromosomes = source.getChromosomes();
        renderers = new ViolinRenderer[chromosomes.length];
        for (int i = 0; i < chromosomes.length; i++) {
            if (chromosomes[i] == null)
                continue;
            renderers[i] = new ViolinRenderer(chromosomes[i], horizontal);
            if (regions != null)
                renderers[i].setRegions(regions.regionsOf(i));
        }
    }

    /**
     * Colors for the chromosome bands between the cumulative lengths, used in turn.
     */
    public static Color[] getBandColors() {
        return BAND_COLORS;
    }

    @Override
    public Rectangle2D getBounds() {
        // The genome axis runs from 0 to the total build length, and the cross axis runs from 0 to
        // 1.
        double length = source.getGenomeLength();
        return horizontal ? new Rectangle2D.Double(0, 0, length, 1) : new Rectangle2D.Double(0, 0, 1, length);
    }

    @Override
    public void draw(Graphics2D g, AffineTransform transform, Rectangle clip, Rectangle bounds) {
        for (int i = 0; i < renderers.length; i++) {
            if (renderers[i] == null)
                continue;
            // Each chromosome gets a fresh copy of the transform. Translating the caller's
            // transform directly would shift every later chromosome by the sum of all earlier
            // offsets as well.
            AffineTransform shifted = new AffineTransform(transform);
            // translate concatenates on the right, so this genome-unit offset is applied before
            // the caller's scaling.
            double offset = source.getCumulativeLength(i);
            if (horizontal)
                shifted.translate(offset, 0);
            else
                shifted.translate(0, offset);
            renderers[i].draw(g, shifted, clip, bounds);
        }
    }
}
