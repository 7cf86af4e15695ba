package app.nexus.ui;

import app.framework.ProductInfo;
import bd.nexus.ui.options.DisplayOptions;
import nexus.ui.options.OptionsManager;

import java.awt.Color;

/**
 * Defines a color palette for Nexus.
 * 
 */
public class ColorPalette {

	private static final Color BRIGHT_RED = new Color(255, 60, 60);
	private static final Color DARK_RED = new Color(210, 0, 0);
	
	/**
	 * The property is read once, at class load: if it is set at all, gain colors are green,
	 * otherwise blue.
	 */
	private static final Color GAIN_BRIGHT = System.getProperty("GreenGain") != null ? new Color(60, 255, 60) : new Color(60, 60, 255);
	private static final Color GAIN_DARK = System.getProperty("GreenGain") != null ? new Color(0, 210, 0) : new Color(0, 0, 210);
	
	private static final Color PURPLE = new Color(155, 0, 255);
	private static final Color ORANGE = new Color(0xF3AA00);
	private static final Color ORANGE_DARK = ORANGE.darker();

	private static final Color TEAL = new Color(0, 170, 170);
	private static final Color YELLOW = new Color(210, 210, 0);

	private static final Color TEAL_ALT = new Color(0, 170, 170);
	private static final Color YELLOW_ALT = new Color(210, 210, 0);

	private static ColorPalette instance = null;

	public final Color primary;
	public final Color secondary;
	public final Color tertiary;
	public final Color quaternary;
	public final Color quinary;
	public final Color senary;
	public final Color septenary;

	private ColorPalette(Color primary, Color secondary, Color tertiary, 
			Color quaternary, Color quinary, Color senary, Color septenary) {
		this.primary = primary;
		this.secondary = secondary;
		this.tertiary = tertiary;
		this.quaternary = quaternary;
		this.quinary = quinary;
		this.senary = senary;
		this.septenary = septenary;
	}

	/**
	 * Applies options from options data object to coloring.
	 * @param options - current data option settings
	 */
	public static void apply(DisplayOptions options) {
		
		// Product "NM" uses yellow for loss and teal for gain. Other products use red for loss and
		// the gain colors above.
		boolean nm = "NM".equals(ProductInfo.getProductCodeStatic());
		Color primary = nm ? YELLOW_ALT : DARK_RED;
		Color secondary = nm ? YELLOW : BRIGHT_RED;
		Color tertiary = nm ? TEAL : GAIN_BRIGHT;
		Color quaternary = nm ? TEAL_ALT : GAIN_DARK;
		Color quinary = ORANGE_DARK;
		Color senary = ORANGE;
		Color septenary = PURPLE;
	
		// swap loss and gain colors
		if( options.isSwapCopyNumberColors() ) {
			// Loss and gain trade places shade for shade: dark with dark, bright with bright.
			Color c = primary;
			primary = quaternary;
			quaternary = c;
			
			c = secondary;
			secondary = tertiary;
			tertiary = c;
		}
		
		// swap orange and purple colors
		if( options.isSwapAllelicColors() ) {
			Color c = senary;
			senary = septenary;
			septenary = c;
			
			// The dark shade is derived again, so it follows whatever color now sits in senary.
			quinary = senary.darker();
		}

		instance = new ColorPalette(primary, secondary, tertiary, quaternary, quinary, senary, septenary);
	}
	
	/**
	 * The next getInstance call rebuilds the palette from the current options.
	 */
	public static void reset() {
		instance = null;
	}
	
	/**
	 * Set the color palette instance.
	 * @param palette - the color palette instance to be set
	 */
	public static void setInstance(ColorPalette palette) {
		instance = palette;
	}

	/**
	 * Gets the instantiated color palette instance. If instance is null, 
	 * one is built from the current data options.
	 * @return ColorPalette instance
	 */
	public static ColorPalette getInstance() {
		// The palette is built lazily. One given to setInstance stays until reset or apply
		// replaces it.
		if( instance == null)
			apply( OptionsManager.getInstance().getDataOptions() );
		
		return instance;
	}

}
