package app.io;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * An encapsulation of a binary file that has a prefix, which is used to store a table of contents, or index. Individual files
 * are accessible as channels. A getEntry and subsequent reads should be sequential. The file can be extended. The index can be
 * updated. The order of entries in the index and on disk are the same.
 *
 */
public class IndexedFile
{

	/**
	 * File layout: a header of exactly headerSize bytes holding magic, version, header size, entry
	 * count and the entries, zero-padded. Each entry is a name and a target in modified UTF-8 plus
	 * an offset as a long. Entry data follows the header, and each entry runs up to the next
	 * entry's offset or the end of the file.
	 */
	private static final long MAGIC = -7460683156776910222L;
	private static final int VERSION = 1;
	static final int HEADER_SIZE = 1024 * 8;
	private File file;
	private FileChannel channel;
	private IndexHeader header;
	private RandomAccessFile raf;

	/**
	 * Manages access to an index file. A previous or new file will be initialized so long as a writable channel is
	 * consistently acquired.
	 *
	 * @param file the file to open. It does not have to exist.
	 * @throws java.io.IOException If the file exists and is not an appropriate file.
	 */
	public IndexedFile( File file ) throws IOException
	{

		this.file = file;
		// Anything shorter than 8 bytes cannot hold the magic long, so it is treated as new and a
		// fresh header is written over it.
		boolean isNew = !file.exists() || file.length() < 8;
		header = new IndexHeader( isNew );
	}


	/**
	 * The path for this file
	 *
	 * @return A filesystem path.
	 */
	public String getPath()
	{
		return file.getPath();
	}

	public long length()
	{
		return file.length();
	}

	//region Channels

	/**
	 * Access the file as a channel.
	 *
	 * @return A channel that can be read or written to
	 * @throws java.io.IOException If the file cannot be opened
	 */
	public synchronized FileChannel openChannel() throws IOException
	{
		// One channel is shared by every caller, so a position set by channelAt holds only until
		// the next call moves it.
		if ( channel == null || !channel.isOpen() )
		{
			raf = new RandomAccessFile( file, "rw" );
			channel = raf.getChannel();
		}
		return channel;
	}

	public FileChannel channelAt( long position ) throws IOException
	{
		if ( position < 0 ) throw new IllegalArgumentException( "Invalid position " + position );
		FileChannel c = openChannel();
		c.position( position );
		return c;
	}

	public void close()
	{
		try
		{

			// Closing the RandomAccessFile also closes the channel. openChannel reopens both on
			// the next use.
			raf.close();

		} catch ( IOException ex )
		{
			System.err.println( "GenomeIO closing" );
			ex.printStackTrace();
		}

	}


	/**
	 * Get a channel to the first matching entry in the index.
	 *
	 * @param property The index property key to match
	 * @return A FileChannel set to the beginning of the matching entry.
	 * @throws IllegalArgumentException If the property doesn't exist in the index
	 */
	public java.nio.channels.FileChannel channelFor( String property ) throws IOException
	{
		long offset = offsetOf( property );
		if ( offset < 0 ) throw new IllegalArgumentException( "Unknown name \"" + property + "\"" );
		return channelAt( offset );
	}


	/**
	 * Get the starting position of an index entry, in bytes.
	 *
	 * @param name The index property name to match
	 * @return The starting offset of the first matching entry, or -1.
	 */
	public long offsetOf( String name )
	{
		IndexEntry e = header.index.get( name );
		if ( e == null ) return -1;
		return e.offset;
	}

	//endregion Channels

	//region Index Methods

	/**
	 * Test if the index contains a property.
	 *
	 * @param property The index property key to match
	 * @return True if the property key was found.
	 */
	public boolean contains( String property )
	{
		return header.index.containsKey( property );
	}

	public IndexEntry getEntry( String property )
	{
		return header.index.get( property );
	}

	/**
	 * Add a new index entry, and return channel, set at the beginning of the entry.
	 *
	 * @param pathProperty The index property key to add
	 * @param value The target stored with the entry
	 * @return The channel set to write after the last entry.
	 * @throws IllegalArgumentException If either key or value are null, the index already contains the key.
	 */
	public FileChannel append( String pathProperty, String value ) throws IOException
	{
		if ( pathProperty == null || value == null ) throw new IllegalArgumentException();
		// Duplicate names are rejected, so each name maps to one offset.
		if ( header.index.containsKey( pathProperty ) ) throw new IllegalArgumentException();
		return header.appendEntry( pathProperty, value );
	}

	public void remove( String property )
	{
		try
		{
			header.removeEntry( property );
		} catch ( IOException ex )
		{
			throw new RuntimeException( ex );
		}
	}

	public List<IndexEntry> getEntries()
	{
		// Returns a copy, so callers cannot alter the header's list.
		return new ArrayList<IndexEntry>( header.entries );
	}

	/**
	 * One entry of the index: its name, target and offset in the file.
	 *
	 */
	public static class IndexEntry
	{
		public final String name;
		public final String target;
		public final long offset;

		IndexEntry( DataInput in ) throws IOException
		{
			name = in.readUTF();
			target = in.readUTF();
			offset = in.readLong();
		}

		IndexEntry( String name, String target, long offset )
		{
			this.name = name;
			this.target = target;
			this.offset = offset;
		}

		private void write( DataOutput out ) throws IOException
		{
			out.writeUTF( name );
			out.writeUTF( target );
			out.writeLong( offset );
		}
	}

	/**
	 * A copy of the header in RAM, with methods to modify it.
	 */
	private class IndexHeader
	{

		final int version;
		final int headerSize;
		List<IndexEntry> entries;
		Map<String, IndexEntry> index;

		IndexHeader( boolean isNew ) throws IOException
		{

			if ( isNew )
			{
				version = VERSION;
				headerSize = HEADER_SIZE;

				entries = new ArrayList<IndexEntry>();
				index = new HashMap<String, IndexEntry>();
				file.createNewFile();
				writeHeader( openChannel() );
			} else
			{
				// The header is read through a separate stream from the file start. This call also
				// opens the file read-write for later use.
				openChannel().position( 0 );
				DataInputStream in = new DataInputStream( new BufferedInputStream( new FileInputStream( file ) ) );
				long magic = in.readLong();
				if ( magic != MAGIC ) throw new IOException( "Wrong file type.  Missing magic line" );
				version = in.readInt();
				headerSize = in.readInt();
				// If a name repeats, entries keeps both copies while index keeps the later one.
				int count = in.readInt();

				entries = new ArrayList<IndexEntry>( count );
				index = new HashMap<String, IndexEntry>();
				for ( int i = 0; i < count; i++ )
				{
					IndexEntry ie = new IndexEntry( in );
					entries.add( ie );
					index.put( ie.name, ie );
				}
				in.close();
			}
		}

		private void removeEntry( String property ) throws IOException
		{
			truncate( indexOf( property ) );

		}

		/**
		 * Truncate the index and the file, to specified entry. Done for deletions.
		 *
		 * @param entry The index to cut to.
		 */
		private void truncate( int entry ) throws IOException
		{
			// An unknown name (indexOf gives -1) leaves the index and the file unchanged.
			if ( entry < 0 ) return;
			// Data is laid out in index order, so removing an entry also drops every later entry
			// and cuts the file at the removed entry's offset.
			long truncatedSize = entries.get( entry ).offset;
			entries = new ArrayList<IndexEntry>( entries.subList( 0, entry ) );
			index = buildIndex( entries );
			FileChannel channel = openChannel();
			writeHeader( channel );
			channel.truncate( truncatedSize );
		}

		private Map<String, IndexEntry> buildIndex( List<IndexEntry> entries )
		{
			Map<String, IndexEntry> c = new HashMap<String, IndexEntry>();
			for ( IndexEntry e : entries )
			{
				c.put( e.name, e );
			}
			return c;
		}

		private int indexOf( String name )
		{
			int size = entries.size();
			// Searching from the end finds the last entry with the name.
			for ( int i = size - 1; i >= 0; i-- )
			{
				if ( entries.get( i ).name.equals( name ) ) return i;
			}
			return -1;
		}

		/**
		 * set the the position of the channel and write the header information
		 */
		private void writeHeader( FileChannel channel ) throws IOException
		{
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream( bos );
			dos.writeLong( MAGIC );
			dos.writeInt( version );
			dos.writeInt( headerSize );
			dos.writeInt( entries.size() );
			for ( IndexEntry entry : entries )
			{
				entry.write( dos );
			}
			dos.flush();
			// The header must fit in headerSize. The fixed part is 20 bytes, and each entry adds
			// 2+name+2+target+8 bytes; for example, name "a" with target "b" costs 14 bytes.
			if ( bos.size() > headerSize )
			{
				throw new IOException( "Header size exceeded" );
			}
			// Padding keeps the data start at headerSize, so stored offsets stay valid when the
			// entry list grows or shrinks.
			while ( bos.size() < headerSize )
			{
				dos.writeByte( 0 );
			}
			channel.position( 0 );
			BufferedOutputStream out = new BufferedOutputStream( Channels.newOutputStream( channel ) );

			out.write( bos.toByteArray() );
			// The stream is flushed but not closed, because closing a Channels output stream
			// closes the shared channel.
			out.flush();
		}

		FileChannel appendEntry( String property, String value ) throws IOException
		{
			FileChannel channel = openChannel();
			// A new entry starts at the current end of the file. For the first entry that is
			// headerSize, because the header was padded.
			long size = channel.size();
			IndexEntry entry = new IndexEntry( property, value, size );
			entries.add( entry );
			index.put( property, entry );
			// The header is written first. The returned channel is then positioned at the old end,
			// so the caller's writes become the entry's data.
			try
			{
				writeHeader( channel );
			} catch ( IOException ex )
			{
				entries.remove( entries.size() - 1 );
				index.remove( property );
				throw ex;
			}
			channel.position( size );
			return channel;
		}

	}

}
