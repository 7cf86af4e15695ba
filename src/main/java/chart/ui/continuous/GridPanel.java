/*
 * Builds a grid of DiagramPanel cells with GridBagLayout, sizing each row and column from a list
 * of pairs whose first value is the pixel size and whose second is the layout weight. After the
 * cells are placed, the ranges of each row's cells go to one AxisLinker with flags (false, true),
 * and those of each column go to another with flags (true, false). The row and column lists are
 * kept as given and hold the current sizes. setRowHeight and setColumnWidth store a new size
 * there. The visibility setters either restore that stored size or force it to zero.
 */
package chart.ui.continuous;

import app.util.Pair;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.JPanel;

public class GridPanel extends JPanel
{
	final int rowCount, columnCount ;
	DiagramPanel[][] cells ;
	final List<Pair<Integer, Double>> rows,  columns ;
	
	public GridPanel(final List<Pair<Integer, Double>> rows, final List<Pair<Integer, Double>> columns, boolean drawX, boolean drawY)
	{
		this.rows = rows	 ;
		this.columns =  columns ;
		rowCount = rows.size() ;
		columnCount = columns.size() ;
		cells = new DiagramPanel[rowCount][columnCount] ;
		
		setLayout(new GridBagLayout()) ;
		for (int r = 0 ; r < rowCount ; r ++)
			for (int c = 0 ; c < columnCount ; c ++)
			{
				cells[r][c] = new DiagramPanel(new BoundsOnlyElement(),  drawX, drawY) ;
				// Width comes from the column pair and height from the row pair, so a column (120,
				// 1.0) and a row (80, 0.5) give a preferred size of 120 by 80.
				cells[r][c].setPreferredSize(new Dimension(columns.get(c).first, rows.get(r).first)) ;
				cells[r][c].setBackground(Color.WHITE) ;
				
				GridBagConstraints cs = new GridBagConstraints() ;
				cs.fill = GridBagConstraints.BOTH ;
				cs.gridx = c ;
				cs.gridy = r ;
				// GridBagLayout shares spare space by weight, so column weights 1.0 and 3.0 give
				// the second column three times the extra width.
				cs.weightx = columns.get(c).second ;
				cs.weighty = rows.get(r).second ;
				add(cells[r][c], cs) ;
			}
		
		//link the cells of each row
		for (int r = 0 ; r < rowCount ; r ++)
		{
			// A HashSet holds each distinct range once, even if cells return the same range
			// object.
			final Set rangesX = new HashSet<>() ;
			for (int c = 0 ; c < columnCount ; c ++)
				rangesX.add(cells[r][c].getRange()) ;
			new AxisLinker(rangesX, false, true) ;
		}
		//link the cells of each column
		for (int c = 0 ; c < columnCount ; c ++)
		{
			final Set rangesY = new HashSet<>() ;
			for (int r = 0 ; r < rowCount ; r ++)
				rangesY.add(cells[r][c].getRange()) ;
			new AxisLinker(rangesY, true, false) ;
		}
	}  
	
	public void setRowVisible(final int rowIndex, final boolean visible) { applyRowHeight(rowIndex, visible ? rows.get(rowIndex).first : 0) ;}
	public void setColumnVisible(final int columnIndex, final boolean visible) { applyColumnWidth(columnIndex, visible ? columns.get(columnIndex).first : 0) ;}
	public void setRowHeight(final int rowIndex, final int rowHeight)
	{
		// The stored pair is replaced before the size is applied, so a later
		// setRowVisible(rowIndex, true) restores this new height and not the old one.
		rows.set(rowIndex, Pair.of(rowHeight, rows.get(rowIndex).second)) ;
		applyRowHeight(rowIndex, rowHeight) ;
	}
	/**
	 * Minimum, preferred and maximum heights are all pinned to rowHeight, and each width is kept,
	 * so the layout cannot stretch the row. A height of 0 collapses it. revalidate then lays out
	 * the grid again with the new sizes.
	 */
	private void applyRowHeight(final int rowIndex, final int rowHeight)
	{
		for (int c = 0 ; c < columnCount ; c ++)
		{
			final DiagramPanel cell = cellAt(rowIndex, c) ;
			cell.setMinimumSize(new Dimension(cell.getMinimumSize().width, rowHeight)) ;
			cell.setPreferredSize(new Dimension(cell.getPreferredSize().width, rowHeight)) ;
			cell.setMaximumSize(new Dimension(cell.getMaximumSize().width, rowHeight)) ;
		}
		revalidate() ;
	}
	public void setColumnWidth(final int columnIndex, final int columnWidth)
	{
		columns.set(columnIndex, Pair.of(columnWidth, columns.get(columnIndex).second)) ;
		applyColumnWidth(columnIndex, columnWidth) ;
	}
	/**
	 * Pins all three widths to columnWidth while keeping heights, so 0 hides the column.
	 */
	private void applyColumnWidth(final int columnIndex, final int columnWidth)
	{
		for (int r = 0 ; r < rowCount ;  r++)
		{
			final DiagramPanel cell = cellAt(r, columnIndex) ;
			cell.setMinimumSize(new Dimension(columnWidth, cell.getMinimumSize().height)) ;
			cell.setPreferredSize(new Dimension(columnWidth, cell.getPreferredSize().height)) ;
			cell.setMaximumSize(new Dimension(columnWidth, cell.getMaximumSize().height)) ;
		}
		revalidate() ;
	}
	public DiagramPanel cellAt(int rowIndex, int columnIndex) { return cells[rowIndex][columnIndex] ;}
}
