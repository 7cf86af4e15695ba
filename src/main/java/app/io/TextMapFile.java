/*
 * Stores nested maps and lists of strings, numbers, booleans and number arrays as indented text
 * lines made of a key, " :", a type tag and the value. Writing goes writeMap, writeContainer,
 * writeEntry, recursing for nested containers with four more spaces of indentation. Reading
 * mirrors it through readFrom, readInto and readEntry, using a one-line pushback reader so each
 * level can look at a line and hand it back when its indentation shows it belongs to an outer
 * level. navigate and the get helpers pick values out of a loaded map.
 */
package app.io;

import app.util.Pair;
import app.util.AppException;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TextMapFile {
	/**
	 * A missing file gives null rather than an empty map.
	 */
	public static Map<String, Object> readFile(File file) {
		try {
			if (file.exists())
				return readFrom(new BufferedReader(new FileReader(file)));
			else
				return null;
		} catch (IOException e) {
			throw new AppException(e);
		}
	}

	public static void writeFile(File file, Map map) {
		try {
			PrintWriter printWriter = new PrintWriter(new BufferedWriter(new FileWriter(file)));
			writeMap(printWriter, map);
			printWriter.close();
			// PrintWriter does not throw on write failures, so its error flag is checked after
			// close to turn a failed write into an AppException.
			if (printWriter.checkError())
				throw new IOException("Error writing " + file);
		} catch (IOException e) {
			throw new AppException(e);
		}

	}

	private static final String INDENT = "    ";

	@SuppressWarnings("unchecked")
	public static Map<String, Object> readFrom(BufferedReader reader) throws IOException {
		Map<String, Object> ret = new HashMap<>();
		readInto(new PushbackLineReader(reader), ret, "");
		reader.close();
		return ret;
	}

	/**
	 * Every line starting with indent is taken as an entry at this level; deeper child lines never
	 * reach this test because readEntry consumes them through its own recursive readInto. The
	 * first shallower line, or null at end of input, is pushed back for the caller.
	 */
	private static void readInto(PushbackLineReader reader, Object map, String indent) throws IOException {
		String line = reader.nextLine();
		if (map instanceof Map) {
			@SuppressWarnings("unchecked")
			Map<String, Object> container = (Map<String, Object>) map;
			while (line != null && line.startsWith(indent)) {
				// The line is pushed back so readEntry can read it whole; the single slot is free
				// here because nextLine has just emptied it.
				reader.pushBack(line);
				Pair<String, Object> fs = readEntry(reader, indent);
				container.put(fs.first, fs.second);
				line = reader.nextLine();
			}
		} else if (map instanceof List) {
			@SuppressWarnings("unchecked")
			List<Object> list = (List<Object>) map;
			while (line != null && line.startsWith(indent)) {
				reader.pushBack(line);
				Pair<String, Object> fs = readEntry(reader, indent);
				list.add(fs.second);
				line = reader.nextLine();
			}
		}
		reader.pushBack(line);
	}

	/**
	 * Only text prefixed with '@' is URL-decoded, matching what encodeValue produces.
	 */
	private static String decodeValue(String encoded) {
		if (!encoded.startsWith("@"))
			return encoded;
		else {
			try {
				return URLDecoder.decode(encoded.substring(1), "UTF-8");
			} catch (UnsupportedEncodingException e) {
				throw new IoRuntimeException(e);
			}
		}
	}

	private static String encodeValue(String txt) {
		if (txt.length() == 0)
			return txt;
		else if (txt.charAt(0) != '@' && !Character.isWhitespace(txt.charAt(0)) && txt.indexOf(':') < 0
				&& txt.indexOf('\n') < 0 && txt.indexOf('\r') < 0)
			return txt;
		else {
			try {
				return "@" + URLEncoder.encode(txt, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				throw new IoRuntimeException(e);
			}
		}
	}

	/**
	 * The key ends at the first " :", so for "    size :Integer 3" at a four-space indent the key
	 * is "size" and the rest "Integer 3". The substring offsets skip each tag plus its space, e.g.
	 * 8 characters for "LString " and "Integer ".
	 */
	private static Pair<String, Object> readEntry(PushbackLineReader reader, String indent) throws IOException {
		String line = reader.nextLine();
		line = line.substring(indent.length());
		int pos = line.indexOf(" :");
		String keyStr = decodeValue(line.substring(0, pos));
		String rest = line.substring(pos + 2);
		Object value;
		if (rest.startsWith("-"))
			value = null;
		else if (rest.startsWith("Map")) {
			value = new HashMap<String, Object>();
			readInto(reader, value, indent + INDENT);
		} else if (rest.startsWith("List")) {
			value = new ArrayList<Object>();
			readInto(reader, value, indent + INDENT);
		} else if (rest.startsWith("LString")) {
			value = rest.substring(8);
		} else if (rest.startsWith("String ")) {
			value = URLDecoder.decode(rest.substring(7), "UTF-8");
		} else if (rest.startsWith("Integer "))
			value = new Integer(rest.substring(8));
		else if (rest.startsWith("Double "))
			value = new Double(rest.substring(7));
		else if (rest.startsWith("Boolean "))
			value = new Boolean(rest.substring(8));
		else if (rest.startsWith("double[]"))
			value = parseDoubles(rest.substring(8).trim());
		else if (rest.startsWith("int[]"))
			value = parseInts(rest.substring(5).trim());
		else
			throw new IllegalStateException("Bad file value");
		return new Pair<String, Object>(keyStr, value);
	}

	/**
	 * Counts runs of non-whitespace, so " 1.5  2 " holds 2 words; parseDoubles and parseInts size
	 * their arrays with it.
	 */
	private static int countWords(String s) {
		boolean wordStart = true;
		int words = 0;
		for (int i = 0; i < s.length(); i++) {
			if (Character.isWhitespace(s.charAt(i)))
				wordStart = true;
			else {
				if (wordStart)
					words++;
				wordStart = false;
			}
		}
		return words;
	}

	private static double[] parseDoubles(String s) {
		double ret[] = new double[countWords(s)];
		int i = 0;
		int curPos = 0;
		while (curPos < s.length()) {
			while (curPos < s.length() && Character.isWhitespace(s.charAt(curPos)))
				curPos++;
			int begin = curPos;
			while (curPos < s.length() && !Character.isWhitespace(s.charAt(curPos)))
				curPos++;
			if (begin != curPos) {
				ret[i++] = Double.parseDouble(s.substring(begin, curPos));
			}
		}
		return ret;
	}

	private static int[] parseInts(String s) {
		int ret[] = new int[countWords(s)];
		int i = 0;
		int curPos = 0;
		while (curPos < s.length()) {
			while (curPos < s.length() && Character.isWhitespace(s.charAt(curPos)))
				curPos++;
			int begin = curPos;
			while (curPos < s.length() && !Character.isWhitespace(s.charAt(curPos)))
				curPos++;
			if (begin != curPos)
				ret[i++] = Integer.parseInt(s.substring(begin, curPos));
		}
		return ret;
	}

	public static void writeMap(PrintWriter writer, Map map) {
		writeContainer(writer, map, "");
	}

	/**
	 * Map keys are sorted so the output order is stable, which needs mutually comparable keys;
	 * list items keep their order and are written with "-" as key, which reading ignores.
	 */
	private static void writeContainer(PrintWriter writer, Object container, String indent) {
		if (container instanceof Map) {
			Map map = (Map) container;
			ArrayList mapKeys = new ArrayList(map.keySet());
			Collections.sort(mapKeys);
			for (Object entry : mapKeys) {
				writeEntry(writer, entry, map.get(entry), indent);
			}
		} else if (container instanceof List) {
			for (Object entry : ((List) container)) {
				writeEntry(writer, "-", entry, indent);
			}
		}
	}

	private static void writeEntry(PrintWriter writer, Object key, Object value, String indent) {
		writer.print(indent);
		writer.print(encodeValue(key.toString()));
		if (value == null)
			writer.println(" :-");
		else if (value instanceof Map) {
			writer.println(" :Map");
			writeContainer(writer, value, indent + INDENT);
		} else if (value instanceof List) {
			writer.println(" :List");
			writeContainer(writer, value, indent + INDENT);
		} else if (value instanceof String) {
			String s = (String) value;
			// Strings with line breaks are URL-encoded under "String" so they stay on one line;
			// others are written raw under "LString".
			if (s.indexOf('\n') >= 0 || s.indexOf('\r') >= 0) {
				writer.print(" :String ");
				try {
					writer.println(URLEncoder.encode(value.toString(), "UTF-8"));
				} catch (UnsupportedEncodingException e) {
					throw new IoRuntimeException(e);
				}
			} else {
				writer.print(" :LString ");
				writer.println(s);
			}
		} else if (value instanceof Integer) {
			writer.print(" :Integer ");
			writer.println(value.toString());
		} else if (value instanceof Double) {
			writer.print(" :Double ");
			writer.println(value.toString());
		} else if (value instanceof Boolean) {
			writer.print(" :Boolean ");
			writer.println(value.toString());
		} else if (value instanceof double[]) {
			writer.print(" :double[]");
			for (double d : (double[]) value) {
				writer.print(" ");
				writer.print(Double.toString(d));
			}
			writer.println();
		} else if (value instanceof int[]) {
			writer.print(" :int[]");
			for (int i : (int[]) value) {
				writer.print(" ");
				writer.print(Integer.toString(i));
			}
			writer.println();
		} else
			throw new IllegalArgumentException("Unable to encode class " + value.getClass().getSimpleName());
	}

	/**
	 * String keys index maps and Integer keys index lists, so ["a", 0] returns the first item of
	 * the list under "a"; a null along the way returns null, while a key of the wrong type throws.
	 */
	public static Object navigate(Map root, List args) {
		Object c = root;
		for (Object key : args) {
			c = step(c, key);
			if (c == null)
				return null;
		}
		return c;
	}

	@SuppressWarnings("unchecked")
	private static Object step(Object container, Object key) {
		if (key instanceof String && container instanceof Map)
			return ((Map) container).get(key);
		else if (key instanceof Integer && container instanceof List)
			return ((List) container).get(((Integer) key).intValue());
		else
			throw new IllegalArgumentException("type mismatch");
	}

	/**
	 * Any Number is accepted, so a stored Integer 3 gives 3.0; anything else, or a missing key,
	 * gives the default.
	 */
	@SuppressWarnings("unchecked")
	public static double getDouble(Map m, Object key, double defaultValue) {
		Object o = m.get(key);
		if (o != null && o instanceof Number)
			return ((Number) o).doubleValue();
		else
			return defaultValue;
	}

	@SuppressWarnings("unchecked")
	public static boolean getBoolean(Map m, Object key, boolean defaultValue) {
		Object o = m.get(key);
		if (o != null && o instanceof Boolean)
			return ((Boolean) o).booleanValue();
		else
			return defaultValue;
	}

	/**
	 * Unlike getDouble, only Integer is accepted, so a stored Double gives the default.
	 */
	@SuppressWarnings("unchecked")
	public static int getInt(Map m, Object key, int defaultValue) {
		Object o = m.get(key);
		if (o != null && o instanceof Integer)
			return ((Integer) o).intValue();
		else
			return defaultValue;
	}

	/**
	 * The stored value is returned only when it is one of the allowed strings in set.
	 */
	@SuppressWarnings("unchecked")
	public static String getString(Map m, Object key, Set<String> set, String defaultValue) {
		Object o = m.get(key);
		if (o != null && set.contains(o))
			return (String) o;
		else
			return defaultValue;
	}

	public static class IoRuntimeException extends RuntimeException {
		private IoRuntimeException(IOException e) {
			super(e);
		}
	}
}
