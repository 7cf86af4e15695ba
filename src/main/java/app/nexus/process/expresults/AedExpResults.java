/*
 * Parses an AED text file of a sample into sortable genomic regions and hands the built collection
 * to the inherited write. write first scans header lines up to the first line starting with "chr",
 * checking any declared genome version against the current build's assembly. It then passes each
 * "chr" line to parseRecord. parseRecord prints a message and returns null for a malformed row, so
 * that row is skipped and reading goes on.
 */
package app.nexus.process.expresults;

import genome.valregs.SortableRegion;
import genome.model.SegmentStats;
import genome.model.RegionCollection;
import nexus.data.Sample;
import nexus.data.BuildSource;
import app.ui.InputField;
import app.util.AppException;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;
import java.util.HashMap;

public class AedExpResults extends ExpResults 
{
	/**
	 * Maps each sample-name string to its first seen instance, so records from the same source
	 * share one String object.
	 */
	private HashMap<String, String> internedStrings = new HashMap<String, String>(6);
	private final BuildSource build = BuildSource.getCurrentInstance();
	
	private static final int COL_CHROMOSOME = 0;
	private static final int COL_START = 1;
	private static final int COL_END = 2;
	private static final int COL_ALLELE = 3;
	private static final int COL_SAMPLE = 5;
	private static final int COL_SCORE_A = 12;
	private static final int COL_SCORE_B = 13;
	private static final int COL_EXTRA = 14;
	
	/** A name field without surrounding blanks; an absent field gives "". */
	private static String cleanName(String field)
	{
		return field == null ? "" : field.trim();
	}
	
	private SortableRegion parseRecord(String row)
	{
		String[] fields = row.split("\t");
		// At least 14 fields are needed because columns 12 and 13 are read unconditionally;
		// optional column 14 is checked separately below.
		if (fields.length <= 13) 
		{
			System.err.println("AED incomplete line " + row);
			return null;
		}
		
		// A negative index is treated as an unknown chromosome and the row is dropped.
		int chromo = build.indexOf(fields[COL_CHROMOSOME]);
		if (chromo < 0) 
		{
			System.err.println("AED chromosme " + fields[COL_CHROMOSOME]);
			return null;
		}
		else
		{
			try
			{
				double start = Double.parseDouble(fields[COL_START]);
				double end = Double.parseDouble(fields[COL_END]);
				float scoreA = Float.parseFloat(fields[COL_SCORE_A]);
				float scoreB = Float.parseFloat(fields[COL_SCORE_B]);
				
				String allele = cleanName(fields[COL_ALLELE]);
				String source = fields[COL_SAMPLE];
				
				if (internedStrings.get(source) == null) internedStrings.put(source, source);
				source = internedStrings.get(source);
				
				// A row with exactly 14 fields has no column 14 and gets an empty extra value.
				String extra = fields.length <= COL_EXTRA ? 
				      "" : cleanName(fields[COL_EXTRA]);
				
				return new SortableRegion(chromo, start, end, scoreA, scoreB, allele, extra, source);
			}
			catch(NumberFormatException e)
			{
				System.err.println("AED parsing problem " + e.getMessage() + " of line " + row);
				return null;
			}
		}
	}
	
	@Override
	public void write(Sample sample, InputField monitor)
	{
	   File inputFile = sampleFile(sample);
		LineNumberReader reader = null;

		try
		{
			reader = new LineNumberReader(new FileReader(inputFile));
			
			String line = null;
			
			String groupLabel = "affx:ucscGenomeVersion(aed:String)";
         while((line = reader.readLine()) != null)
			{
			   // The first data row ends the header scan; that line stays in line and is parsed
			   // first by the second loop.
			   if (line.startsWith("chr")) break;
			   
				if (line.contains(groupLabel))
				{
				   String[] fields = line.split("\t");
				   
					int idx = 0;
					while(!fields[idx].equals(groupLabel)) idx++;
					
					// The version is the field right after the label; a label in the last field
					// gives no version and no check.
					if (idx < fields.length-1)
					{
						String version = fields[idx+1];
						if ("hg19".equals(version) && !build.getAssembly().contains("37")) 
						{
                     throw new AppException("This is a Build 37 aed data");
						}
						else if ("hg18".equals(version) && !build.getAssembly().contains("36")) 
						{
                     throw new AppException("This is a Build 36 aed data");
						}
					}
				}
			}
			
			// Reaching end of input without any "chr" line is reported as an empty file, even if
			// header lines were present.
			if (line == null) throw new AppException("The file is empty");
			
			RegionCollection records = SegmentStats.newList();
			
			while(line != null) 
			{
				if (line.startsWith("chr"))
				{
				   SortableRegion rec = parseRecord(line);
				   if (rec != null) records.add(rec);
				}
				
				line = reader.readLine();
			}

			write(sample, records.build());
		}
		catch (IOException e)
		{
			throw new AppException(e, "Reading AED file of sample " + sample.getLabel());
		}
		finally
		{
			// A failure to close is only printed, so it does not replace the outcome of reading.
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
