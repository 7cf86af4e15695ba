/*
 * Static helpers for text: number padding, parsing with fallback values, quote removal, case
 * mapping, joining and several ways of splitting delimited strings. It also covers whole-file
 * reading and writing, size formatting, and a quoted key=value attribute format that
 * toAttributeString writes and parseAttributes and attributesToText read. The methods share no
 * state. Parse failures give NaN, 0 or null instead of throwing, while file errors are rethrown
 * unchecked.
 */
package app.util;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class TextUtil
{
	/**
	 * splitIndexed returns this for empty or missing fields.
	 */
	public static final String EMPTY = "";
	
	/** Zero pads the number to have the same number of digits as maxNumber */
	public static String zeroPad(int number, int maxNumber)
	{
		String s = Integer.toString(number);
		// Digit count is the ceiling of log10(maxNumber): for 250 that is 3, so zeroPad(7, 250)
		// gives "007". Numbers that already have that many digits, and any maxNumber of 1 or less,
		// get no padding.
		int digitCount = (int)Math.ceil(Math.log10(maxNumber));
		if (s.length() < digitCount)
		{
			char zeros [] = new char [digitCount - s.length()];
			Arrays.fill(zeros, '0');
			return new String(zeros) + s;
		}
		return s;
	}

	/** If a string starts and ends with " remove them, all others are left as is */
	public static String [] unquoteAll(String [] names)
	{
		String [] copy = new String [names.length];
		for(int i = 0; i < copy.length; ++i) { copy[i] = unquote(names[i]); }
		return copy;
	}
	
	/** If a string starts and ends with " remove them, otherwise return original */
	public static String unquote(String name)
	{
		if (name != null && name.startsWith("\"") && name.endsWith("\""))
		{
			return name.substring(1, name.length() - 1);
		} else 
		{
		  return name;
		}
	}
	
	public static Map<String, String> mapLowerToOriginal(Collection<String> colls)
	{
		Map<String, String> lowerToOriginal = new LinkedHashMap<String, String>(colls.size() * 2);
		// Names that differ only in case share one key, and the last one in iteration order wins.
		for(String c : colls) { lowerToOriginal.put(c.toLowerCase(), c); }
		return lowerToOriginal;
	}
	
	public static Map<String, String> mapOriginalToLower(Collection<String> colls)
	{
		Map<String, String> lowerToOriginal = new LinkedHashMap<String, String>(colls.size() * 2);
		for(String c : colls) { lowerToOriginal.put(c, c.toLowerCase()); }
		return lowerToOriginal;
	}

	public static Set<String> lowerCaseSet(Set<String> mixed)
	{
		Set<String> lower = new LinkedHashSet<String>(mixed.size()*2);
		for(String c : mixed)
		{
			// Case variants collapse into one entry, so the result may be smaller than the input;
			// lowering uses the default locale.
			lower.add(c.toLowerCase());
		}
		return lower;
	}
	
	public static boolean isDouble(String value)
	{
		if (value != null)
		{
			try
			{
				Double.parseDouble(value);
			}
			catch (NumberFormatException ex)
			{
				return false;
			}
			return true;
		}	
		else
		{
			return false;
		}
	}
	
	public static double toDouble(String value)
	{
		// Null and unparsable text both give NaN, which callers can test with Double.isNaN.
		if (value == null) return Double.NaN;
		try
		{
			return Double.parseDouble(value);
		}
		catch (NumberFormatException ex)
		{
			return Double.NaN;
		}
	}
	
	public static float toFloat(String value)
	{
		if (value == null) return Float.NaN;
		try
		{
			return Float.parseFloat(value);
		}
		catch (NumberFormatException ex)
		{
			return Float.NaN;
		}
	}

	public static int toInt(String value)
	{
		// Null, unparsable and out-of-range text all give 0, so a result of 0 does not show
		// whether the text was actually "0".
		if (value == null) return 0;
		try
		{
			return Integer.parseInt(value);
		}
		catch (NumberFormatException ex)
		{
			return 0;
		}
	}
	
	public static long toLong(String value)
	{
		if (value == null) return 0;
		try
		{
			return Long.parseLong(value);
		}
		catch (NumberFormatException ex)
		{
			return 0;
		}
	}
	
	public static Date parseDate(String dateString, String pattern)
	{
		SimpleDateFormat format = new SimpleDateFormat(pattern); 
		try
		{
			// Unparsable text gives null rather than an exception.
			java.util.Date parsedDate = format.parse(dateString);
			return parsedDate;
		}
		catch (ParseException ex)
		{
			return null;
		}
	}	
	
	public static String joinArray(String [] array, String delim)
	{
		return joinObjects(Arrays.asList(array), delim);
	}

	public static <T, X extends Collection<T>> String joinObjects(X coll, String delim)
	{
		// The delimiter goes before every element except the first. Elements are appended in their
		// string form, so a null element shows as "null", and an empty collection gives an empty
		// string.
		StringBuffer buf = new StringBuffer(coll.size() * 10);
		boolean needsDelim = false;
		for(T o : coll)
		{
			if (needsDelim)
			{
				buf.append(delim);
			}		
			buf.append(o);
			needsDelim = true;
		}
		return buf.toString();
	}
	
	public static String findIgnoreCase(Collection<String> coll, String find)
	{
		for(String field : coll)
		{
			// Returns the first match in iteration order, keeping its original case; find must not
			// be null, while null entries never match.
			if (find.equalsIgnoreCase(field))
			{
				return field;
			}
		}
		return null;
		
	}

	
	//similar to split but takes increasing list of field indices to pick out
	//basically equivalent to String [] fields = str.split(","); return fields[2] + "," + fields[5];
	//but only goes through the string once and copies only the fields that are picked
	//attempts support of TOO BIG indices, they return "" objects
	public static String [] splitIndexed(String str, char delim, int [] indices, boolean addWhiteSpace)
	{
		// Walks the fields left to right and compares each with the next wanted index, so indices
		// must be in non-decreasing order. For "a,b,,d" with indices {1, 2, 5} the result is {"b",
		// "", ""}: field 2 is empty and field 5 lies past the end.
		String [] split = new String[indices.length];

		char [] buf = str.toCharArray();

		int start  = 0;
		int end = 0;

		int fieldNo = 0;
		int index = 0;
		int diff = 0;

		while(index < indices.length)
		{
			while(end < buf.length && buf[end] != delim)
			{
				end++;
			}

			if (fieldNo == indices[index])
			{
				diff = end - start;
				if (diff == 0)
				{
					while(index < indices.length && fieldNo == indices[index])
					{
						split[index] = EMPTY;
						index ++;
					}
				}
				else
				{
					String field = null;
					// Both branches give the same characters; the flag only chooses a copied array
					// over substring.
					if (addWhiteSpace)
					{
						char [] tmpBuf = new char[diff];

			 			//see Arrays.copyOfRange
	  	    			System.arraycopy(buf, start, tmpBuf, 0, diff);
	  	    		
	  	    			field = new String(tmpBuf);
					} else
					{
						field = str.substring(start, start + diff);
					}
					
					//the same index may be requested several times in a row
					while(index < indices.length && fieldNo == indices[index])
					{
						split[index] = field;
						index ++;
					}
				}
			}

			// Stops once the scan reaches the last character, so an empty field after a final
			// delimiter is never visited directly.
			if (end >= buf.length - 1)
			{
				break;
			}
			fieldNo ++;
			end++;
			start = end;
		}

		// Indices never reached, including ones past the last field, are filled with EMPTY.
		while(index < indices.length)
		{
			split[index++] = EMPTY;
		}

		return split;
	}
	
	/** Splits on the separator and returns copies of the fields */
	public static String [] split(String str, char sep)
	{
		return splitCopy(str, sep, false);
	}
	
	public static String [] splitCopy(String str, char sep, boolean trim)
	{
		return copyArray(splitOn(str, sep, trim));
	}
	
	// Copies each string so the results do not share the buffer of the source string
	private static String [] copyArray(String [] stringArray)
	{
		String [] stringArrayCopy = new String[stringArray.length];
		for(int i = 0; i < stringArrayCopy.length; i ++)
		{
			if(stringArray[i] != null)
			{
				stringArrayCopy[i] = new String(stringArray[i]);
			}
		}
		
		return stringArrayCopy;
		
	}
	
	public static String [] splitSimple(String str, char sep)
	{
		// Returns the substrings directly, without the per-field copies that split makes.
		return splitOn(str, sep, false);
	}

	public static String [] splitOn(String str, char sep, boolean trim)
	{
		if (str == null)
		{
			return new String[0];
		}

		// Field count is one more than the separator count, and empty fields are kept. "a,,b"
		// gives {"a", "", "b"}, "," gives two empty strings and "" gives one. Unlike String.split,
		// the separator is not a regex and trailing empty fields are not dropped.
		int numFields = 1 + countChar(str, sep);
		String [] ret = new String[numFields];
		int start = 0;

		for(int i = 0; i < numFields; i ++)
		{
			int end = str.indexOf(sep, start);
			if (end < 0)
			{
				end = str.length();
			}
			String sub = str.substring(start, end);
			if (trim)
			{
				sub = sub.trim();
			}
			ret[i] = sub;
			start = end + 1;
		}

		return ret;
	}

	private static int countChar(String str, char c)
	{
		int counter = 0;
		for(int i = 0; i < str.length(); i ++)
		{
			if (str.charAt(i) == c)
			{
				counter ++;
			}
		}
		return counter;
	}
	
	public static String readFile(File file)
	{
		BufferedReader in = null;
		try
		{
			// The buffer is sized from the file length in bytes. With a multi-byte encoding fewer
			// characters arrive, and the loop ends when read reports end of stream, so only the
			// first offset characters are returned.
			char [] buf = new char[(int)file.length()];
			in = new BufferedReader(new FileReader(file), 7);
			int offset = 0;
			int n = 0;
			do
			{
				offset += n;
				n = in.read(buf, offset, buf.length - offset);
			}
			while(n > 0 && offset < buf.length);
			return new String(buf, 0, offset);
		}
		catch(IOException ex)
		{
			// I/O errors are rethrown as AppException, and an error while closing is ignored.
			throw new AppException(ex);
		}
		finally
		{
			if (in != null)
			{
				try
				{
					in.close();
				}
				catch (IOException ex)
				{
				}
			}
		}
	}
	
	public static void writeFile(File file, String text)
	{
		BufferedWriter writer;
		try
		{
			// FileWriter replaces any existing content, and failures are rethrown as
			// RuntimeException rather than AppException.
			writer = new BufferedWriter(new FileWriter(file));
			writer.write(text);
			writer.close();
		}
		catch (IOException e)
		{
			throw new RuntimeException(e);
		}
	}

	public static boolean isDigits(String str)
	{
		// Only ASCII 0 to 9 count, so signs and spaces fail, and an empty string returns true.
		for(int i = 0; i < str.length(); i ++)
		{
			char c = str.charAt(i);

			if (c < '0' || '9' < c)
			{
				return false;
			}
		}

		return true;
	}
	
	//fields are 0 based
	public static String getNthField(String str, char separator, int fieldNo)
	{
		int currentField = 0;
		int pos = 0;
		// Skips fieldNo separators, then takes the text up to the next one. getNthField("a,b,c",
		// ',', 1) is "b", field 2 of "a,b," is "", and field 5 of it is null.
		while(pos < str.length() && currentField < fieldNo)
		{
			if (str.charAt(pos) == separator)
			{
				currentField ++;
			}
			pos ++;
		}
		
		if (currentField == fieldNo)
		{
			int fieldStart = pos;
			pos = str.indexOf(separator, pos);
			if (pos < 0)
			{
				pos = str.length();
			}
			
			return str.substring(fieldStart, pos);
		}
		
		return null;
	}

	public static String formatSize(long l)
	{
		double bytes = l; 
		// Uses decimal units and picks the unit that gives 1 to 999 whole units, so 1,500,000
		// gives "1.5MB". Sizes under 1000, such as 512, come back as a plain number ("512.0") with
		// no unit, and so do sizes of 1000 GB or more.
		if (l/1000 < 1000 && l/1000 > 0)
		{
			return Double.toString(bytes/1000) + "KB";
		}
		else if (l/1000000 < 1000 && l/1000000 > 0)
		{
			return Double.toString(bytes/1000000) + "MB";
		}
		else if (l/1000000000 < 1000 && l/1000000000 > 0)
		{
			return Double.toString(bytes/1000000000) + "GB";
		}
		else
		{
			return Double.toString(l);
		}
	}
	
	public static String repeat(String str, int times)
	{
		StringBuilder buf = new StringBuilder();
		// A times value of zero or less gives an empty string.
		for(int i = 0; i < times; i ++)
		{
			buf.append(str);
		}
		return buf.toString();
	}	
	
	/**
	 * Join a series of strings together
	 */
	public static String joinStrings(Collection<String> colls, String separator)
	{
		StringBuilder builder = new StringBuilder();
		for(String str : colls)
		{
			// The separator is added only once the output is non-empty, so leading empty strings
			// add none: {"", "a"} with "," gives "a", where joinObjects gives ",a".
			if (builder.length() > 0)
			{
				builder.append(separator);
			}
			builder.append(str);
		}
		
		return builder.toString();
	}
	
	/** Writes the map as key="value" pairs separated by commas, with no spaces around commas or equals */
	public static String toAttributeString(Map<String, String> attributes)
	{
		boolean first = true;

		StringBuilder sb = new StringBuilder();
		for(String key : attributes.keySet())
		{
			// Backslashes are doubled before quotes are escaped, so the backslash added for a
			// quote is not doubled again: say "hi" becomes say \"hi\". Keys are written unescaped,
			// so they must not contain =, a comma or a quote if parseAttributes is to read them
			// back.
			String value = attributes.get(key);
			
			//escape the escape char
			value = value.replace("\\", "\\\\");
			//escape the quotes
			value = value.replace("\"", "\\\"");
			
			if (!first)
			{
				sb.append(",");
			}
			first = false;

			sb.append(key);
			sb.append("=");
			sb.append('"');
			sb.append(value);
			sb.append('"');
		}
		
		return sb.toString();		
	}
	
	/** Parses the format written by toAttributeString */
	public static Map<String, String> parseAttributes(String attributes)
	{
		// The result is a HashMap, so the written order of the pairs is not kept, and a repeated
		// key keeps its last value.
		Map<String, String> metadataAttributes = new HashMap<String, String>();

		StringBuilder sb = new StringBuilder();
		String key = "";
		
		boolean inQuotes = false;
		char [] chars = attributes.toCharArray();
		// Outside quotes, = ends the key, and a comma ends the value and stores the pair. Inside
		// quotes, a backslash takes the next character literally, and commas and = are kept. So
		// a="x,y",b="q\"r" maps a to x,y and b to q"r.
		for(int i = 0; i < chars.length;i ++)
		{
			char c = chars[i];
			
			if (inQuotes)
			{
				if (c == '\\')
				{
					i ++;
					sb.append(chars[i]);
				}
				else if (c == '"')
				{
					inQuotes = false;
				}
				else
				{
					sb.append(c);
				}
			}
			else
			{
				if (c == '"')
				{
					inQuotes = true;
				}
				else if (c == '=')
				{
					key = sb.toString();
					sb.delete(0, sb.length());
				}
				else if (c == ',')
				{
					String value = sb.toString();
					sb.delete(0, sb.length());
					
					metadataAttributes.put(key, value);
				}
				else
				{
					sb.append(c);
				}
			}
		}

		// The last pair has no trailing comma, so it is stored here; an empty input therefore
		// gives one entry with an empty key and an empty value.
		metadataAttributes.put(key, sb.toString());
		
		return metadataAttributes;
	}	
	
	/**
	 * @param html  if true return html fragment
	 */
	public static String attributesToText(String attributes, boolean html)
	{
		StringBuilder sb = new StringBuilder();		
		
		boolean inQuotes = false;
		char [] chars = attributes.toCharArray();
		// Handles quotes and backslashes the same way as parseAttributes, but keeps = as text and
		// turns each unquoted comma into a line break. So a="1",b="2" gives a=1 and b=2 on
		// separate lines, wrapped in html tags when html is true.
		for(int i = 0; i < chars.length ;i ++)
		{
			char c = chars[i];

			if (inQuotes)
			{
				if (c == '\\')
				{
					i ++;
					sb.append(chars[i]);
				}
				else if (c == '"')
				{
					inQuotes = false;
				}
				else
				{
					sb.append(c);
				}
			}
			else
			{
				if (c == '"')
				{
					inQuotes = true;
				}
				else if (c == ',')
				{
					sb.append(html ? "<br>" : "\n");
				}
				else
				{
					sb.append(c);
				}
			}
		}
		
		String ret = sb.toString();
		
		if (html)
		{
			ret = "<html>" + ret + "</html>";
		}
		
		return ret;
		
	}
	
	public static int indexOfString(String [] stringArray, String findString)
	{
		for(int i = 0; i < stringArray.length; i ++)
		{
			// Returns the first exact match. Every element must be non-null, while a null
			// findString simply finds nothing and gives -1.
			if (stringArray[i].equals(findString))
			{
				return i;
			}
		}
		
		return -1;
	}	
	
	//create a larger array and copy orig to new array and put the string at the last index
	public static String [] appendToArray(String [] stringArray, String string)
	{
		String [] stringArrayCopy = new String[stringArray.length + 1];
		
		for(int i = 0; i < stringArray.length; i ++ )
		{
			stringArrayCopy[i] = stringArray[i];
		}
		stringArrayCopy[stringArray.length] = string;
		
		return stringArrayCopy;
	}	
}
