/*
 * Ready-made Converter instances for parsing, printing and validating strings. Factories build
 * converters from a map, chain two converters, or combine boolean tests. Each returned converter
 * keeps the references passed to its factory, so a map changed later changes its results.
 */
package app.util;

import java.util.Map;

public class Converters
{
	public static final Converter<String, Integer> INT_PARSER = new Converter<String, Integer>() {
		public Integer apply(String s)
		{
			// The parsers throw NumberFormatException on bad text, unlike the validators below,
			// which return null.
			return Integer.parseInt(s);
		}
	};

	public static final Converter<String, Long> LONG_PARSER = new Converter<String, Long>() {
		public Long apply(String s)
		{
			return Long.parseLong(s);
		}
	};

	public static final Converter<String, Double> DOUBLE_PARSER = new Converter<String, Double>() {
		public Double apply(String s)
		{
			return Double.parseDouble(s);
		}
	};

	public static final Converter<String, String> STRING_IDENTITY = new Converter<String, String>() {
		public String apply(String s)
		{
			return s;
		}
	};

	public static final Converter<Double, String> DOUBLE_TO_STRING = new Converter<Double, String>() {
		public String apply(Double d)
		{
			// The to-string converters call toString directly, so a null input throws
			// NullPointerException.
			return d.toString();
		}
	};

	public static final Converter<Integer, String> INTEGER_TO_STRING = new Converter<Integer, String>() {
		public String apply(Integer integer)
		{
			return integer.toString();
		}
	};

	public static Converter<Object, String> OBJECT_TO_STRING = new Converter<Object, String>() {
		public String apply(Object o)
		{
			return o.toString();
		}
	};

	public static <U, V> Converter<U, V> fromMap(final Map<U, V> map)
	{
		return new Converter<U, V>() {
			public V apply(U u)
			{
				// A key that is missing from the map yields null rather than an error.
				return map.get(u);
			}
		};
	}

	public static abstract class StringValidator implements Converter<String, String>
	{
	}

	public static StringValidator LONG_VALIDATOR = new StringValidator() {
		@Override
		public String apply(String u)
		{
			// Returns the input unchanged if it parses as a long and null otherwise. For example,
			// "42" stays "42" while "4.2" becomes null; null stays null.
			if (u != null) {
				try {
					Long.parseLong(u);
				} catch (NumberFormatException ignore) {
					u = null;
				}
			}
			return u;
		}
	};

	public static StringValidator DOUBLE_VALIDATOR = new StringValidator() {
		@Override
		public String apply(String u)
		{
			if (u != null) {
				try {
					// Same rule for doubles: "1e3" passes unchanged, and "abc" becomes null.
					Double.parseDouble(u);
				} catch (NumberFormatException ignore) {
					u = null;
				}
			}
			return u;
		}
	};

	public static StringValidator PASSTHROUGH_VALIDATOR = new StringValidator() {
		@Override
		public String apply(String u)
		{
			return u;
		}
	};

	public static <U, V, W> Converter<U, W> compose(final Converter<U, V> before, final Converter<V, W> after)
	{
		return new Converter<U, W>() {
			public W apply(U u)
			{
				// before runs first, and its output is the input to after.
				return after.apply(before.apply(u));
			}
		};
	}

	/**
	 * Allows for a pipeline of validators, all of which must return true for the result to return true.
	 */
	public static <U> Converter<U, Boolean> allOf(final Transformer<U, Boolean> ... pipeline)
	{
		return new Converter<U, Boolean>() {
			public Boolean apply(U u)
			{
				for (Transformer<U, Boolean> item : pipeline) {
					// Stops at the first false, so later tests are not run; an empty pipeline
					// yields true.
					if (!item.apply(u)) {
						return false;
					}
				}
				return true;
			}
		};
	}

	/**
	 * Combines two validators; the result is true if either of them returns true.
	 */
	public static <U> Converter<U, Boolean> anyOf(final Converter<U, Boolean> first, final Converter<U, Boolean> second)
	{
		return new Converter<U, Boolean>() {
			public Boolean apply(U u)
			{
				// When the first test returns true, the second is not evaluated.
				return first.apply(u) || second.apply(u);
			}
		};
	}
}
