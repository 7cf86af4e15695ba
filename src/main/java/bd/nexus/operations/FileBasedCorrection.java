/*
 * Reads a tab-separated correction file into regions that each carry a float array of correction
 * values, and lets subclasses look those values up by genomic location. The header's first column
 * chooses how each row key becomes a location: it is either parsed directly or mapped through a
 * named probe mapping of the current build. The last loaded list sits in a static soft reference
 * shared by every instance, so a file is read again only when the reference is cleared or a
 * different file is loaded. CorrectionCursor then walks that list forward for queries given in
 * ascending order.
 */
package bd.nexus.operations;

import genome.valregs.GenomicRange;
import genome.valregs.Region;
import genome.valregs.RegionFactory;
import genome.model.RegionCollection;
import genome.model.RegionList;
import genome.model.SegmentStats;
import nexus.data.BuildSource;
import bd.nexus.data.organsim.MappingSource;
import app.util.AppException;
import app.util.Pair;
import app.util.TextUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.lang.ref.SoftReference;
import java.util.Map;

public abstract class FileBasedCorrection implements Normalizer
{
	public static final String
		FILE_KEY = "File",
		NOT_SELECTED = "not selected";
	
	/**
	 * Holds one file together with its parsed list; the garbage collector may clear it under
	 * memory pressure, and then the file is read again.
	 */
	private static SoftReference<Pair<File,RegionList<float[]>>> cache;
	
	public static void clearCache() { cache = null; }
	
	protected File file;
	
	protected FileBasedCorrection(File f) { file = f; }
	
	protected RegionList<float[]> loadCorrections()
	{
		// A missing file is retried as a relative path starting at its "Organism" segment, so
		// /a/b/Organism/x.txt becomes Organism/x.txt; if that is missing too, the load aborts.
		if (!file.exists())
		{
			// look for a default location of the specified file
			String s = file.getAbsolutePath();
			int p = s.indexOf("Organism");
			boolean found = false;
			
			if (p >= 0)
			{
				s = s.substring(p);
				File f = new File(s);
				
				if (f.exists())
				{
					// The path that was found replaces the field, so later loads and the cache key
					// use it.
					file = f;
					found = true;
				}
			}
			
			if (!found)
				throw new AppException("Correction file " + file + " doesn't exist.");
		}
		
		if (cache != null)
		{
			Pair<File,RegionList<float[]>> p = cache.get();
			
			// A hit needs the same file; a different file discards the cached entry before the new
			// one is read.
			if (p != null && file.equals(p.first))
				return p.second;
			else
				cache = null;
		}
		
		BufferedReader br = null;
		
		try
		{
			br = new BufferedReader(new FileReader(file));
			RegionList<float[]> rs = readHeader(br);
			cache = new SoftReference<Pair<File,RegionList<float[]>>>(Pair.of(file, rs));
			
			return rs;
		}
		catch (IOException e2) { throw new AppException(e2); }
		finally
		{
			if (br != null)
				try { br.close(); }
				catch (IOException e) { e.printStackTrace(); }
		}
	}

	private RegionList<float[]> readHeader(BufferedReader r) throws IOException
	{
		String s = r.readLine();
		
		if (s == null)
			throw new IOException("Empty file");
		
		String[] a = TextUtil.split(s, '\t');
		String prefix = "probe:";
		ProbeResolver resolver;
		
		// Header column one picks the resolver: "Location" parses keys as ranges, while
		// "probe:name" looks keys up in the probe mapping called name.
		if (a[0].equalsIgnoreCase("Location"))
			resolver = new LocationProbeResolver();
		else if (a[0].toLowerCase().startsWith(prefix))
		{
			s = a[0].substring(prefix.length());
			MappingSource mapping = BuildSource.getCurrentInstance().getProbeMappings().getMapping(s);
			resolver = new MapProbeResolver(mapping.getMapping());
		}
		else
			throw new AppException("Invalid format for " + file.getAbsolutePath());
		
		// The header's column count fixes the width every data row must have.
		return readRows(r, resolver, a.length);
	}

	private RegionList<float[]> readRows
		(BufferedReader r, ProbeResolver resolver, int columns)
		throws IOException
	{
		RegionCollection list = SegmentStats.newList();
		int arrayLength = columns - 1;
		Region region;
		
		for (String s = r.readLine(); s != null; s = r.readLine())
		{
			String[] a = TextUtil.split(s, '\t');
			
			// Rows of another width are skipped silently; with a three-column header, each kept
			// row yields a two-element array.
			if (a.length != columns)
				continue;
			
			try
			{
				GenomicRange p = resolver.resolve(a[0]);
				
				if (p == null)
					continue;
				
				float[] values = new float[arrayLength];
				
				// One unparsable number drops the whole row through the catch below.
				for (int i=0; i<values.length; i++)
					values[i] = (float) Double.parseDouble(a[i+1]);
				
				region = RegionFactory.createRegion(p, values);
				list.add(region);
			}
			catch (NumberFormatException e) { continue; }
		}
		
		return list.build();
	}
	
	private static interface ProbeResolver
	{
		public GenomicRange resolve(String s);
	}
	
	private static class LocationProbeResolver implements ProbeResolver
	{
		@Override public GenomicRange resolve(String s) { return GenomicRange.parse(s); }
	}
	
	private static class MapProbeResolver implements ProbeResolver
	{
		private Map<String,GenomicRange> probes;

		public MapProbeResolver(Map<String,GenomicRange> probes) { super(); this.probes = probes; }
	
		@Override public GenomicRange resolve(String s) { return probes.get(s); }
	}
	
	protected class CorrectionCursor
	{
		private RegionList<float[]> entries;
		private int index = 0;
		
		CorrectionCursor(RegionList<float[]> entries)
		{
			super();
			this.entries = entries;
		}
		
		// values of the entry at p, else of the nearer neighbouring entry containing p's midpoint
		public float[] lookup(GenomicRange p)
		{
			// The index only moves forward, so queries must come in ascending order, with reset
			// called before scanning again from the start.
			for ( ; index < entries.size() &&
				entries.get(index).getLocation().compareTo(p) < 0; index++);
			
			Region<float[]> e;
			
			// Past the end, only the last entry can still match, and only if it contains p's
			// midpoint.
			if (index == entries.size())
			{
				if (index - 1 >= 0 &&
					entries.get(index-1).getLocation().containsMidpoint(p))
					return entries.get(index-1).getValue();
				else
					return null;
			}
			
			e = entries.get(index);
			
			if (e.getLocation().equals(p))
				return e.getValue();
			
			double distSq = Double.POSITIVE_INFINITY;
			float[] found = null;
			
			if (index - 1 >= 0)
			{
				e = entries.get(index-1);
				
				if (e.getLocation().containsMidpoint(p))
				{
					distSq = Math.abs(e.getMidpoint() - p.getMidpoint());
					found = entries.get(index - 1).getValue();
				}
			}
			
			e = entries.get(index);
			
			if (e.getLocation().containsMidpoint(p))
			{
				double dsq2 = Math.abs(e.getMidpoint() - p.getMidpoint());
				
				// The current entry wins only when it is strictly nearer: with midpoints 100 and
				// 130 and a query midpoint of 115, the earlier entry is kept.
				if (dsq2 < distSq)
					found = e.getValue();
			}
			
			return found;
		}
		
		/**
		 * Needed between passes, because lookup never moves the index backwards.
		 */
		public void reset() { index = 0; }
	}
}
