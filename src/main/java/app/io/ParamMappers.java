/*
 * Builds converters that pull one key out of a string-to-string parameter map and parse it, and
 * row formats that turn a value into a one-entry map under a key. The typed helpers pair these two
 * builders with parsers or printers from Converters.
 */
package app.io;

import app.util.Converters;
import app.util.Converter;

import java.util.Collections;
import java.util.Map;

public class ParamMappers {
	private ParamMappers() {
	}

	public static <T> Converter<Map<String, String>, T> fromMap(final String key, final Converter<String, T> mapper) {
		return new Converter<Map<String, String>, T>() {
			@Override
			public T apply(Map<String, String> input) {
				// A missing key hands null to the mapper, so how absence is treated depends on
				// that mapper.
				return mapper.apply(input.get(key));
			}
		};
	}

	public static <T> RowFormat<T> toMap(final String key, final Converter<T, String> mapper) {
		return new RowFormat<T>() {
			@Override
			public String[] getColumns() {
				return new String[] { key };
			}

			@Override
			public Map<String, String> apply(T input) {
				return Collections.singletonMap(key, mapper.apply(input));
			}
		};
	}

	public static Converter<Map<String, String>, Double> doubleFromKey(final String key) {
		return fromMap(key, Converters.DOUBLE_PARSER);
	}

	public static Converter<Map<String, String>, Integer> intFromKey(final String key) {
		return fromMap(key, Converters.INT_PARSER);
	}

	public static Converter<Map<String, String>, Boolean> booleanFromKey(final String key) {
		return fromMap(key, new Converter<String, Boolean>() {
			@Override
			public Boolean apply(String input) {
				try {
					// Any integer above zero is true, so "1" and "7" give true while "0" or "-2"
					// give false; text that is not an integer, including a missing key's null,
					// gives false.
					return Integer.parseInt(input) > 0;
				} catch (NumberFormatException e) {
					return false;
				}
			}
		});
	}

	public static RowFormat<Integer> intToKey(final String key) {
		return toMap(key, Converters.INTEGER_TO_STRING);
	}

	public static RowFormat<Double> doubleToKey(final String key) {
		return toMap(key, Converters.DOUBLE_TO_STRING);
	}

	public static RowFormat<String> stringToKey(final String key) {
		return toMap(key, Converters.STRING_IDENTITY);
	}

	public static Converter<Map<String, String>, String> stringFromKey(final String key) {
		return fromMap(key, Converters.STRING_IDENTITY);
	}
}
