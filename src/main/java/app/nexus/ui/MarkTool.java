/*
 * Lets the user place, delete, annotate and recolour position marks on a track, and draws them as
 * downward triangles. Marks live in a MarkSet in genome-wide coordinates. The shown chromosome's
 * cumulative length is added to pointer positions when marking and subtracted again when drawing.
 * Every MarkSet change runs refreshLayer, which rebuilds the triangles and installs them in the
 * StateManager returned by getState. If the parent tool accepts a press, the drags that follow are
 * passed through to it and are not treated as mark actions.
 */
package app.nexus.ui;

import genome.valregs.GenomicRange;
import nexus.data.BuildSource;
import app.ui.ChangeListenerAdapter;
import app.ui.ImageResources;
import app.ui.continuous.tool.NullTool;
import app.ui.continuous.event.ContinuousEventListener;
import app.ui.continuous.event.TransformedMouseEvent;
import chart.ui.continuous.ChartElement;
import chart.ui.continuous.LineSegment;
import chart.ui.continuous.StateManager;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.JColorChooser;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class MarkTool extends NullTool {

	public static String toolName = "Mark";
	public static final Icon MARK_ICON = ImageResources.loadImageIcon("mark_location.png");
	public final Cursor markCursor = ImageResources.createCursorAt("mark_cursor.png", new Point(8, 6), "mark");
	
	private MarkSet ruler;
	
	private boolean dragging = false;
	/**
	 * Start of the shown chromosome in MarkSet coordinates; 0 when no chromosome is set.
	 */
	double offset;
	
	/**
	 * The same instance is kept for the tool's lifetime and only its layer is swapped, so whoever
	 * holds getState sees each update.
	 */
	StateManager markLayer = new StateManager();
	
	private ChangeListener changeListener = new ChangeListener() {
		@Override
		public void stateChanged(ChangeEvent evt) {
			refreshLayer();
		}
	};
	
	public MarkTool(MarkSet ruler) {
		this.ruler = ruler;
		// Any change to the mark set, from this tool or elsewhere, rebuilds the drawn layer.
		ruler.addListener(new ChangeListenerAdapter(changeListener));
		refreshLayer();
	}
	
	@Override
	public void onDelegatePress(TransformedMouseEvent event) {
		// This is decided once per press. While it holds, drags go to the parent and the default
		// cursor is shown.
		this.dragging = this.parent != null && parent.accepts(event);
	}
	
	@Override
	public void onDelegateDrag(TransformedMouseEvent event) {
		if (dragging) {
			parent.onDelegateDrag(event);
		} else {
			// Otherwise a left-button drag over a mark opens its menu, and a drag with any other
			// button adds a mark at the pointer.
			if (event.isLeftButton()) {
				// the popup is only offered when a mark lies under the pointer
				if (findMarkIndex(event) >= 0) {
					JPopupMenu menu = new JPopupMenu();
					
					menu.add(new MarkMenuAction("Delete mark", MarkTool.this, event));
					menu.add(new MarkMenuAction("Annotate...", MarkTool.this, event));
					menu.add(new MarkMenuAction("Set color...", MarkTool.this, event));
					
					menu.show(event.getComponent(), event.getX(), event.getY());
				}
			} else {
				addMark(event);
			}
		}
	}

	public MarkSet getRuler() {
		return ruler;
	}

	public void setChromosome(String label) {
		if (label == null) {
			offset = 0;
		} else {
			int ci = GenomicRange.indexOfChromosome(label);
			// With an offset of 5,000, a click at view position 1,000 stores a mark at 6,000.
			offset = BuildSource.getCurrentInstance().getCumulativeLengths()[ci];
		}
		
		refreshLayer();
	}
	
	private void addMark(TransformedMouseEvent event) {
		ruler.addMark(event.getTransformedX() + offset);
	}

	private void removeMark(TransformedMouseEvent event) {
		int index = findMarkIndex(event);
		if (index < 0) {
			return;
		} else {
			ruler.removeMarkAt(index);
		}
	}

	private void annotateMark(TransformedMouseEvent event, String ann) {
		int index = findMarkIndex(event);
		if (index < 0) {
			return;
		} else {
			ruler.setAnnotation(index, ann);
		}
	}

	private void setMarkColor(TransformedMouseEvent event, Color color) {
		int index = findMarkIndex(event);
		if (index < 0) {
			return;
		} else {
			ruler.setColor(index, color);
		}
	}

	
	/**
	 * The nearest mark wins, with the earlier index winning ties, and it counts only if closer
	 * than three times the event's inverse X scale. With an inverse scale of 100 the threshold is
	 * 300, so a mark at 1,200 is hit from 1,000 but not from 1,400. No marks gives -1.
	 */
	public int findMarkIndex(TransformedMouseEvent event) {
		double bestDist = Double.POSITIVE_INFINITY;
		int bestIndex = -1;

		double x = event.getTransformedX() + offset;
		List<Double> pos = ruler.getPositions();
		for (int i = 0; i < pos.size(); i++) {
			double p = pos.get(i);
			double dist = Math.abs(x - p);
			if (dist < bestDist) {
				bestIndex = i;
				bestDist = dist;
			}
		}
		
		double thr = 3 * event.getInverseScaleX();
		
		return bestDist < thr ? bestIndex : -1;
	}

	@Override
	public Cursor getCursor() {
		return dragging ? Cursor.getDefaultCursor() : markCursor;
	}

	
	/**
	 * Rebuilds every triangle from the MarkSet and shifts each stored position back into view
	 * coordinates. Positions and colours are paired by index, so the colour list needs at least as
	 * many entries.
	 */
	private void refreshLayer() {
		List<ChartElement> layers = new ArrayList<ChartElement>();
		
		ArrayList<Double> pos = ruler.getPositions();
		ArrayList<Color> colors = ruler.getColors();
		int count = pos.size();
		
		for (int i = 0; i < count; i++) {
			double x = pos.get(i);
			double xOffset = x - offset;
			layers.add(new TriangleMark(xOffset, 0, xOffset, 1, colors.get(i)));
		}
		
		CompositeLayer list = new CompositeLayer(layers);
		markLayer.setLayer(list);
	}
	
	@Override
	public ChartElement getState() {
		return markLayer;
	}

	
	/**
	 * Draws its children in list order, so later marks paint over earlier ones; reports no bounds,
	 * events or descriptions.
	 */
	private static class CompositeLayer implements ChartElement {

		List<ChartElement> layers;
		
		CompositeLayer(List<ChartElement> layers) {
			this.layers = layers;
		}
		
		@Override
		public void draw(Graphics2D g, AffineTransform imageTrans, Rectangle graphicsBounds, Rectangle imageBounds) {
			int to = 1;
			
			for (int i = 0; i < layers.size(); i++) {
				layers.get(i).draw(g, imageTrans, graphicsBounds, imageBounds);
			}
		}

		@Override
		public Rectangle2D getBounds() {
			return null;
		}

		@Override
		public void addListener(ContinuousEventListener listener) {
		}

		@Override
		public void removeListener(ContinuousEventListener listener) {
		}

		@Override
		public String describe(TransformedMouseEvent event) {
			return null;
		}
	}

	/**
	 * A vertical line from y 0 to 1 at the mark, plus a filled triangle whose tip sits 5 px below
	 * the top of the graphics bounds, with a base 20 px wide lying 10 px above the tip.
	 */
	public class TriangleMark extends LineSegment {
		private double markX;
		private double markY;

		public TriangleMark(double x1, double y1, double markX, double markY, Color color) {
			super(x1, y1, markX, markY, color);
			this.markX = markX;
			this.markY = markY;
		}

		@Override
		public void draw(Graphics2D g, AffineTransform imageTrans, Rectangle graphicsBounds, Rectangle imageBounds) {
			super.draw(g, imageTrans, graphicsBounds, imageBounds);

			int scr[] = new int[3];
			int scy[] = new int[3];
			
			// The triangle's horizontal place comes from the transform, its vertical place from
			// the graphics bounds.
			Point2D point = imageTrans.transform(new Point2D.Double(markX, markY), null);
			int gx = (int) Math.round(point.getX());
			int gy = (int) Math.round(point.getY());
			
			int base = graphicsBounds.y + 5;
			int width = 10;
			
			scr[0] = gx;
			scy[0] = base;
			scr[1] = gx - width;
			scy[1] = base - width;
			scr[2] = gx + width;
			scy[2] = base - width;
			
			g.fillPolygon(scr, scy, 3);
		}
	}
	
	/**
	 * Keeps the event that opened the menu, so the mark is found again by pointer position when an
	 * item is chosen. If the marks change in between, a different mark or no mark may match.
	 */
	private class MarkMenuAction extends AbstractAction {
		MarkTool tool; 
		TransformedMouseEvent event;
		
		private MarkMenuAction(String name, MarkTool tool, TransformedMouseEvent event) {
			super(name);
			
			this.tool=tool;
			this.event=event;
		}
		
		@Override
		public void actionPerformed(ActionEvent evt) {
			if (evt.getActionCommand() == "Annotate...") {
				// The dialog is prefilled with the mark's current annotation; Cancel returns null
				// and leaves the annotation unchanged.
				String ann = JOptionPane.showInputDialog(event.getComponent(), "Enter annotation", tool.getRuler().getAnnotation(findMarkIndex(event)));
				if (ann != null) {
					tool.annotateMark(event, ann);
				}
			} else if (evt.getActionCommand() == "Delete mark"){
				tool.removeMark(event);
			} else {
				JColorChooser colorChooser = new JColorChooser();
				Color initialColor = Color.WHITE;
				// The chooser starts at white; a cancelled dialog returns null and changes
				// nothing.
				Color selectedColor = JColorChooser.showDialog( null, "Select color", initialColor);
				if (selectedColor != null) {
					tool.setMarkColor(event, selectedColor);
				}
			}
		}
	}
}
