/*
 * Static helpers for tab-separated text. Writers emit a header line and then one line per row,
 * taken either from maps or from a Swing TableModel, with values joined by tabs and not quoted or
 * escaped. checkColumns compares a header index of name to position against the expected columns
 * at one of three strictness levels. The parsing helpers split a line or locate a single field or
 * header name by scanning for tabs.
 */
package app.io;

import app.util.HeaderException;
import app.util.MapUtils;
import app.util.TextUtil;

import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.Map;

import javax.swing.table.TableModel;

public class TsvWriter
{

	// / Throw an exception on mismatched columns
	public static final int MODE_STRICT = 0;
	// / Check count. throw an exception on mismatch
	public static final int MODE_COUNT = 1;
	// / Only check that the columns are present
	public static final int MODE_NONE = 2;

	public static void writeFile( File out, Iterable<Map<String, String>> data, String[] columns ) throws IOException
	{
		PrintWriter writer = null;
		try
		{
			FileOutputStream sink = new FileOutputStream( out );
			BufferedOutputStream bos = new BufferedOutputStream( sink, 64 * 1024 );
			// OutputStreamWriter without a charset argument encodes with the platform default.
			writer = new PrintWriter( new BufferedWriter( new OutputStreamWriter( bos ) ) );
			writeTo( writer, data, columns );
		} finally
		{
			if ( writer != null ) writer.close();
		}
	}

	public static void writeTo( PrintWriter writer, Iterable<Map<String, String>> data, String[] columns ) throws IOException
	{
		writeLine( writer, columns );
		String[] values = new String[columns.length];
		for ( Map<String, String> row : data )
		{
			MapUtils.fillValues( columns, row, values );
			writeLine( writer, values );
		}
	}

	public static void checkColumns( int mode, Map<String, Integer> index, String[] columns ) throws HeaderException
	{
		// The count test only applies in strict and count modes; with 3 indexed names and 2
		// expected columns, MODE_COUNT throws, while MODE_NONE goes on to the presence checks.
		if ( index.keySet().size() != columns.length && ( mode == MODE_STRICT || mode == MODE_COUNT ) )
		{
			throw new HeaderException( "Expected columns:" + columns.length + " actual Columns:" + index.keySet().size() );
		}
		for ( int i = 0; i < columns.length; i++ )
		{
			Integer idx = index.get( columns[i] );
			if ( idx == null )
			{
				throw new HeaderException( "The header doesn't contain column name \"" + columns[i] + "\"" );
			}
			// Only strict mode also requires each column to sit at its own position in the header.
			if ( idx != i && mode == MODE_STRICT )
			{
				throw new HeaderException( "The header at " + ( i + 1 ) + " must be \"" + columns[i] + "\"" );
			}
		}
	}

	/**
	 * Check that all of the given columns are present, in any order
	 */
	public static void checkHeader( Map<String, Integer> index, String[] columns ) throws HeaderException
	{
		checkColumns( MODE_NONE, index, columns );
	}

	public static void writeLine( PrintWriter writer, String[] words )
	{
		for ( int i = 0; i < words.length; i++ )
		{
			if ( i > 0 ) writer.print( '\t' );
			// PrintWriter.print writes a null value as the text "null".
			writer.print( words[i] );
		}
		writer.println();
	}

	public static String[] parseLine( String line )
	{
		return TextUtil.splitCopy( line, '\t', true );
	}

	/**
	 * Return the column at /column/ from a line split by TABs.
	 *
	 * @return null if the line has fewer columns
	 */
	public static String getColumn( String line, int column )
	{
		// start marks the tab ending the current field and end the tab before it; for "a\tb\tc"
		// and column 1 the loop ends with end 1 and start 3, giving "b", while column 3 finds
		// start equal to the length and returns null.
		int start = -1;
		int end = -1;
		for ( int i = 0; i <= column; i++ )
		{
			if ( start == line.length() ) return null;
			end = start;
			start = line.indexOf( '\t', start + 1 );
			if ( start < 0 ) start = line.length();
		}
		return line.substring( end + 1, start );
	}

	/**
	 * Find the index of the column
	 *
	 * @return -1 if not found
	 */
	public static int indexOfColumn( String headerLine, String column )
	{
		int idx = 0;
		int pos = 0;
		String col;
		// The loop stops once indexOf returns -1, because pos + 1 then becomes 0; for "x\ty" and
		// "y" the second pass takes the rest of the line and returns 1.
		do
		{
			int col0 = pos;
			pos = headerLine.indexOf( '\t', pos );
			if ( pos < 0 ) col = headerLine.substring( col0 );
			else col = headerLine.substring( col0, pos );
			if ( col.equals( column ) ) return idx;
			idx++;
			pos = pos + 1;
		} while ( pos > 0 );
		return -1;
	}

	/**
	 * Write the table model to a file
	 */
	public static void writeTable( final File file, TableModel model ) throws IOException
	{
		PrintWriter writer = null;
		try
		{
			int cols = model.getColumnCount();
			int rows = model.getRowCount();
			String[] array = new String[cols];
			// A model with no rows or no columns creates no file at all, not even a header line.
			if ( ( rows > 0 ) && ( cols > 0 ) )
			{
				writer = new PrintWriter( new BufferedWriter( new FileWriter( file ) ) );
				for ( int c = 0; c < cols; c++ )
				{
					array[c] = model.getColumnName( c );
				}
				writeLine( writer, array );
				for ( int r = 0; r < rows; r++ )
				{
					for ( int c = 0; c < cols; c++ )
					{
						Object value = model.getValueAt( r, c );
						value = model.getValueAt( r, c );
						array[c] = value == null ? "" : value.toString();
					}
					writeLine( writer, array );
				}
			}
		} finally
		{
			if ( writer != null ) writer.close();
		}
	}

}
