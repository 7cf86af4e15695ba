/*
 * Two-key map: each value is stored under a row and column pair, and rows and columns are kept in
 * the order they were first put. Putting to an existing cell replaces its value, and nothing
 * removes rows, columns or cells.
 */
package app.util;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Set;

public class Table<R, C, V>
{
	LinkedHashSet<R> rows = new LinkedHashSet<R>();
	LinkedHashSet<C> columns = new LinkedHashSet<C>();
	LinkedHashMap<Pair<R, C>, V> cells = new LinkedHashMap<Pair<R, C>, V>();
	 
	public void put(R row, C column, V value)
	{
		rows.add(row);
		columns.add(column);
		cells.put(key(row, column), value);
	}
	
	public Set<R> getRowKeys()
	{
		return Collections.unmodifiableSet(rows);
	}
	
	public Set<C> getColumnKeys()
	{
		return Collections.unmodifiableSet(columns);
	}

	public Collection<V> values()
	{
		// Live view of the cell map, in the order the cells were first put.
		return cells.values();
	}
	
	public Set<Pair<R, C>> cellKeys()
	{
		return cells.keySet();
	}
	
	public V get(R row, C column)
	{
		return cells.get(key(row, column));
	}
	
	private Pair<R, C> key(R row, C column)
	{
		return Pair.of(row, column);
	}
}
