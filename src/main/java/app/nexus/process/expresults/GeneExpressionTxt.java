/*
 * Reads a tab-separated gene expression file of a sample and turns its rows into genomic regions.
 * Each row's gene symbol is looked up in the current build's gene set. The header line fixes the
 * column positions in TxtColumns, which then parses each following line into the current row's
 * values. Rows whose gene maps to exactly one region become records carrying log-ratio, p-value,
 * probe, symbol and regulation. Consecutive records at the same position are merged by
 * mergeDuplicates, and the result goes to the inherited write.
 */
package app.nexus.process.expresults;

import genome.valregs.LabeledRegion;
import genome.valregs.SortableRegion;
import genome.valregs.GenomicRange;
import genome.model.RegionCollection;
import genome.model.RegionList;
import genome.model.SegmentStats;
import nexus.data.Sample;
import nexus.data.BuildSource;
import bd.nexus.data.organsim.ExonIndex;
import bd.nexus.data.organsim.GeneRegionIndex;
import app.ui.InputField;
import app.util.AppException;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

/**
 * Reads a tab separated gene expression text file.
 */
public class GeneExpressionTxt extends ExpResults 
{
	/**
	 * Set by write before TxtColumns is built, because a missing-column error names this file.
	 */
	private File inputFile;

	private class TxtColumns
	{
	   private final int probeColumn;
		private final int geneSymbolColumn;
		private final int regulationColumn;
		private final int logRatioColumn;
		private final int pValueColumn;
		
		/**
		 * These fields hold only the most recently parsed line; each parseLine call overwrites
		 * them.
		 */
		String[] fields;
		private String probe;
		private String geneSymbol;
		private String regulation;
		private String logRatio;
		private String pValue;

		private TxtColumns(String[] columns)
		{
			// Each title must equal a header field exactly, case included, or construction throws
			// AppException.
			probeColumn = column(columns, "Probe");
			geneSymbolColumn = column(columns, "Gene Symbol");
			regulationColumn = column(columns, "regulation");
			logRatioColumn = column(columns, "log-ratio");
			pValueColumn = column(columns, "p-value");
		}

		private boolean isNonEmpty(String param)
		{
			return param != null && param.length() > 0;
		}
		
		/** Parses the line. Returns true if all required columns are present and non-empty. */
		private boolean parseLine(String line)
		{
		   fields = line.split("\t");
			probe = column(probeColumn);
			geneSymbol = column(geneSymbolColumn);
			regulation = column(regulationColumn);
			logRatio = column(logRatioColumn);
			pValue = column(pValueColumn);
			
			return isNonEmpty(probe) && isNonEmpty(geneSymbol) && isNonEmpty(regulation) 
			    && isNonEmpty(logRatio) && isNonEmpty(pValue);
		}

		private String column(int col)
		{
			// String.split drops trailing empty fields, so a short row yields null for the missing
			// columns and parseLine rejects it.
			if (fields.length < col + 1) return null;
			return fields[col];
		}

		private int column(String[] columns, String title)
		{
			// When a title repeats in the header, the first matching column is used.
			for (int i=0; i<columns.length; i++)
			{
				if (columns[i].equals(title)) return i;
			}
			
			throw new AppException("File " + inputFile.getAbsolutePath() 
			   + " is not a Gene Expression Txt file.\nIt should have the column " + title);
		}
	}

	/**
	 * Merges rows at one position by taking a median: rank and score are sorted independently and
	 * index size/2 is taken, so an even count uses the upper middle value and the two values may
	 * come from different rows. Example: ranks 0.5, -1.2, 2.0, 0.9 sort to -1.2, 0.5, 0.9, 2.0 and
	 * mid=2 gives 0.9. Position, name, label and tag come from the first row.
	 */
	private SortableRegion mergeGroup(List<SortableRegion> group)
	{
		if (group.size() == 1) return group.get(0);
		
		float[] rank = new float[group.size()];
		float[] p = new float[group.size()];
		
		for (int i=0; i<group.size(); i++)
		{
			SortableRegion r = group.get(i);
			rank[i] = r.rank;
			p[i] = r.score;
		}
		
		Arrays.sort(rank);
		Arrays.sort(p);

		int mid = group.size() / 2;
		SortableRegion r0 = group.get(0);
		
		return new SortableRegion(r0.chromosome, r0.start, r0.end, rank[mid], p[mid], r0.name, r0.label, r0.tag);
	}
	
	/**
	 * Only consecutive rows with equal chromosome, start and end form a group; equal positions
	 * that are not adjacent stay separate. Example: A and B at chr1:100-200 tagged "up", C at the
	 * same position tagged "down", then D elsewhere: the A–B–C run is dropped and D is kept alone.
	 */
	private RegionList<LabeledRegion> mergeDuplicates(RegionList<LabeledRegion> rows)
	{
		boolean removeCurrentGroup = false;
		List<SortableRegion> groupedByGeneSymbol = new ArrayList<SortableRegion>(5);
		
		// we make a list of consecutive rows that have the same genomic position.
		// A group whose rows differ in category is dropped.
		
		RegionCollection collected = SegmentStats.newList();
		
		for (int i=0; i<rows.size(); i++)
		{
			SortableRegion current = (SortableRegion) rows.get(i);
			
			if (groupedByGeneSymbol.isEmpty()) 
			{
				groupedByGeneSymbol.add(current);
				continue;
			}
			
			SortableRegion head = groupedByGeneSymbol.get(0);
			boolean selectedGroup = current.chromosome == head.chromosome && current.start == head.start 
			    && current.end == head.end;
			
			if (selectedGroup)
			{
				// Once any row in the run has a tag other than the first row's, the whole run is
				// flagged and later rows are no longer added.
				removeCurrentGroup = removeCurrentGroup || !(current.tag.equals(head.tag));
				if (!removeCurrentGroup) 
				{
					groupedByGeneSymbol.add(current);
				}
				continue;
			}
			else
			{
				// A change of position closes the previous run, which is merged unless flagged;
				// the flag then resets for the run that current starts.
				if (!removeCurrentGroup) collected.add(mergeGroup(groupedByGeneSymbol));
				removeCurrentGroup = false;
				groupedByGeneSymbol.clear();
				groupedByGeneSymbol.add(current);
				continue;
			}
		}
		
		// No following row closes the last run, so it is handled after the loop; with no rows at
		// all, nothing is added.
		if (!groupedByGeneSymbol.isEmpty() && !removeCurrentGroup) 
		{
			collected.add(mergeGroup(groupedByGeneSymbol));
		}
		
		return collected.build();
	}
	
	@Override
	public void write(Sample sample, InputField monitor)
	{
	   inputFile = sampleFile(sample);
	   
	   // The gene set is loaded from the current build on each call, before the file is opened.
	   ExonIndex ex1stdl = BuildSource.getCurrentInstance().loadGeneSet();

		LineNumberReader reader = null;

		try
		{
			reader = new LineNumberReader(new FileReader(inputFile));
			
			String header = reader.readLine();

			// A file without even a header line is rejected before any column lookup.
			if (header == null) throw new AppException("Gene Expression TXT file of sample " + sample.getLabel() + " is empty");
			
			TxtColumns columns = new TxtColumns(header.split("\t")); 
			
			RegionCollection records = SegmentStats.newList();
			
			String line = reader.readLine();
			
			while(line != null) 
			{
				// Lines missing any of the five values are skipped without a message.
				if (columns.parseLine(line))
				{
					GeneRegionIndex regions = ex1stdl.getGene(columns.geneSymbol);
					if (regions != null)
					{
						Set<GenomicRange> gene1stdlRegions = regions.getKeys();
						
						if (gene1stdlRegions.size() == 1) // only genes mapped to a single region are used
						{
							GenomicRange g = gene1stdlRegions.iterator().next();
							try
							{
								// The log-ratio becomes the region's rank and the p-value its
								// score; a non-numeric value drops only this line.
								float rank = Float.parseFloat(columns.logRatio);
								float p = Float.parseFloat(columns.pValue);
								
                        records.add(new SortableRegion(g.getChromosome(), g.getStart(), g.getEnd(), 
                            rank, p, columns.probe, columns.geneSymbol, columns.regulation));
							}
							catch(NumberFormatException e)
							{
								// ignore line and continue
								System.err.println(e.getMessage());
							}
						}
					}
					else System.err.println("No records for "+ columns.geneSymbol);
				}
				
				line = reader.readLine();
			}
			
			// Duplicates are merged only after every line has been read, on the built collection.
			this.write(sample, mergeDuplicates(records.build()));
		}
		catch (IOException e)
		{
			throw new AppException(e, "Gene Expression TXT file of sample " + sample.getLabel());
		}
		finally
		{
			if (reader != null)
			{
				try
				{
					reader.close();
				}
				catch (IOException e)
				{
					System.err.println("Ignore HTA close " + e.getMessage());
				}
			}
		}
	}
}
