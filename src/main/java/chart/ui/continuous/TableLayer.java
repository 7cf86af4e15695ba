package chart.ui.continuous;

import app.ui.TableData;
import app.ui.continuous.event.TransformedMouseEvent;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Renders a table of colored (<code>Color.getRGB()</code>) cells, using
 * an instance of <code>TableData</code> as its model.
 * The TableData provides a tooltip for each cell
 * <p/>
 * The model may hold far more cells than there are pixels, so the rendering
 * samples one model cell per pixel.
 * 
 */
public class TableLayer extends Layer {
	
	private TableData tableData;
	
	public TableLayer ( TableData td ) {
		tableData = td;
		// Any change to the table data invalidates this layer.
		tableData.addListener ( new ChangeListener () {
			@Override
			public void stateChanged ( ChangeEvent evt ) {
				fireChanged ( true );
			}
		} );
	}
	
	@Override
	public Rectangle2D getBounds () {
		// One model unit per cell, with columns along x and rows along y.
		return new Rectangle ( 0, 0, tableData.getColumnCount (), tableData.getRowCount () );
	}
	
	@Override
	public void draw ( Graphics2D g,
						AffineTransform trans,
						Rectangle clipRect,
						Rectangle scissorsRect ) {
		
		// The image has one pixel per clip pixel, and each pixel takes the color of the cell under
		// it.
		BufferedImage img = new BufferedImage ( clipRect.width, clipRect.height, BufferedImage. TYPE_INT_RGB );
		
		double invScaleX = 1.0 / trans. getScaleX ();
		double invScaleY = 1.0 / trans. getScaleY ();
		// A pixel maps to column floor((x + clipRect.x - translateX) / scaleX). With scale 4,
		// translate 0 and clip x 8, pixel 1 gives column 2.
		double viewOffsetX = clipRect.x - trans. getTranslateX ();
		double viewOffsetY = clipRect.y - trans. getTranslateY ();
		
		int nbrRows = tableData.getRowCount (), nbrCols = tableData.getColumnCount ();
		
		int bgRGB = Color. WHITE.getRGB ();
		// -1 never matches a valid cell, so the first in-table pixel always fetches a color.
		int rowIndex = -1, colIndex = -1;
		int val = 0;
		for ( int x = 0; x < clipRect.width; x++ )
			for ( int y = 0; y < clipRect.height; y++ ) {
				int xx = (int)Math.floor ( invScaleX * ( x + viewOffsetX ) );
				int yy = (int)Math.floor ( invScaleY * ( y + viewOffsetY ) );
				// Pixels outside the table are painted white.
				if ( 0 <= xx && xx < nbrCols && 0 <= yy && yy < nbrRows ) {
					// only look up the color again when the pixel maps to a different cell
					if ( rowIndex != xx || colIndex != yy ) {
						// getColor takes the row first, then the column.
						val = tableData. getColor ( yy, xx ). getRGB ();
						rowIndex = xx;
						colIndex = yy;
					}
					img. setRGB ( x, y, val );
				}
				else
					img. setRGB ( x, y, bgRGB );
			}
		
		g. drawImage ( img, clipRect.x, clipRect.y, null );
	}
	
	@Override
	public String describe ( TransformedMouseEvent se ) {
		int nbrCols = tableData.getColumnCount ();
		int nbrRows = tableData.getRowCount ();
		
		// Find cell
		int c = (int)Math.floor ( se. getTransformedX () );
		// floor sends negative fractions below zero, so they fall outside the table and get no
		// tooltip.
		int r = (int)Math.floor ( se. getTransformedY () );
		
		if ( 0 <= c && c < nbrCols && 0 <= r && r < nbrRows ) {
			return tableData. getTooltip ( r, c );
		}
		else return null;
	}
	
}
