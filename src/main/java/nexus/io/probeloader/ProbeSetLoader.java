/*
 * Loads one value column of an Affymetrix CNAT .CN.CNT file as double-valued genomic regions. load
 * takes the sample's probe map and file, streams every row through addProbeValues into a region
 * collection, and fails if nothing was kept. A probe's location comes from the map, keyed by the
 * ProbeSet column, or from the row's Chromosome and Position columns when the map is null. The
 * file is chosen by load's columnName argument, but the values are read from the column named by
 * the field.
 */
package nexus.io.probeloader;

import genome.valregs.GenomicRange;
import genome.valregs.RegionFactory;
import genome.model.RegionList;
import genome.model.RegionCollection;
import genome.model.SegmentStats;
import nexus.data.Sample;
import app.nexus.io.AffymetrixCnReader;
import app.nexus.process.ChannelLoader;
import app.nexus.process.ValuePair;
import app.ui.InputField;
import app.util.AppException;
import app.util.InvalidDataException;

import java.io.File;
import java.util.Map;

/**
 * Loads the values of a single column from an Affymetrix CNAT .CN.CNT file.
 */
public class ProbeSetLoader extends BaseProbeDataLoader {
	
	private static final String probeSetColumn= "ProbeSet";
	
	private String columnName;
	
	public ProbeSetLoader(String columnName) {
		this.columnName= columnName;
	}
	
	@Override
	public boolean isEquivalent(ChannelLoader obj) {
		// Equivalence depends only on the column name.
		return obj instanceof  ProbeSetLoader &&
				columnName.equals(((ProbeSetLoader) obj).columnName);
	}
	
	@Override
	public ValuePair load(Sample sample, String columnName, InputField input) {
		
		// addProbeValues accepts a null map and falls back to the positions in the file.
		Map<String,GenomicRange> probeMap= ProbeFiles.loadProbeMap(sample);
		File file= ProbeFiles.probeFile(sample, columnName);
		RegionCollection values= SegmentStats.newList();
		
		System.err.println("Reading file");
		long start= System.currentTimeMillis();
		addProbeValues(file, values, probeMap);
		RegionList regions= values.build();
		if(regions.isEmpty()) {
			throw new AppException("No values were found for the column "+this.columnName+".");
		}
		long end= System.currentTimeMillis();
		System.err.println("file read "+(end-start)/1000.0);
		// Only the first element of the pair is filled.
		return new ValuePair(regions,null);
	}
	
	/**
	 * Without a probe map the probe location is taken from the file's own
	 * chromosome and position columns.
	 */
	private void addProbeValues(File file, RegionCollection<Double> builder, Map<String,GenomicRange> ps) {
		AffymetrixCnReader reader= new AffymetrixCnReader(file);
		for(Map<String,String> row: reader) {
			try {
				GenomicRange probe= null;
				if(ps != null) {
					// Rows whose ProbeSet id is not in the map give a null probe and are skipped.
					probe= ps.get(row.get(probeSetColumn));	
				} 
				else {
					probe= createProbe(row);
				}
				if(probe != null) {
					String value= row.get(columnName);
					// Missing, empty and literal "null" cells are skipped silently; other
					// non-numeric text throws NumberFormatException.
					if(value!=null && !("".equals(value)) && !("null".equals(value))) {
						builder.add(RegionFactory.createDoubleRegion(probe, Double.parseDouble(value)));
					}
				}
			} 
			catch(NullPointerException e) {
				// Reached, for instance, when the Position column is absent, because
				// Double.parseDouble(null) throws NullPointerException.
				e.printStackTrace();
				throw new AppException("Not an Affymetric CNAT .CN.CNT file.\nSee "+reader.describePosition());
			}
			catch(NumberFormatException e2) {
				throw new AppException("Not an Affymetric CNAT .CN.CNT file.\nSee "+reader.describePosition());
			}
			catch(InvalidDataException e3) { }
		}
	}
	private GenomicRange createProbe(Map<String,String> map) throws InvalidDataException { 
		// A Chromosome value of "7" becomes "chr7"; start and end are both the position, giving a
		// single-point range.
		String chr= "chr"+map.get("Chromosome");
		double position= Double.parseDouble(map.get("Position"));
		return GenomicRange.create(chr, position, position);
	}
		
	@Override
	public boolean isAvailable(Sample sample, String columnName) {
		File file= ProbeFiles.probeFile(sample, columnName);
		return file.exists();
	}
}
