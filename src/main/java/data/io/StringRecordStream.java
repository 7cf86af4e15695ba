/*
 * Streams tab-separated records out of an in-memory string. The first line is split into headers
 * mapped to their positions, and every later line becomes a map from header to value. All
 * iterators and reset share the single position cursor, so iterating twice needs a reset in
 * between.
 */
package data.io;

import app.io.RowSource;
import app.util.MapUtils;
import app.util.TextUtil;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class StringRecordStream implements RowSource {
	private String text; 
	private Map<String,Integer> columnIndex;
	private int position;
	
	public StringRecordStream(String text) {
		this.text=text;
		this.position=0;
		// Reading the header advances position, so iteration starts at the first record.
		this.columnIndex=MapUtils.arrayToIndexMap(TextUtil.splitSimple(nextLine(),'\t'));
	}

	@Override public Set<String> getHeaders() {return columnIndex.keySet();}
	/**
	 * The header is read again to skip it, because position goes back to 0.
	 */
	@Override public void reset() {position=0; nextLine();}

	/** Returns the text up to the next line break and moves past a \r, \n or \r\n terminator. */
	private String nextLine() {
		int start=position;
		while (position<text.length() && text.charAt(position)!='\n' && text.charAt(position)!='\r') position++;
		// The text before the terminator is returned without it.
		String out=text.substring(start, position);
		if (position<text.length() && text.charAt(position)=='\r') position++;
		// Checking '\r' and then '\n' consumes "\r\n" as one terminator; in "a\r\nb" the scan
		// stops at 1 and position moves to 3.
		if (position<text.length() && text.charAt(position)=='\n') position++;
		return out;
	}

	@Override public Iterator<Map<String, String>> iterator() {
		return new RecordIterator();
	}

	private class RecordIterator implements Iterator<Map<String,String>> {
		@Override public boolean hasNext() {
			// A final terminator leaves position at the end, so no empty record follows it; a
			// blank line in the middle still yields a record.
			return position<text.length(); 
		}

		@Override public Map<String, String> next() {
			String[] parts=TextUtil.splitSimple(nextLine(),'\t');
			return MapUtils.mapIndicesToValues(columnIndex, parts);
		}

		@Override public void remove() {throw new UnsupportedOperationException();}
	}

	@Override public String getSource() {return "String backed stream";}
	@Override public String getLabel() {return "at location "+position;}
	/**
	 * Progress is the fraction of characters consumed; for empty text this divides 0 by 0 and
	 * gives NaN.
	 */
	@Override public double getProgress() {return (double)position/text.length();}
}
