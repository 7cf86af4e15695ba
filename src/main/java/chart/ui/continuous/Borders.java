package chart.ui.continuous;

import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.border.Border;

/**
 * Each factory builds a compound border. The outer BinGroup takes the left and right bar insets,
 * and the inner border takes the top and bottom ones.
 */
public class Borders {
	public static Border createPlainBorder ( ChartView ui, Insets barInsets, double topHeight, double bottomHeight ) {
		Insets topInsets = new Insets ( 0, barInsets.left, 0, barInsets.right );
		Insets sideInsets = new Insets ( barInsets.top, 0, barInsets.bottom, 0 );
		
		EdgeBorder sideBorder = new EdgeBorder ( ui, sideInsets, topHeight );
		return BorderFactory.createCompoundBorder(
			new BinGroup ( ui, topInsets, bottomHeight ),
			sideBorder );
	}
	
	/**
	 * Same as createPlainBorder except for the extra true passed to BinGroup.
	 */
	public static Border createFlaggedBorder ( ChartView ui, Insets barInsets, double topHeight, double bottomHeight ) {
		Insets topInsets = new Insets ( 0, barInsets.left, 0, barInsets.right );
		Insets sideInsets = new Insets ( barInsets.top, 0, barInsets.bottom, 0 );
		
		EdgeBorder sideBorder = new EdgeBorder ( ui, sideInsets, topHeight );
		return BorderFactory.createCompoundBorder(
			new BinGroup ( ui, topInsets, bottomHeight, true ),
			sideBorder );
	}
	
	/**
	 * Same as createPlainBorder except for the extra false, true passed to BinGroup.
	 */
	public static Border createFlatBorder ( ChartView ui, Insets barInsets, double topHeight, double bottomHeight ) {
		Insets topInsets = new Insets ( 0, barInsets.left, 0, barInsets.right );
		Insets sideInsets = new Insets ( barInsets.top, 0, barInsets.bottom, 0 );
		
		EdgeBorder sideBorder = new EdgeBorder ( ui, sideInsets, topHeight );
		return BorderFactory.createCompoundBorder(
			new BinGroup ( ui, topInsets, bottomHeight, false, true ),
			sideBorder );
	}
	
	/**
	 * Same as createPlainBorder except for the extra true passed to EdgeBorder.
	 */
	public static Border createInsetBorder ( ChartView view, Insets barInsets, double topHeight, double bottomHeight ) {
		Insets topInsets = new Insets ( 0, barInsets.left, 0, barInsets.right );
		Insets sideInsets = new Insets ( barInsets.top, 0, barInsets.bottom, 0 );
		
		EdgeBorder sideBorder = new EdgeBorder ( view, sideInsets, topHeight, true );
		return BorderFactory.createCompoundBorder(
			new BinGroup ( view, topInsets, bottomHeight ),
			sideBorder );
	}
	
	/**
	 * The inner border is an AxisBorder built from labels, ticks and widths, and labelHeight goes
	 * to the BinGroup.
	 */
	public static Border createLabeledBorder ( ChartView view, Insets barInsets, String[] labels, double[] ticks, double[] widths, double labelHeight ) {
		Insets topInsets = new Insets ( 0, barInsets.left, 0, barInsets.right );
		Insets sideInsets = new Insets ( barInsets.top, 0, barInsets.bottom, 0 );
		
		AxisBorder axisBorder = new AxisBorder ( sideInsets, labels, ticks, widths );
		return BorderFactory.createCompoundBorder(
			new BinGroup ( view, topInsets, labelHeight ),
			axisBorder );
	}

}
