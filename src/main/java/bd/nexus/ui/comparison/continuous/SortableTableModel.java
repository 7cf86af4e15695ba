package bd.nexus.ui.comparison.continuous;

import app.ui.table.TableSorter;

import java.util.Comparator;

import javax.swing.table.TableModel;

class SortableTableModel extends TableSorter
{
	SortableTableModel( TableModel base )
	{
		super( base );
		
		// Any Number subclasses compare by double value, so Integer and Double cells sort
		// together. Double.compare places NaN after every other value.
		setComparator( Number.class, new Comparator<Number>() {
			@Override
			public int compare(Number o1, Number o2)
			{
				return Double.compare( o1.doubleValue(), o2.doubleValue() );
			}
		});
		
		setComparator( java.lang.String[].class, TableSorter.STRING_ARRAY_COMPARATOR );
	}
}
