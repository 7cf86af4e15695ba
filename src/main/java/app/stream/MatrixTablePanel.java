/*
 * Shows a tab-separated text file as an editable table. The first line gives the column names and
 * each non-blank later line is kept as a raw string. The inner model splits a stored line each
 * time a cell is read and rebuilds the line when a cell is edited, so the list of strings is the
 * only copy of the data. Column widths are spread evenly over the visible width on every layout
 * pass.
 */
package app.stream;

import app.util.AppException;
import app.util.TextUtil;

import java.awt.Container;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JViewport;
import javax.swing.table.AbstractTableModel;

import org.jdesktop.swingx.JXTable;

public class MatrixTablePanel extends JPanel {
	private JXTable table;
	private DataTableModel model;
	private String[] columnNames;
	private List<String> rows;
	private File file;
	
	public MatrixTablePanel(File file) {
		this.file=file;
		// The file must be loaded before the UI is built, because the model reads columnNames and
		// rows.
		loadFile();
		buildUi();		
	}
	
	private void loadFile() {
		BufferedReader reader=null;
		try {
			reader=new BufferedReader(new FileReader(file));
			columnNames=TextUtil.split(reader.readLine(), '\t');
			rows=new ArrayList<String>();
			String line=reader.readLine();
			while (line!=null) {
				// Lines holding only whitespace are dropped, so model row indices count only
				// non-blank lines.
				if (!"".equals(line.trim())) rows.add(line);
				line=reader.readLine();
			}
		} catch (FileNotFoundException e) {throw new AppException(e);
		} catch (IOException e) {throw new AppException(e);
		} finally {
			// A failure while closing the reader is also wrapped in AppException.
			try {if (reader!=null) reader.close();} catch (IOException e) {throw new AppException(e);}
		}
	}

	@Override public void doLayout() {
		// Widths are set before the base layout runs so that this pass already uses them.
		fitColumns();
		super.doLayout();
	}
	public void fitColumns() {
		Container p=getParent();
		int width;
		// Inside a scroll pane the viewport's width is used, because the panel itself may be wider
		// than what is visible.
		if (p instanceof JViewport) width=p.getWidth();
		else width=getWidth();
		// Columns are only ever widened, each to an equal share of the width; for example, a width
		// of 600 with 4 columns gives 150 each.
		if (table.getColumnModel().getTotalColumnWidth()<width) {
	    	for (int i=0; i<table.getColumnCount(); i++) 
	    		table.getColumnModel().getColumn(i).setPreferredWidth(width/table.getColumnCount());
	    }
	}
	private void buildUi() {
		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		model=new DataTableModel();
		table=new JXTable(model);
		table.setSortable(false);
		// Automatic resizing is off, so column widths come only from fitColumns and the table can
		// scroll sideways.
		table.setAutoResizeMode(JXTable.AUTO_RESIZE_OFF);
		table.setHorizontalScrollEnabled(true);
		add(new JScrollPane(table));
	}
	
	public File getFile() {return file;}
	public DataTableModel getModel() {return model;}
	
	/**
	 * Adds a row whose cells hold the column names themselves, joined by tabs, then tells the
	 * table to redraw.
	 */
	public void addRow() {
		StringBuffer line=new StringBuffer();
		int index=0;
		for (String col : columnNames) {
			line.append(col);
			if (index++<columnNames.length-1) line.append("\t");
		}
		rows.add(line.toString());
		model.fireTableDataChanged();
	}

	class DataTableModel extends AbstractTableModel {
		private DataTableModel() {}
		@Override public int getRowCount() {
			return rows.size();
		}
		@Override public int getColumnCount() {
			return columnNames.length;
		}
		@Override public String getColumnName(int column) {
			return columnNames[column];
		}
		@Override public boolean isCellEditable(int row, int column) {
			return true;
		}
		@Override public Object getValueAt(int row, int column) {
			// Splitting without a limit drops trailing empty fields, so an empty last cell reads
			// as null.
			String[] parts=rows.get(row).split("\t");
			if (column<0 || column>=parts.length) return null;
			return parts[column];
		}
	
		@Override public void setValueAt(Object object, int row, int column) {
			String[] parts=rows.get(row).split("\t");
			// A column past the last non-empty field is left unchanged, because parts has no entry
			// for it.
			if (column<0 || column>=parts.length) return;
			parts[column]=object!=null ? object.toString() : "";
			// The limit of -1 keeps trailing empty fields; for example, "a\t\t" keeps three
			// fields, so rebuilding the line keeps its column count.
			String[] all=rows.get(row).split("\t", -1);
			all[column]=parts[column];
			StringBuffer line=new StringBuffer();
			for (int i=0; i<all.length; i++) {
				if (i>0) line.append("\t");
				line.append(all[i]);
			}
			rows.set(row, line.toString());
		}
	}
}
