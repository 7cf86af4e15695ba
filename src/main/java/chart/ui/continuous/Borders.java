package chart.ui.continuous;

import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.border.Border;

/**
 * Each factory builds a compound border. The outer TickBorder takes the left and right bar insets,
 * and the inner border takes the top and bottom ones.
 */
public class Borders {
	public static Border createPlainBorder ( ChartView ui, Insets barInsets, double topHeight, double bottomHeight ) {
		Insets topInsets = new Insets ( 0, barInsets.left, 0, barInsets.right );
		Insets sideInsets = new Insets ( barInsets.top, 0, barInsets.bottom, 0 );
		
		TickBorder sideBorder = new TickBorder ( ui, sideInsets, topHeight );
		return BorderFactory.createCompoundBorder(
			new TickBorder ( ui, topInsets, bottomHeight ),
			sideBorder );
	}
	
	/**
	 * Same as createPlainBorder except for the extra true passed to the outer TickBorder.
	 */
	public static Border createFlaggedBorder ( ChartView ui, Insets barInsets, double topHeight, double bottomHeight ) {
		Insets topInsets = new Insets ( 0, barInsets.left, 0, barInsets.right );
		Insets sideInsets = new Insets ( barInsets.top, 0, barInsets.bottom, 0 );
		
		TickBorder sideBorder = new TickBorder ( ui, sideInsets, topHeight );
		return BorderFactory.createCompoundBorder(
			new TickBorder ( ui, topInsets, bottomHeight, true ),
			sideBorder );
	}
	
	/**
	 * Same as createPlainBorder except for the extra false, true passed to the outer TickBorder.
	 */
	public static Border createFlatBorder ( ChartView ui, Insets barInsets, double topHeight, double bottomHeight ) {
		Insets topInsets = new Insets ( 0, barInsets.left, 0, barInsets.right );
		Insets sideInsets = new Insets ( barInsets.top, 0, barInsets.bottom, 0 );
		
		TickBorder sideBorder = new TickBorder ( ui, sideInsets, topHeight );
		return BorderFactory.createCompoundBorder(
			new TickBorder ( ui, topInsets, bottomHeight, false, true ),
			sideBorder );
	}
	
	/**
	 * Same as createPlainBorder except for the extra true passed to the inner TickBorder.
	 */
	public static Border createInsetBorder ( ChartView view, Insets barInsets, double topHeight, double bottomHeight ) {
		Insets topInsets = new Insets ( 0, barInsets.left, 0, barInsets.right );
		Insets sideInsets = new Insets ( barInsets.top, 0, barInsets.bottom, 0 );
		
		TickBorder sideBorder = new TickBorder ( view, sideInsets, topHeight, true );
		return BorderFactory.createCompoundBorder(
			new TickBorder ( view, topInsets, bottomHeight ),
			sideBorder );
	}
	
	/**
	 * The inner border is an AxisBorder built from labels, ticks and widths, and labelHeight goes
	 * to the outer TickBorder.
	 */
	public static Border createLabeledBorder ( ChartView view, Insets barInsets, String[] labels, double[] ticks, double[] widths, double labelHeight ) {
		Insets topInsets = new Insets ( 0, barInsets.left, 0, barInsets.right );
		Insets sideInsets = new Insets ( barInsets.top, 0, barInsets.bottom, 0 );
		
		AxisBorder axisBorder = new AxisBorder ( sideInsets, labels, ticks, widths );
		return BorderFactory.createCompoundBorder(
			new TickBorder ( view, topInsets, labelHeight ),
			axisBorder );
	}

}
