package app.ui.table;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableModel;

public class SortableTableModel extends TableSorter
{
	/**
	 * The key under which a header action finds the model column it was chosen on.
	 */
	public static final String COLUMN_INDEX_KEY = "ColumnIndex";

	// model column -> actions offered by a popup on its header
	private final Map<Integer, List<Action>> headerActions = new HashMap<Integer, List<Action>>();
	// model column -> background of its header
	private final Map<Integer, Color> headerColors = new HashMap<Integer, Color>();

	public SortableTableModel( TableModel base )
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

	/**
	 * Offers the actions in a popup on the column's header, and tints the header with the colour
	 * unless it is null. Each action finds the model column under {@link #COLUMN_INDEX_KEY} when it
	 * runs. An empty list removes the popup.
	 */
	public void setHeaderActions( int column, List<Action> actions, Color color )
	{
		if( actions == null || actions.isEmpty() )
			headerActions.remove( column );
		else
			headerActions.put( column, new ArrayList<Action>( actions ) );
		if( color == null )
			headerColors.remove( column );
		else
			headerColors.put( column, color );
	}

	/**
	 * Removes the popups and tints of all header columns.
	 */
	public void clearHeaderActions()
	{
		headerActions.clear();
		headerColors.clear();
	}

	public void setColumnItems( int column, List<Action> actions, Color color )
	{
		setHeaderActions( column, actions, color );
	}

	/**
	 * Forgets the actions and colours of every header, for callers that set them again after the
	 * wrapped model's columns changed.
	 */
	public void refreshColumns()
	{
		headerActions.clear();
		headerColors.clear();
	}

	public List<Action> getHeaderActions( int column )
	{
		return headerActions.get( column );
	}

	public Color getHeaderColor( int column )
	{
		return headerColors.get( column );
	}

	/**
	 * The tooltip of the column's header; none by default.
	 */
	protected String getHeaderToolTip( int column )
	{
		return null;
	}

	@Override
	public void removeColumn( int column )
	{
		super.removeColumn( column );
		shiftDown( headerActions, column );
		shiftDown( headerColors, column );
	}

	private static <V> void shiftDown( Map<Integer, V> map, int column )
	{
		Map<Integer, V> shifted = new HashMap<Integer, V>();
		for( Map.Entry<Integer, V> e : map.entrySet() )
		{
			int c = e.getKey();
			if( c < column )
				shifted.put( c, e.getValue() );
			else if( c > column )
				shifted.put( c - 1, e.getValue() );
		}
		map.clear();
		map.putAll( shifted );
	}

	@Override
	public void setTableHeader( final JTableHeader header )
	{
		super.setTableHeader( header );
		final TableCellRenderer sortRenderer = header.getDefaultRenderer();
		header.setDefaultRenderer( new TableCellRenderer() {
			@Override
			public Component getTableCellRendererComponent( JTable table, Object value,
					boolean isSelected, boolean hasFocus, int row, int column )
			{
				Component c = sortRenderer.getTableCellRendererComponent( table, value, isSelected,
						hasFocus, row, column );
				// a header measured for its width alone names no column
				if( column < 0 )
					return c;
				Color color = getHeaderColor( table.convertColumnIndexToModel( column ) );
				if( c instanceof JComponent )
					( (JComponent) c ).setToolTipText( getHeaderToolTip( table.convertColumnIndexToModel( column ) ) );
				if( c instanceof JComponent )
					( (JComponent) c ).setOpaque( color != null || ( (JComponent) c ).isOpaque() );
				c.setBackground( color != null ? color : header.getBackground() );
				return c;
			}
		} );
		header.addMouseListener( new MouseAdapter() {
			@Override
			public void mousePressed( MouseEvent e )
			{
				maybeShowPopup( header, e );
			}

			@Override
			public void mouseReleased( MouseEvent e )
			{
				maybeShowPopup( header, e );
			}
		} );
	}

	private void maybeShowPopup( JTableHeader header, MouseEvent e )
	{
		if( !e.isPopupTrigger() )
			return;
		int viewColumn = header.getColumnModel().getColumnIndexAtX( e.getX() );
		if( viewColumn < 0 )
			return;
		int column = header.getColumnModel().getColumn( viewColumn ).getModelIndex();
		List<Action> actions = headerActions.get( column );
		if( actions == null )
			return;
		JPopupMenu popup = new JPopupMenu();
		for( Action action : actions )
		{
			action.putValue( COLUMN_INDEX_KEY, column );
			popup.add( action );
		}
		popup.show( header, e.getX(), e.getY() );
	}
}
