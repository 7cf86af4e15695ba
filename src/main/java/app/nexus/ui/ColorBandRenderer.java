/*
 * Renders a value cell with thin colored bands in the cell's left inset, one band for each
 * selected button model, colored by the value's label for that model's action command. The
 * constructor wraps the chart's existing border together with a ColorBandBorder. setValue
 * refreshes the band labels from the subclass's keysFor before passing the value on. getTooltip
 * maps a horizontal position inside the inset back to the text for the band under it. Bands are
 * laid out right to left from the inset edge, 4 pixels wide with 3-pixel gaps, and painting and
 * hit-testing walk the models in the same order.
 */
package app.nexus.ui;

import nexus.data.BuildSource;
import app.ui.CombinedBorder;
import chart.ui.continuous.ChartElement;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Insets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.ButtonModel;
import javax.swing.border.Border;

public abstract class ColorBandRenderer<T> extends ValueCellPanel<T> {

	private ColorBandBorder bandBorder;
	
	public ColorBandRenderer(BuildSource buildSource, int leftOffset, ChartElement background, 
			List<ButtonModel> models, Map<String,Map<String,Color>> colors, boolean underlined) {
		
		super(buildSource, leftOffset, background, underlined);
		
		// The band border starts with an empty label map, so no band has a label until setValue
		// supplies one; its left inset equals leftOffset.
		bandBorder = new ColorBandBorder(leftOffset, models, colors, new HashMap<String, String>());
		CombinedBorder border = new CombinedBorder(bandBorder, chart.getBorder());
		chart.setBorder(border);		
	}

	
	@Override
	public void setValue(T value) {
		// Labels are replaced before the superclass update, so the bands reflect the new value.
		bandBorder.setLabels(keysFor(value));
		super.setValue(value);
	}	
	
	protected abstract Map<String,String> keysFor(T value);
	
	
	@Override
	public String getTooltip(int row, double x, double width) {
		// The row argument is used as a horizontal pixel position in the band area: it returns the
		// band's text there, or the value's own text in a gap, or null past the threshold.
		if( row < threshold ) {
			String band = bandBorder.labelAt(row);
			if( band == null ) {
				return value.toString();
			}
			else {
				return band; 
			}
		} else {
			return null;
		}
	}
	
	
	public void setColors(Map<String, Map<String, Color>> colors) {
		bandBorder.setColorMap(colors);
	}
	

	private static class ColorBandBorder implements Border {

		private final int BAND_WIDTH = 4;
		private final int GAP = 3;
		
		private List<ButtonModel> selections;
		private Map<String, Map<String, Color>> colors;
		private Map<String, String> labels;
		
		private Insets insets;
		private int offset;
		
		
		/**
		 * Renders a color band in the border
		 * @param bands - width of the left inset in which the bands are painted
		 * @param selections - button models showing which annotations are selected (are active)
		 * @param colors - outer key is the action command of a selection, inner key is the label value
		 * @param labels - label value per action command for this data element
		 */
		ColorBandBorder(int bands, List<ButtonModel> selections, Map<String, Map<String, Color>> colors, Map<String,String> labels) {
			insets = new Insets(0, bands, 0, 0);
			this.offset = bands;
			
			this.selections = selections;
			this.colors = colors;
			this.labels = labels;
		}
		
		@Override
		public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
			if(labels == null) {
				return;
			}
			// The rightmost band starts at offset - 7; for example, with offset 20 it covers x+13
			// to x+16, and the next one covers x+6 to x+9.
			x += offset - BAND_WIDTH - GAP;
			// Iterating from the last model to the first puts the last selected model closest to
			// the cell content.
			for(int i=selections.size()-1; i>=0; i--) {
				if(selections.get(i).isSelected()) {
					String type = selections.get(i).getActionCommand();
					Map<String, Color> typeColors = colors.get(type);
					
					String bandValue = labels.get(type);
					Color bandColor = typeColors.get(bandValue);
					// When no color is found, nothing is painted, but x still advances, so band
					// positions stay in line with what labelAt computes.
					if(bandColor != null) {
						g.setColor(bandColor);
						g.fillRect(x, y, BAND_WIDTH, height);
					}
					x -= BAND_WIDTH + GAP;
				}
			}
		}
		
		public String labelAt(int j) {
			if(labels == null) {
				return null;
			}
			// The band index is counted leftward from the inset edge; for example, with offset 20,
			// j=14 gives ceil(6/7)=1, start 13, inside 13..16, so band 1; j=18 gives band 1 but
			// lies in the gap; j=8 gives ceil(12/7)=2, start 6, so band 2; j>=20 gives band<=0 and
			// returns null.
			int band = (int) Math.ceil(1.0 * (offset - j) / (BAND_WIDTH + GAP));
			if(band<=0) {
				return null;
			}
			int expectedStart = offset - band * (BAND_WIDTH + GAP);

			if (expectedStart <= j && j < expectedStart + BAND_WIDTH) {
				// Walks the models in paintBorder's order and counts down only the selected ones,
				// so the band-th selected model is found; if fewer are selected, null is returned.
				for(int i=selections.size()-1; i>=0; i--) {
					if(selections.get(i).isSelected()) {
						--band;
					}
					if(band == 0) {
						String type = selections.get(i).getActionCommand();
						String value = labels.get(type);
						return type + " = " + value;
					}
				}
			}
			return null;
		}
		
		@Override
		public Insets getBorderInsets(Component c) {
			return insets;
		}
		@Override
		public boolean isBorderOpaque() {
			return false;
		}

		
		public void setLabels(Map<String,String> labels) {
			this.labels = labels;
		}
		
		
		public void setColorMap(
				Map<String, Map<String, Color>> colorMap) {
			this.colors = colorMap;
		}
	}
	

}
