/*
 * Cursor over one row of a Table: it fixes a row index and forwards each typed get or set, by
 * column index or by column name, to the matching Table method with that row. It holds no values
 * of its own, so reads show the table's current contents and writes go into the table.
 */
package app.util.dtable;

public class TableRow {

	private final Table table;
	private final int row;

	/**
	 * The row index is not checked here; a bad row only shows up when a getter or setter reaches
	 * the table.
	 */
	public TableRow(Table table, int row) {
		this.table = table;
		this.row = row;
	}

	public int getRow() { return row; }

	public int getColumnCount() {
		return table.getColumnCount();
	}

	public String getString(int column) {
		return table.getString(row, column);
	}

	/* typed data getters/setters */

	public int getInt(int column) {
		return table.getInt(row, column); 
	}

	/**
	 * The name-based overloads pass the column name straight through for the Table to resolve.
	 */
	public int getInt(String column) {
		return table.getInt(row, column); 
	}

	public void setInt(int column, int val) {
		table.setInt(row, column, val);
	}

	public void setInt(String column, int val) {
		table.setInt(row, column, val);
	}


	public float getFloat(int column) {
		return table.getFloat(row, column);
	}

	public float getFloat(String column) {
		return table.getFloat(row, column);
	}

	public void setFloat(int column, float val) {
		table.setFloat(row, column, val);
	}

	public void setFloat(String column, float val) {
		table.setFloat(row, column, val);
	}

	public double getDouble(int column) {
		return table.getDouble(row, column);
	}

	public double getDouble(String column) {
		return table.getDouble(row, column);
	}

	public void setDouble(int column, double val) {
		table.setDouble(row, column, val);
	}

	public void setDouble(String column, double val) {
		table.setDouble(row, column, val);
	}

	/**
	 * Same as getString(int); both forward to table.getString.
	 */
	public String getText(int column) {
		return table.getString(row, column);
	}

	public String getString(String column) {
		return table.getString(row, column);
	}

	public void setString(int column, String val) {
		table.setString(row, column, val);
	}

	public void setString(String column, String val) {
		table.setString(row, column, val);
	}

	public Object getObject(int column) {
		return table.getObject(row, column);
	}

	public Object getObject(String column) {
		return table.getObject(row, column);
	}

	public void setObject(int column, Object val) {
		table.setObject(row, column, val);
	}

	public void setObject(String column, Object val) {
		table.setObject(row, column, val);
	}

}
