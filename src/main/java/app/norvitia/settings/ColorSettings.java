/*
 * Holds two integer selections, a color option and a color range, and converts them to and from a
 * raw map under fixed label keys so they can be stored and restored.
 */
package app.norvitia.settings;

import java.util.HashMap;
import java.util.Map;

public class ColorSettings {
	
	public static final int COLOR_OPTION_0 = 0;
	public static final int COLOR_OPTION_1 = 1;
	
	public static final int COLOR_RANGE_0 = 0;
	public static final int COLOR_RANGE_1 = 1;
	public static final int COLOR_RANGE_2 = 2;
	
	private static final String COLOR_OPTION_KEY = "Color Option";
	private static final String COLOR_RANGE_KEY = "Color Range";
	
	private int colorRange;
	private int colorOption;
	
	public int getColorOption() {
		return colorOption;
	}
	
	public void setColorOption( int option ) {
		colorOption = option;
	}
	
	public int getColorRange() {
		return colorRange;
	}
	
	public void setColorRange( int range ) {
		colorRange = range;
	}	
	
	/**
	 * The int fields are autoboxed to Integer, the type fromMap casts back to, so a map made here
	 * restores unchanged.
	 */
	public Map toMap() {
		
		Map map = new HashMap();
		map.put( COLOR_OPTION_KEY , colorOption );
		map.put( COLOR_RANGE_KEY , colorRange );
		
		return map;
	}
	
	public void fromMap( Map map ) {
		
		// Both keys must be present: a missing key gives null, and unboxing it into the int field
		// throws NullPointerException.
		colorOption = (Integer)map.get( COLOR_OPTION_KEY );
		colorRange = (Integer)map.get( COLOR_RANGE_KEY );
	}

}
