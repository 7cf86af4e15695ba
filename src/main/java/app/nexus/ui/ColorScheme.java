/*
 * Snapshots seven palette slots into named event colors, plus two aliases for drawing values above
 * and below the baseline.
 */
package app.nexus.ui;

import java.awt.Color;

/**
 * The copy-number event colors under their event names, taken from the current color palette, so
 * they follow the product and the gain/loss swap options.
 */
public class ColorScheme {

	public final Color gainColor;
	public final Color highGainColor;
	public final Color lossColor;
	public final Color bigLossColor;
	public final Color lohColor;
	public final Color homozygousColor;
	public final Color imbalanceColor;

	/** Color of values above the baseline: the gain color. */
	public final Color positiveColor;

	/** Color of values below the baseline: the loss color. */
	public final Color negativeColor;

	private ColorScheme(ColorPalette palette) {
		// Slots map in a fixed order, from primary for big loss through septenary for imbalance,
		// so reordering the palette's slots changes which event gets which color.
		bigLossColor = palette.primary;
		lossColor = palette.secondary;
		gainColor = palette.tertiary;
		highGainColor = palette.quaternary;
		homozygousColor = palette.quinary;
		lohColor = palette.senary;
		imbalanceColor = palette.septenary;
		// The aliases are the same Color objects as gain and loss, so they never differ from them.
		positiveColor = gainColor;
		negativeColor = lossColor;
	}

	/**
	 * The scheme of the current palette. Each call reads the palette again, so a scheme taken after
	 * the options change shows the new colors.
	 */
	public static ColorScheme defaults() {
		return new ColorScheme(ColorPalette.getInstance());
	}
}
