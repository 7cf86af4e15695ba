/*
 * Describes one sample by its full ID, its project ID, and maps of properties and factors, and
 * converts it to and from a map or a text map file. Every constructor ends in the first one, so
 * the project ID is always taken from the sample ID.
 */
package bd.net.cn;

import app.io.TextMapFile;
import app.util.MapUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Info for a sample.
 * 
 */

public class DBSample {
	
	private static final String ID = "id";
	
	private static final String PROPERTIES = "properties";
	
	private static final String FACTORS = "factors"; 
	

	/**
	 * The fully qualified (including the project ID) sample ID in the format: "P4_0002".
	 */
	public final String id;
	
	/**
	 * The project ID that owns this sample, in the format: "P4".
	 */
	public final String projectID;

	/**
	 * A Map of key/string value properties for the sample.
     */
    public final Map<String, String> properties;
	
    public final Map<String, String> factors;

	/**
	 * Null maps stay null; other maps go through MapUtils.unmodifiableCopy.
	 */
	public DBSample(String id,Map<String, String> properties, Map<String, String> factors) { 
		this.id = id;
		projectID = projectID(id);
		this.properties = properties != null ? MapUtils.unmodifiableCopy(properties) : null;
		this.factors = factors != null ? MapUtils.unmodifiableCopy(factors) : null;
	}
	
	/**
	 * Takes the text before the first underscore, so "P4_0002" gives "P4". For an ID with no
	 * underscore, indexOf returns -1 and substring throws.
	 */
	public static String projectID(String sampleID) {
		return sampleID.substring(0, sampleID.indexOf('_'));
	}

	
	public DBSample(String id, File file) {
		this(id, TextMapFile.readFile(file));
	}
	
	/**
	 * The ID is left out of the file, so whoever reads the file back must supply the ID, as the
	 * File constructor requires.
	 */
	public void write(File file) {
		Map<String, Object> map = toMap(false);
		TextMapFile.writeFile(file, map);
	}
	
	@SuppressWarnings("unchecked")
	public DBSample(String id, Map<String, Object> map) {

		this(id, 
		     (Map<String, String>) map.get(PROPERTIES), 
		     (Map<String, String>) map.get(FACTORS));
	}

	public DBSample(Map<String, Object> map) {
		this(MapUtils.getString(map, ID), map);
	}
	
	
	public Map<String, Object> toMap(boolean includeID) {
		Map<String, Object> map = new HashMap<String, Object>();
		
		if (includeID) {
			map.put(ID, id);
		}
		
		map.put(PROPERTIES, properties);
		
		map.put(FACTORS, factors);
		
		return map;
	}
	
	
	/**
	 * Equality and hash use only the ID, so two samples with the same ID but different maps are
	 * equal.
	 */
	public int hashCode() {
		return id.hashCode();
	}
	
	
	public boolean equals(Object o) {
		if (o instanceof DBSample) {
			DBSample s = (DBSample)o;
			return id.equals(s.id);
		}
		
		return false;
	}
}
