/*
 * Holds per-id annotation rows, each a map from column name to a raw string value, and answers
 * lookups, splits and reverse indexes over one column. Rows are assembled through the nested
 * builder, which shares equal strings across rows and wraps each row and the row map as sorted
 * array maps; build hands the collected columns and mode to the private constructor. In
 * multi-valued mode raw values are split on comma-space before indexing or matching; otherwise
 * each raw value is one whole term. merge combines several tables into one multi-valued table.
 */
package bd.bratetix.annotations;

import app.util.ArrayUtils;
import app.util.MapUtils;
import app.util.SortedArrayMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class AnnotationTable<T> {
	private final Map<T, Map<String, String>> rows;
	private final TreeSet<String> columns;
	/**
	 * Fixed at construction; decides whether splitValues splits on comma-space or keeps the raw
	 * string whole.
	 */
	private final boolean multiValued;
	
	public final static String NAME_COLUMN = "Name";
	public final static String DESCRIPTION_COLUMN = "Description";
	public final static String LOCUS_LINK_COLUMN = "LocusLink ID";
	public final static String GENE_SYMBOL_COLUMN = "Gene Symbol";

	private AnnotationTable(Map<T, Map<String, String>> rows, TreeSet<String> columns,
			boolean multiValued) {
		this.rows = rows;
		this.columns = columns;
		this.multiValued = multiValued;
	}
	
	public Map<String, String> getRow(T s) {
		return rows.get(s);
	}
	
	/**
	 * Find the values for the given attribute and the given set of ids.
	 * @param attribute
	 * @param ids
	 * @return Map<T, Set<String>>
	 */
	public Map<T, Set<String>> getAttributeValues(String attribute, Set<T> ids) {
		// Every requested id gets an entry; an id with no row or no value for the attribute maps
		// to an empty set, not to null.
		Map<T, Set<String>> result = new HashMap<T, Set<String>>(2*ids.size());
		for(T id : ids) {
			result.put(id, splitValues(getValue(id, attribute)));
		}
		return result;
	}

	/**
	 * Index the attribute and return the resulting mapping of attribute values to 
	 * sets of ids.
	 * @param attribute
	 * @return Map<String, Set<T>>
	 */
	public Map<String, Set<T>> indexByAttribute(String attribute) {
		return MapUtils.invertMultimap(getAllAttributeValues(attribute));		
	}
	
	public Map<String, Set<T>> indexByAttribute(String attribute, Set<T> ids) {
		return MapUtils.invertMultimap(getAttributeValues(attribute, ids));		
	}
	
	public Map<T,Set<String>> getAllAttributeValues(String attribute) {
		return getAttributeValues(attribute, getKeys());		
	}
	
	public Set<T> findObjects(String attribute, String value) {
		Set<T> result = new HashSet<T>();
		for(T id : getKeys()) {
			String sval = getRow(id).get(attribute);
			// The substring test is only a cheap filter; the split then requires an exact whole
			// entry, so searching "GO:1" does not match a row holding only "GO:12".
			if (sval != null && sval.contains(value)) {
				if (splitValues(sval).contains(value)) {
					result.add(id);
				}
			}
		}
		return result;
	}

	public Set<T> getKeys() {
		return rows.keySet();
	}
	
	private Set<String> splitValues(String sval) {
		if (sval == null) {
			return Collections.emptySet();
		}
		Set<String> result;
		// Example in multi-valued mode: "a, b, , c" splits into "a", "b", "", "c" and the blank
		// entry is dropped, giving {a, b, c}; a lone value is trimmed and a blank one gives the
		// empty set. In the other mode the raw string, even an empty one, is the single element.
		if (multiValued) {
			String[] values = sval.split(", ");
			if (values.length == 1) {
				String value = values[0].trim();
				result = value.length() == 0 
					? Collections.<String>emptySet() 
					: Collections.singleton(value);
			} else {
				Set<String> set = new HashSet<String>(2*values.length);
				for(String val : values) {
					if (!val.trim().equals("")) set.add(val);
				}
				result = set;
			}
		} else {
			result = Collections.singleton(sval);
		}
		return result;
	}

	public String getValue(T id, String attribute) {
		Map<String, String> row = getRow(id);
		return row == null ? null : row.get(attribute);
	}

	/**
	 * Columns start in TreeSet order, then Name moves to the front, Description right after it (or
	 * to the front if Name is absent) and LocusLink ID to the end. Example: {Description, Gene
	 * Symbol, LocusLink ID, Name} becomes Name, Description, Gene Symbol, LocusLink ID.
	 */
	public String[] getColumnNames() {
		ArrayList<String> vals = new ArrayList<String>(columns);
		int nameIndex = vals.indexOf(NAME_COLUMN);
		int index = 0;
		if (nameIndex >= 0) {
			vals.add(index++, vals.remove(nameIndex));
		}
		int descrIndex = vals.indexOf(DESCRIPTION_COLUMN);
		if (descrIndex >=0) {
			vals.add(index, vals.remove(descrIndex));
		}
		int llIndex = vals.indexOf(LOCUS_LINK_COLUMN);
		if (llIndex >=0) {
			vals.remove(llIndex);
			vals.add(LOCUS_LINK_COLUMN);
		}
		return vals.toArray(new String[0]);
	}

	/**
	 * An empty collection gives an empty multi-valued table and a single table is returned itself,
	 * keeping its own mode. Otherwise rows are copied in iteration order, so a later table's row
	 * replaces an earlier one for the same id instead of merging columns, and the result is always
	 * multi-valued.
	 */
	public static <T> AnnotationTable<T> merge(Collection<AnnotationTable<T>> tables) {
		if (tables.isEmpty()) {
			return new AnnotationTable<T>(new HashMap<T, Map<String, String>>(0), new TreeSet<String>(), true);
		}
		if (tables.size() == 1) {
			return tables.iterator().next();
		}
		Map<T, Map<String, String>> newRows = new HashMap<T, Map<String, String>>();
		TreeSet<String> newCols = new TreeSet<String>();
		for(AnnotationTable<T> table : tables) {
			newRows.putAll(table.rows);
			newCols.addAll(table.columns);
		}
		return new AnnotationTable<T>(newRows, newCols, true);
	}
	
	@Override
	public String toString() {
		return getClass().getName() + ArrayUtils.arrayToString(getColumnNames());
	}

	public static class AnnotationTableBuilder<T extends Comparable<T>> {
		HashMap<T, Map<String, String>> rowMap = new HashMap<T, Map<String, String>>(1000);
		TreeSet<String> columns = new TreeSet<String>();
		private boolean multiValued;
		/**
		 * Maps each string to its first-seen equal instance so repeated names and values share one
		 * object across rows.
		 */
		private Map<String, String> internedStrings = new HashMap<String, String>(1000);
		/**
		 * totalLength sums the lengths of every string passed to intern and uniqueLength only
		 * those seen for the first time, so their difference is the characters saved by sharing.
		 */
		public int totalLength;
		public int uniqueLength;
		
		public AnnotationTableBuilder(boolean multiValued) {
			this.multiValued = multiValued;
		}

		public AnnotationTable<T> build() {
			return new AnnotationTable<T>(new SortedArrayMap<T,Map<String, String>>(rowMap), columns, multiValued);	
		}

		/**
		 * Each row is copied with interned keys and values; adding a row for an existing id
		 * replaces the earlier row, while its columns stay in the column set.
		 */
		public void addRow(T id, Map<String, String> row) {
			Map<String,String> newRow = new HashMap<String,String>(2*row.keySet().size());
			for(String s : row.keySet()) {
				String name = intern(s);
				String val = intern(row.get(s));
				newRow.put(name, val);
			}
			rowMap.put(id, new SortedArrayMap<String, String>(newRow));
			columns.addAll(newRow.keySet());
		}

		private String intern(String x) {
			totalLength += x.length();
			String s = internedStrings.get(x);
			if (s == null) {
				internedStrings.put(x, x);
				uniqueLength += x.length();
				return x;
			} else {
				return s;
			}
		}

	}
}
