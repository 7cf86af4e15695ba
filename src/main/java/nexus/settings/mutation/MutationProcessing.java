/*
 * Abstract base for sequence-variation processing settings that splits input file specs into
 * groups by tag, passes each group to processGroup and returns the specs of groups that were
 * cancelled or not processed. It reads and writes tab-separated region and annotation tables, and
 * sorts annotated regions by position and then by event type index. Type names are resolved
 * through two lowercase synonym maps, held in static fields and loaded from files on the first
 * lookup that needs them. Parameters are written to XML through writeTo and read back from
 * procParam elements by readValue or load.
 */
package nexus.settings.mutation;

import genome.valregs.GenericRegion;
import genome.valregs.GenomicRange;
import genome.valregs.Region;
import genome.io.RegionMapper;
import genome.model.RegionCollection;
import genome.model.RegionList;
import genome.model.RegionSet;
import app.io.RowFormat;
import app.bratetix.FileSpec;
import bratetix.settings.ProcessingSettings;
import app.util.XmlUtils;
import app.nexus.collections.MutationType;
import app.nexus.collections.MutationEffect;
import nexus.data.BuildSource;
import nexus.data.Project;
import nexus.data.Sample;
import app.nexus.io.TableFileIo;
import app.ui.InputField;
import app.util.AppException;
import app.util.Converter;
import app.util.DataException;
import app.util.TabReader;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * General class for processing of sequence variation files.
 */

public  abstract  class MutationProcessing
	  extends ProcessingSettings
{
	//--------------------------------------------------------------------------
	// Class data
	//--------------------------------------------------------------------------
	public static final String SYNONYMS_FILE = "SeqVarSynonyms.txt";
	//---
	public static final String TypeSynonymsFile = "SeqVarTypeSynonyms.txt";

	//--- Allowed mutation types
	public static final String[] TYPE_LABELS = MutationType.getLabels();
	//---
	public static final String[] knownTypeNames
	       = MutationEffect.getNonNegativeLabels();
	/**
	 * Element name passed to appendToXml by writeTo.
	 */
	public static final String processingTypeName = "MutationProcessingType";
	/**
	 * Loaded on first use by getTypeIndex. It stays null if the file is missing or unreadable, so
	 * each later call tries to load it again. Keys and values are lowercased.
	 */
	public static Map<String, String> synonyms = null;
	/**
	 * Loaded on first use by canonicalType, with the same null and retry rules as synonyms.
	 */
	public static Map<String, String> typeSynonyms  = null;

	//--------------------------------------------------------------------------
	// Nested classes
	//--------------------------------------------------------------------------
	/**
	 * Data handler called by the processor.
	 */
	public static interface Handler
	{
		public void process(Sample selection, InputField bar);
		public List<String> getHeaders();
	}

	/**
	 * Annotation file reader.
	 */
	//--------------------------------------------------------------------------
	public static RegionMapper.MapToRegion<AnnotatedEffect> reader
		= new RegionMapper.MapToRegion<>(
		new Converter<Map<String, String>, AnnotatedEffect>()
		{
			@Override
			public AnnotatedEffect apply( Map<String, String> input )
			{
				// Column names match those the writer emits, so a file written with writer can be
				// read back into the same three fields.
				return new AnnotatedEffect(
				   input.get( "Annotations" ),
				   input.get( "Effect" ),
				   input.get( "Event" ) );
			}
		}
	);

	/**
	 * Annotation file writer for existing annotated segments.
	 */
	//--------------------------------------------------------------------------
	public static RegionMapper.RegionFormat<AnnotatedEffect> writer
		= new RegionMapper.RegionFormat<>(
		new RowFormat<AnnotatedEffect>()
		{
			@Override
			public String[] getColumns()
			{
				// Column order of the written table; the names must match the keys put by apply
				// below.
				return new String[] { "Annotations", "Effect", "Event" };
			}

			@Override
			public Map<String, String> apply( AnnotatedEffect data )
			{
				Map<String, String> map = new HashMap<>();
				map.put( "Annotations", data.annotations );
				map.put( "Effect", data.effect );
				map.put( "Event", data.event );
				return map;
		   }
		}
	);

	//--- compare regions by genomic position, then by event type index
	//--------------------------------------------------------------------------
	public static final Comparator<Region<AnnotatedEffect>> comparator = new Comparator<Region<AnnotatedEffect>>()
	{
		@Override
		public int compare( Region<AnnotatedEffect> o1, Region<AnnotatedEffect> o2 )
		{
			// Regions at different positions are ordered by region alone; the event index only
			// breaks ties.
			int res = o1.getRegion().compareTo( o2.getRegion() );
			if ( res == 0 )
			{
				// A null event gets -1 without a lookup. getTypeIndex also returns -1 for names it
				// cannot resolve, so null and unknown events tie and keep their relative order
				// under a stable sort. Indices are small, so the subtraction cannot overflow.
				int id1 = o1.getValue().event != null? getTypeIndex( o1.getValue().event ) : -1;
				int id2 = o2.getValue().event != null? getTypeIndex( o2.getValue().event ) : -1;
				res = id1-id2;
			}

			return res;
		}
	};

	/**
	 * Immutable holder for one annotation row. The one-argument constructor stores empty strings
	 * for effect and event, not null, so the comparator passes "" to getTypeIndex instead of
	 * taking the -1 shortcut.
	 */
	public static class AnnotatedEffect
	{
		public final String annotations;
		public final String effect;
		public final String event;

		public AnnotatedEffect( String annot )
		{
			this.annotations = annot;
			this.effect = "";
			this.event = "";
		}
		public AnnotatedEffect( String annot, String effect, String event )
		{
			this.annotations = annot;
			this.effect = effect;
			this.event = event;
		}
	}

	//-----------------------------------------------------------------------------
	/**
	 * Check whether the combination of annotations is valid or not.
	 */
	public static boolean isValidCombination( String annots, String effect )
	{
		// Only the listed pairs return true; for example ("Insertion", "Missense") is true, while
		// ("Point Mutation", "Missense") and any null argument are false, because equals is called
		// on the literals.
		if ( "Insertion".equals( annots )
		  || "Deletion".equals( annots )
		  || "Inversion".equals( annots ) )
		{
			return "Silent".equals( effect )
			    || "Missense".equals( effect )
			    || "Nonsense".equals( effect );
		}
		if ( "Point Mutation".equals( annots ) )
		{
			return "Frame-shift".equals( effect )
			    || "In-frame".equals( effect );
		}

		return false;
	}

	//--------------------------------------------------------------------------
	// Construction
	//--------------------------------------------------------------------------
	public MutationProcessing( String type )
	{
		super( type );
	}

	@Override
	public boolean equals( Object obj )
	{
		// Null gives false, but any non-MutationProcessing object throws AppException instead of
		// returning false. Otherwise equality rests only on the inherited no-argument getTypeName,
		// not the static getTypeName(int) below.
		if ( obj == null )
			return false;
		else if ( !( obj instanceof MutationProcessing ) )
			throw ( new AppException(
				"illegal parameter to compare MutationProcessing types" ) );

		return getTypeName().equals(
		   ( ( MutationProcessing )obj ).getTypeName() );
	}

	//--------------------------------------------------------------------------
	// Runtime operations
	//--------------------------------------------------------------------------
	/**
	 * Group file specifications by their group name.
	 */
	private static Map<String, List<FileSpec>> groupSpecs( List<FileSpec> specs )
	{
		Map<String, List<FileSpec>> groups = new HashMap<>();
		for ( FileSpec spec: specs )
		{
			// Specs are grouped by their tag (the source file). Specs with a null tag all fall into
			// one group. Within a group, input order is kept.
			String key = spec.tag;
			// The first spec with a given tag creates its list; later specs with that tag are
			// appended.
			if ( groups.containsKey( key ) )
			{
				groups.get( key ).add( spec );
				continue;
			}
			List<FileSpec> group = new ArrayList<>();
			group.add( spec );
			groups.put( key, group );
		}
		// Iteration order of a HashMap is unspecified, so processAll visits groups in no fixed
		// order.
		return groups;
	}

	/**
	 * Process the specifications group by group.
	 *
	 * @return specifications of groups that were skipped or not processed
	 */
	public List<FileSpec> processAll( String target, List<FileSpec> specs, InputField bar )
	{
		// Collects every spec whose group was skipped because of cancellation or for which
		// processGroup returned false.
		List<FileSpec> rest = new ArrayList<>();
		Map<String, List<FileSpec>> groups = groupSpecs( specs );
		int count = 0;
		for ( String key: groups.keySet() )
		{
			count++;
			// Progress is set before a group is handled. With 4 groups it goes 0.25, 0.5, 0.75,
			// 1.0, reaching 1.0 as the last group starts.
			bar.setProgress( 1.0 * count / groups.size() );
			// While the bar reports cancellation, each remaining group is added to rest
			// unprocessed instead of ending the loop.
			if ( bar.isCancelled() )
			{
				rest.addAll( groups.get( key ) );
				continue;
			}
			// Subclasses receive the samples subdirectory of target, not target itself.
			if ( !processGroup( new File( target, Project.SAMPLES_DIR ).getPath(), groups.get( key ), bar ) )
			{
				rest.addAll( groups.get( key ) );
			}
		}
		return rest;
	}

	/**
	 * Process a single group; returns false if it was not processed.
	 */
	protected boolean processGroup( String target, List<FileSpec> group, InputField bar )
	{
		// Default reports success, so processAll returns only cancelled specs unless a subclass
		// overrides this.
		return true;
	}

	//------------------------------------------------------------------------
	// Output lines
	//------------------------------------------------------------------------
	private static void writeRegionPrefix( PrintWriter writer, String chr, double start, double end )
	{
		// Start and end are printed as doubles, so a start of 100 is written as "100.0".
		writer.print( chr );
		writer.print( '\t' );
		writer.print( start );
		writer.print( '\t' );
		writer.print( end );
		writer.print( '\t' );
	}

	public static void writeRegion( PrintWriter writer, String chr, double start, double end, int value )
	{
		writeRegionPrefix( writer, chr, start, end );
		writer.println( value );
	}

	public static void writeValueHeader( PrintWriter writer )
	{
		// Matches the four columns of writeRegion; readRegions discards this first row as a
		// header.
		writer.println( "Chromosome\tStart\tEnd\tValue" );
	}

	public static void writeAnnotatedRegion( PrintWriter writer, String chr, double start, double end,
	   String annotations, String effect )
	{
		writeRegionPrefix( writer, chr, start, end );
		writer.print( annotations );
		writer.print( "\t" );
		writer.println( effect );
	}

	public static void writeAnnotationsHeader( PrintWriter writer )
	{
		// Header for lines written by writeAnnotatedRegion, in the same column order.
		writer.println( "Chromosome\tStart\tEnd\tAnnotations\tEffect" );
	}

	/**
	 * Child classes should create the data handler for the given source.
	 */
	public abstract Handler createHandler( BuildSource db );


	//--------------------------------------------------------------------------
	// Processing management
	//--------------------------------------------------------------------------
	@Override
	public void validateSpec( FileSpec prev ) {}

	//---------------------------------------------------------------------------
	public List<String> getBaseName( File file )
	{
		// Only the last extension is removed: "a.b.txt" gives "a.b", "readme" stays "readme", and
		// ".hidden" gives "" because the dot is at index 0. The result is a one-element immutable
		// list.
		String name = file.getName(), ext;
		int ind = name.lastIndexOf( "." );
		if ( ind < 0 )
			ext = name;
		else
			ext = name.substring( 0, ind );

		return Collections.singletonList( ext );
	}

	//--------------------------------------------------------------------------
	// XML mapping
	//--------------------------------------------------------------------------
	@Override
	public Document writeTo( Document doc )
	{
		return this.appendToXml( doc, processingTypeName );
	}

	@Override
	public String readValue( Element parent )
	{
		// getElementsByTagName matches procParam elements at any depth below parent, in document
		// order. The return value is always the empty string.
		final NodeList list = parent.getElementsByTagName( "procParam" );
		for ( int i = 0; i < list.getLength(); i++ )
		{
			Element current = ( Element )list.item( i );
			String pname = current.getAttribute( "name" );
			String pvalue = current.getAttribute( "value" );

			// A name that is not a parameter of this type throws IllegalStateException.
			properties.setValue( pname, pvalue );
		}

		return "";
	}

	public void load( File file )
	{
		Document doc = null;
		try
		{
			doc = XmlUtils.readXml( file );
		}
		catch ( SAXException e )
		{
			// Only SAXException is wrapped here; the root element of the parsed document is then
			// passed to readValue.
			throw ( new AppException( e.getMessage() ) );
		}

		Element parent = doc.getDocumentElement();
		readValue( parent );
	}


	//--------------------------------------------------------------------------
	// File IO
	//--------------------------------------------------------------------------
	public boolean isValid( Region<Double> seg )
	{
		// Default accepts every region; subclasses may narrow it.
		return true;
	}

	public RegionList<Integer> readRegions( File source )
	{
		RegionCollection<Integer> seg = new RegionSet<>();
		TabReader reader = null;
		try
		{
			reader = new TabReader( new BufferedReader( new FileReader( source ) ) );
			// The first row is treated as a header and discarded. If it is missing or has fewer
			// than four fields, an empty collection is returned even when data rows follow.
			String[] s = reader.readRow( false );
			if ( s == null || s.length < 4 )
			{
				return seg.build();
			}

			do
			{
				s = reader.readRow( false );
				if ( s == null )
					break;
				// Short data rows are skipped silently; fields after the fourth are ignored.
				if ( s.length < 4 )
					continue;

				String chr = s[0];
				// A row "chr1\t100\t200\t3" becomes a region chr1 from 100.0 to 200.0 with value
				// 3. A non-numeric field throws NumberFormatException, which neither catch block
				// handles, so it propagates unwrapped.
				double start = Double.parseDouble( s[1] );
				double end = Double.parseDouble( s[2] );
				int value = Integer.parseInt( s[3] );
				GenericRegion<Integer> newSeg = new GenericRegion<>( chr, start, end, value );
				seg.add( newSeg );
			} while ( true );

			return seg.build();
		}
		catch ( DataException e )
		{
			throw ( new AppException( e ) );
		}
		catch ( IOException e )
		{
			throw ( new AppException( e ) );
		}
		finally
		{
			// Runs on every exit, including the early return for a bad header. If the FileReader
			// cannot open the file, reader is still null and the IOException is wrapped.
			if ( reader != null )
				reader.close();
		}
	}


	//--------------------------------------------------------------------------
	// File IO : Annotations files
	//--------------------------------------------------------------------------
	public static RegionList<AnnotatedEffect> readAnnotations( File source )
	{
		// Uses the static reader mapping, so rows become AnnotatedEffect values built from the
		// Annotations, Effect and Event columns.
		return TableFileIo.readFiltered( source, reader, null );
	}

	//--------------------------------------------------------------------------
	static private Map<String, String> loadSynonyms( String resource )
	{
		// A relative resource name is resolved against the process working directory.
		File resFile = new File( resource ).getAbsoluteFile();
		if ( !resFile.exists() )
		{
			return null;
		}

		String[][] table = null;
		try
		{
			table = TabReader.readFile( resFile.getPath() );
		}
		catch ( IOException error )
		{
			return null; // no abbreviations will be used
		}

		Map<String, String> syn = new HashMap<>();
		for ( int i = 0; i < table.length; i++ )
		{
			// Only rows with exactly two fields become entries. Both sides are lowercased to match
			// the lowercased lookups, and a repeated key keeps the last row's value.
			if ( table[i].length != 2 )
				continue;

			syn.put( table[i][0].toLowerCase(), table[i][1].toLowerCase() );
		}
		return syn;
	}

	//--------------------------------------------------------------------------
	static private void initSynonyms()
	{
		synonyms = loadSynonyms( SYNONYMS_FILE );
	}

	//--------------------------------------------------------------------------
	static private void initTypeSynonyms()
	{
		typeSynonyms = loadSynonyms( TypeSynonymsFile );
	}

	//--------------------------------------------------------------------------
	/**
	 * Resolve a type name through predefined abbreviations.
	 *
	 * @return type name or null if no types found
	 */
	static public String canonicalType( String type )
	{
		// Null is returned before any file is touched, so a null name never triggers the synonym
		// load.
		if ( type == null )
		{
			return null;
		}

		if (typeSynonyms == null)
		{
			initTypeSynonyms();
		}

		// The name is lowercased and replaced by its synonym, if any, in one step only. Then it is
		// compared case-insensitively with knownTypeNames, and the label is returned in its own
		// casing. If "abc" maps to "xyz" and a label is "Xyz", the input "ABC" returns "Xyz".
		String key = type.toLowerCase();
		if ( typeSynonyms != null )
		{
			String value = typeSynonyms.get( key );
			if ( value != null )
			{
				key = value;
			}
		}

		for ( String option: knownTypeNames )
		{
			if ( option.toLowerCase().equals( key ) )
			{
				return option;
			}
		}

		// Query is not known
		return null;
	}

	//------------------------------------------------------------------
	/**
	 * Get type code from its name
	 *
	 * @return type code (number)
	 */
	public static int getTypeIndex( String type )
	{
		if ( synonyms == null )
		{
			initSynonyms();
		}

		// type must be non-null, since toLowerCase is called on it; the comparator checks for null
		// before calling.
		String key = type.toLowerCase();
		if ( synonyms != null )
		{
			String value = synonyms.get( key );
			if ( value != null )
			{
				key = value;
			}
		}

		MutationType mt = MutationType.fromName( key );
		// Names that MutationType cannot resolve give -1.
		return mt != null? mt.getId() : -1;
	}

	//------------------------------------------------------------------
	/**
	 * Get ordered type name for the index
	 *
	 * @return type name
	 */
	public static String getTypeName( int index )
	{
		// The index is 1-based: 1 returns TYPE_LABELS[0]. Zero, negative or too-large values throw
		// ArrayIndexOutOfBoundsException.
		return TYPE_LABELS[index-1];
	}

	//------------------------------------------------------------------
	/**
	 * Get string type from its name
	 *
	 * @return type code (number)
	 */
	public static int getTypeNumber( String name )
	{
		// The name first goes through canonicalType, so synonyms and any letter case are accepted
		// before the effect code is looked up.
		return MutationEffect.fromName( canonicalType( name ) ).getCode();
	}

	//------------------------------------------------------------------
	/**
	 * Validate data region.
	 */
	public static void validateRegion( String chromo, String start, String end )
		throws DataException
	{
		// The chromosome is checked before either coordinate is parsed.
		GenomicRange.requireChromosomeIndex( chromo );
		double st, nd;
		try
		{
			// Each bound is parsed separately so the exception message names the bound that
			// failed.
			st = Double.parseDouble( start );
		}
		catch ( NumberFormatException e )
		{
			throw ( new DataException( "Chromosome region start value error: "
			   + start ) );
		}
		try
		{
			nd = Double.parseDouble( end );
		}
		catch ( NumberFormatException e )
		{
			throw ( new DataException( "Chromosome region end value error: "
			   + end ) );
		}

		// Equal start and end pass; only an end below the start, such as start 200 and end 100, is
		// rejected.
		if ( nd < st )
			throw ( new DataException( "Chromosome region is invalid" + start +
			   "-" + end ) );
	}
}
