/*
 * Copies the colors of the current color scheme into fixed palette roles once, at construction.
 * The zygosity names REF, HET and ALT reuse the gain, allelic and loss colors. A palette does not
 * change later, so init must be called again to pick up a new scheme.
 */
package app.nexus.ui;

import java.awt.Color;

/**
 * The colors of genotype (zygosity) tracks, taken from the current color scheme. Zygosity codes
 * 0, 1 and 3 are homozygous reference (REF), heterozygous (HET) and homozygous alternate (ALT);
 * the signed codes 1, 2, -1 and -2 of genotype comparisons use hetColor, homColor, containColor
 * and crossColor.
 */
public class ZygosityPalette {

	public final Color gainColor;
	public final Color lossColor;

	/** The allelic color, used for heterozygous calls and allelic series. */
	public final Color altColor;

	public final Color hetColor;
	public final Color homColor;
	public final Color containColor;
	public final Color crossColor;

	/** Homozygous reference: the gain color. */
	public final Color REF;

	/** Heterozygous: the allelic color. */
	public final Color HET;

	/** Homozygous alternate: the loss color. */
	public final Color ALT;

	private ZygosityPalette(ColorScheme scheme) {
		gainColor = scheme.gainColor;
		lossColor = scheme.lossColor;
		altColor = scheme.imbalanceColor;
		// hetColor and altColor come from the same imbalance color, so HET and hetColor always
		// match.
		hetColor = scheme.imbalanceColor;
		homColor = scheme.lohColor;
		containColor = scheme.bigLossColor;
		crossColor = scheme.highGainColor;
		// Set after the base colors because they only alias them.
		REF = gainColor;
		HET = altColor;
		ALT = lossColor;
	}

	/**
	 * The palette of the current color scheme; a palette taken after the options change shows the
	 * new colors.
	 */
	public static ZygosityPalette init() {
		return new ZygosityPalette(ColorScheme.defaults());
	}
}
