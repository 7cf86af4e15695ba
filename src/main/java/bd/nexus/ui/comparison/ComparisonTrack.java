/*
 * Draws a comparison track as step lines for the selected pair's two results. For each result,
 * per-region values from two series are normalized, subtracted and drawn as horizontal segments
 * joined by connecting lines. The second result is mirrored below the baseline. The track listens
 * to the selector and redraws whenever the selection changes.
 */
package bd.nexus.ui.comparison;

import genome.valregs.Region;
import genome.model.RegionList;
import app.util.Pairs;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import bd.nexus.ui.vis.Renderer;

public class ComparisonTrack extends Renderer {
	ComparisonSelector model;
	
	public ComparisonTrack(final ComparisonSelector selector) {
		super(selector.getSelectedProfile().options);
		model = selector;
		model.addListener(new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent e) {
				fireChanged(true);
			}
		});
	}

	@Override
	public Rectangle2D getBounds() {
		// With no label the track spans the whole genome length, otherwise the named chromosome's
		// size; the y range is fixed at -1 to 1.
		double width;
		String chr = getLabel();
		if (chr == null) {
			width = source.getGenomeLength();
		} else {
			width = source.getChromosome(chr).size;
		}
		return new Rectangle2D.Double(0, -1, width, 2);
	}

	@Override
	protected void drawEntry(Graphics2D g, AffineTransform trans,
			Rectangle clipBounds, Rectangle bounds,
			String label, double y, double height)
	{
		double scaleX = trans.getScaleX();
		double scaleY = trans.getScaleY();
		// The entry's y offset is scaled and added to the x translation, so it shifts every region
		// along the horizontal axis.
		double offsetX = trans.getTranslateX() + scaleX * y;
		double translateY = trans.getTranslateY();
		ComparisonPair pair = model.getSelectedComparison();
		if (pair.getResult1() != null) {
			Pairs.SamePair pair1 = pair.getResult1().getComparison(label);
			drawSegments(g, scaleX, offsetX, scaleY, translateY,
					(RegionList<Integer>) pair1.first, (RegionList<Integer>) pair1.second, pair.color1);
		}
		if (pair.getResult2() != null) {
			Pairs.SamePair pair2 = pair.getResult2().getComparison(label);
			// Negating scaleY mirrors the second result below the baseline.
			drawSegments(g, scaleX, offsetX, -scaleY, translateY,
					(RegionList<Integer>) pair2.first, (RegionList<Integer>) pair2.second, pair.color2);
		}
	}

	private void drawSegments(Graphics2D g, double scaleX, double offsetX,
			double scaleY, double translateY,
			RegionList<Integer> seq1, RegionList<Integer> seq2, Color color)
	{
		g.setColor(color);
		// The two lists are paired by index, so they must have equal length.
		if (seq1.size() != seq2.size()) {
			throw new IllegalArgumentException();
		}
		int maxX = g.getClipBounds().width + g.getClipBounds().x;
		int prevEndX = 0;
		int prevEndY = 0;
		boolean drawing = false;
		for (int i = 0; i < seq1.size(); i++) {
			Region r1 = seq1.get(i);
			Region r2 = seq2.get(i);
			double start = scaleX * r1.getStart() + offsetX;
			double end = scaleX * r1.getEnd() + offsetX;
			// Regions that end left of x 0 are skipped, and the first drawn region is clamped to
			// start at 0.
			if (!drawing) {
				if (end < 0) {
					continue;
				}
				if (start < 0) {
					start = 0;
				}
				drawing = true;
			}
			// Nothing past the clip's right edge can show, so drawing stops there.
			if (Math.floor(start) > maxX) {
				return;
			}
			if (end > maxX) {
				end = maxX;
			}
			int startX = (int)Math.round(start);
			int endX = (int)Math.round(end);
			// difference of the two values, each normalized by its series total
			int y = (int)(scaleY * (((Integer) r1.getValue()).doubleValue() / model.getSelectedProfile().size1
					- ((Integer) r2.getValue()).doubleValue() / model.getSelectedProfile().size2) + translateY);
			// Example: values 30 of 100 and 20 of 200 give 0.3 minus 0.1, so y is 0.2 times scaleY
			// plus translateY. The first segment rises from the baseline at translateY, and each
			// later one is joined to the previous segment's end.
			if (prevEndX > 0) {
				g.drawLine(prevEndX, prevEndY, startX, y);
			} else {
				g.drawLine(startX, (int)translateY, startX, y);
			}
			g.drawLine(startX, y, endX, y);
			// Starts must not come before the previous end in pixels; otherwise the regions and
			// positions are printed and an IllegalStateException is thrown.
			if (prevEndX > startX) {
				System.err.println(r1);
				System.err.println(seq1.get(i-1));
				System.err.println(prevEndX);
				System.err.println(startX);
				throw new IllegalStateException();
			}
			prevEndX = endX;
			prevEndY = y;
		}
	}
}
