/*
 * Loads a two-channel sample from a column's file and the file of its "Cnt Channel" companion
 * column, reading the gene id, both value columns and the flag from each through an ImaGene
 * reader. In each file the primary values are corrected against the secondary ones by the
 * inherited operation. The two files must list identical gene ids in the same order. Ids, both
 * flag arrays and both corrected value arrays then go to secondaryOperation.filter, and the share
 * it removed is stored on the sample's QC metrics. readSampleData and isAvailable both resolve
 * files through findCompanionColumns, so they always agree on which pair of files belongs to a
 * column.
 */
package nexus.io.probeloader;

import genome.valregs.GenomicRange;
import app.bratetix.io.ImaGeneReader;
import bd.bratetix.operations.Corrector;
import bd.bratetix.operations.Normalizer;
import bd.bratetix.operations.SpotFilter;
import nexus.data.Sample;
import app.nexus.process.ChannelLoader;
import app.util.AppException;
import app.util.CollectionUtils;
import app.util.Pair;
import app.util.TextUtil;
import app.util.Triple;
import app.util.ValueFunction;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PairedChannelLoader extends AbstractProbeLoader { 
	
	public final static String geneIdColumn= "Gene ID";
	private final static String flagColumn= "Flag";
	
	/**
	 * Value column that gets corrected; its result is the value kept for each row.
	 */
	private String primaryColumn;
	
	/**
	 * Passed as the second argument of the correction and otherwise unused after reading.
	 */
	private String secondaryColumn;
	
	public PairedChannelLoader(String column1, String column2,
			Corrector operation, SpotFilter filter, Normalizer<GenomicRange[]> normalizer) {
		super(operation, filter,  normalizer);
		this.primaryColumn = column1;
		this.secondaryColumn= column2;
	}
	
	@Override
	public boolean isEquivalent(ChannelLoader obj) {
		if(obj instanceof PairedChannelLoader && hasSameOperations(obj)) {
			PairedChannelLoader loader= (PairedChannelLoader) obj;
			// Both column names must match in their own positions, so a loader with the two
			// columns swapped is not equivalent.
			return this.primaryColumn.equals(loader.primaryColumn) && 
					this.secondaryColumn.equals(loader.secondaryColumn);
		}
		return false;
	}
	
	@Override
	protected Triple<String[], double[], double[]> readSampleData(Sample sample, 
			String col1) {
		
		Pair<String,String> cols= findCompanionColumns(sample, col1);
		
		Triple<String[], String[], double[]> t0= readColumns(cols.first);
		Triple<String[], String[], double[]> t1= readColumns(cols.second);

		String errorMessage= "Files "+cols.first+" and "+cols.second+" are incompatible\n";
		// Arrays.equals also compares order, so the same genes listed in a different order are
		// rejected.
		if(!Arrays.equals(t0.first, t1.first)) {
			throw new AppException(errorMessage+geneIdColumn+" mismatch.");
		}
		int length= t0.first.length;
		// Rejects the pair when any flag or value array is shorter than the gene id array; longer
		// arrays pass this check.
		if(length > t0.second.length || length > t0.third.length ||
				length > t1.second.length || length > t1.third.length) {
			
			throw new AppException(errorMessage+"Undefined cells");
		}
		// Argument order is ids, flags of both files, then corrected values of both files.
		Triple<String[], double[], double[]> corrected= secondaryOperation.filter(
				t0.first, t0.second, t1.second, t0.third, t1.third, false);

		// As in AgilentProbeLoader, the share of removed spots goes to the sample's QC metrics.
		sample.getQcMetrics().setDiscardedPercent(secondaryOperation.getPercentRemoved());
		return Triple.of(corrected.first, corrected.second, corrected.third);
	}
	
	/**
	 * Returns the files of the given column and of its "Cnt Channel" companion
	 * with the same trailing channel number.
	 */
	private Pair<String,String> findCompanionColumns(Sample sample, String col1) {
		// For example "-Channel 2" gives "2" and the companion "-Cnt Channel2"; a space before the
		// digits is not carried over.
		String name= trailingDigits(col1);
		String col2;
		if(col1.startsWith("-")) {
			col2= "-Cnt Channel"+name;
		}
		else {
			col2= "Cnt Channel"+name;
		}
		
		String file1= sample.getSettings().get(col1);
		// Matching ignores case, and the first matching key in the settings' key order wins.
		for(String key: sample.getSettings().keySet()) {
			if(key.equalsIgnoreCase(col2)) {
				String file2= sample.getSettings().get(key);
				return Pair.of(file1, file2);
			}
		}
		// Both readSampleData and isAvailable fail with this exception when no companion exists,
		// rather than returning a value.
		throw new AppException("Sample "+sample.getLabel()+" has a column "+col1+
				" without the required companion column "+col2);
	}
	
	private String trailingDigits(String name) {
		// Scans backwards over digits; a name without trailing digits yields "", giving the bare
		// companion "Cnt Channel".
		int i= name.length();
		while(i > 0 && Character.isDigit(name.charAt(i-1))) {
			i--;
		}
		return name.substring(i);
	}
	
	private Triple<String[],String[],double[]> readColumns(String fileName) {
		
		Set<String> columns= new HashSet<String>();
		
		columns.add(geneIdColumn);
		columns.add(primaryColumn);
		columns.add(secondaryColumn);
		columns.add(flagColumn);
		
		Map<String,List<String>> fileColumns= readFileColumns(fileName, columns);
		double[] c1= CollectionUtils.toDoublesFromStrings(fileColumns.get(primaryColumn));
		double[] c2= CollectionUtils.toDoublesFromStrings(fileColumns.get(secondaryColumn));
		// The corrected primary values replace c1, and only they are returned; the raw secondary
		// values are dropped here.
		c1= operation.correct(c1, c2);
		return new Triple<String[],String[],double[]>(fileColumns.get(geneIdColumn).toArray(new String[0]), 
				fileColumns.get(flagColumn).toArray(new String[0]), c1);
	}
	
	private Map<String,List<String>> readFileColumns(String fileName, Set<String> columns) {
		ImaGeneReader reader= new ImaGeneReader(new File(fileName)) {
			protected String defaultValue(String column) {
				if(column.equals(geneIdColumn)) {
					// An empty gene id makes rowFilter reject the row; other missing cells become
					// "0".
					return "";
				}
				else {
					return "0";
				}
			}
		};
		return reader.readColumns(columns, rowFilter());
	}

	/**
	 * Accepts rows with a gene id and numeric values in both channels.
	 */
	private ValueFunction<Map<String,String>, Boolean> rowFilter() {
		return new ValueFunction<Map<String,String>, Boolean>() {
			@Override
			public Boolean apply(Map<String,String> row) {
				
				// The flag is not checked here; flagged spots are left to
				// secondaryOperation.filter.
				return !row.get(geneIdColumn).equals("") && 
					TextUtil.isDouble(row.get(primaryColumn)) &&
					TextUtil.isDouble(row.get(secondaryColumn));
			}
		};
	}
	
	@Override
	public boolean isAvailable(Sample sample, String column1) {
		Pair<String,String> cols= findCompanionColumns(sample, column1);
		
		// Both files must exist on disk; only existence is checked, not contents.
		return new File(cols.first).exists() &&
				new File(cols.second).exists();
	}
}
