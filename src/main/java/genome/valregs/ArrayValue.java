/*
 * Immutable pair of a measurement and an array index, with equality and hashing on both fields.
 * createDeserializer and createSerializer wrap converters in RegionMapper adapters that read and
 * write the named columns Value and Array.
 */
package genome.valregs;

import genome.io.RegionMapper;
import app.io.RowFormat;
import app.util.Converter;

import java.util.HashMap;
import java.util.Map;

public class ArrayValue {
	public final double value;
	public final int arrayIndex;
	
	public ArrayValue(double value, int arrayIndex) {
		super();
		this.value=value;
		this.arrayIndex = arrayIndex;
	}

	@Override
	public boolean equals(Object obj) {
		if(obj instanceof ArrayValue) {
			ArrayValue other = (ArrayValue)obj;
			return value==other.value && arrayIndex == other.arrayIndex;
		}
		return false;
	}
	
	@Override
	public int hashCode() {
		return arrayIndex^(int)Double.doubleToLongBits(value);
	}

	public static RegionMapper.MapToRegion<ArrayValue> createDeserializer() {
		Converter<Map<String, String>, ArrayValue> co = new Converter<Map<String, String>, ArrayValue> () {
			@Override
			public ArrayValue apply(Map<String, String> in) {
				String valStr = in.get("Value");
				String indexStr = in.get("Array");
				double value = Double.parseDouble(valStr);
				// Value is required, since a missing or malformed Value makes parseDouble throw. A
				// missing Array column defaults to index 0, so a row holding only Value=1.5 gives
				// (0, 1.5).
				int arrayIndex = indexStr==null ? 0 : Integer.parseInt(indexStr);
				return new ArrayValue(value, arrayIndex);
			}
		};
		return new RegionMapper.MapToRegion<ArrayValue>(co);
	}

	public static RegionMapper.RegionFormat<ArrayValue> createSerializer() {
		RowFormat<ArrayValue> co = new RowFormat<ArrayValue> () {
			@Override
			public String[] getColumns() {
				// Column order used for output; the keys written by apply below must match these
				// names.
				return new String[]{"Value", "Array"};
			}
			
			@Override
			public HashMap<String, String> apply(ArrayValue in) {
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("Value", Double.toString(in.value));
				map.put("Array", Integer.toString(in.arrayIndex));
				return map;
			}
		};
		return new RegionMapper.RegionFormat<ArrayValue>(co);
	}

	@Override
	public String toString() {
		return "(" + arrayIndex + ", " + value + ")";
	}
}
