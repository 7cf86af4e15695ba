/*
 * Bundles a sample with its copy-number calls and optional zygosity, mutation and note data, and
 * converts it to and from a nested map. The sample goes in an "info" submap, and a "data" submap
 * holds each call set under its own key, with the integer keys written as strings.
 */
package bd.net.cn;

import bd.net.CallValues;
import app.util.MapUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The heart of the data stored for a sample.
 * 
 */

public class DBSampleData {
	
	/**
	 * Sample info.
	 */
	public final DBSample sample;
	
	/**
	 * CN data.
	 */
	public final CallValues calls;

	/**
	 * Zygosity data. May be null for older projects.
	 */
	public final CallValues zygosity;

	/**
	 * A list of CN notes, one per probe. May be null for older projects.
	 */
	public final Map<String, List<String>> cnNotes;

	/**
	 * A list of notes on zygosity, one per probe. May be null for older projects.
	 */
	public final Map<String, List<String>> zygosityNotes;	
	
	/**
     * Mutations data.
     */    
    public final CallValues mutations;
    
    /**
     * Mutation Effects data.
     */    
    public final CallValues mutationEffects;

	/**
	 * Only sample and calls are required; every other argument may be null.
	 */
	public DBSampleData(DBSample sample, CallValues calls, CallValues zygosity,
	        Map<String, List<String>> cnNotes,
	        Map<String, List<String>> zygosityNotes, 
            CallValues mutations, CallValues mutationEffects) {
		
		if (sample == null) {
			throw new IllegalArgumentException();
		}
		
		if (calls == null) {
			throw new IllegalArgumentException();
		}
		
		this.sample = sample;
		this.calls = calls;
		this.zygosity = zygosity;
		this.cnNotes = cnNotes;
		this.zygosityNotes = zygosityNotes;
		this.mutations = mutations;
		this.mutationEffects = mutationEffects;
	}

	/**
	 * The sample ID is not read from the map; it is rebuilt from the project and the sample's list
	 * position. For example, index 2 in project "P4" with a pad base of 1000 gives "P4_002".
	 * Missing call submaps become null fields.
	 */
	public DBSampleData(DBProject project, int index, Map<String, Object> map) {
		sample = new DBSample(project.sampleID(index), MapUtils.getStringMap(map, "info"));
		
		// Load the data from the map.
		Map<String, Object> dataMap = MapUtils.getStringMap(map, "data");
		calls = fromMap(MapUtils.getStringMap(dataMap, "cn"));
		zygosity = fromMap(MapUtils.getStringMap(dataMap, "zygosity"));		
		mutations = fromMap(MapUtils.getStringMap(dataMap, "mutations")); 
        mutationEffects = fromMap(MapUtils.getStringMap(dataMap, "mutationEffects")); 		
				
		// Notes are copied into new maps, so after loading from a map they are empty rather than
		// null when absent.
		Map<String, List<String>> tmpCNNotesMap = MapUtils.getStringMap(dataMap, "cnNotes");		
		cnNotes = new HashMap<String, List<String>>();		
		if(tmpCNNotesMap != null) {
			for(Map.Entry<String, List<String>> e : tmpCNNotesMap.entrySet()) {
				cnNotes.put(e.getKey(), e.getValue());
			}
		}

		zygosityNotes = new HashMap<String, List<String>>();
		Map<String, List<String>> tmpZygosityNotesMap = MapUtils.getStringMap(dataMap, "zygosityNotes");
		if(tmpZygosityNotesMap != null) {
			for(Map.Entry<String, List<String>> e : tmpZygosityNotesMap.entrySet()) {
				zygosityNotes.put(e.getKey(), e.getValue());
			}
		}

	}
	
	/**
	 * Notes are written as they are, so a null note map from the full constructor is stored as
	 * null.
	 */
	public Map<String, Object> toMap() {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("info", sample.toMap(false));
		
		Map<String, Object> dataMap = new HashMap<String, Object>();
		dataMap.put("cn", toMap(calls));
		dataMap.put("zygosity", toMap(zygosity));
		dataMap.put("mutations", toMap(mutations));		
        dataMap.put("mutationEffects", toMap(mutationEffects));				                   
		dataMap.put("cnNotes", cnNotes);
		dataMap.put("zygosityNotes", zygosityNotes);
		map.put("data", dataMap);
		
		return map;
	}
	
	/**
	 * Inverse of fromMap for the key form: integer key 3 is written as "3" and parsed back to 3.
	 * The inner maps are placed as they are, without copying.
	 */
	private Map<String, Map<String, double[]>> toMap(CallValues callValues) {
		if (callValues == null) {
			return null;
		}

		HashMap<String, Map<String, double[]>> m = new HashMap<String, Map<String, double[]>>();
		for (Integer key : callValues.values.keySet()) {
			m.put(key.toString(), callValues.values.get(key));
		}
		return m;
	}

	@SuppressWarnings("unchecked")
	private CallValues fromMap(Map<String, Object> map) {
		if(map == null) {
			return null;
		}
		
		HashMap<Integer, Map<String, double[]>> m = new HashMap<Integer, Map<String, double[]>>();
		
		// A key that is not a decimal integer makes Integer.parseInt throw NumberFormatException.
		// The inner value cast is unchecked.
		for (String key : map.keySet()) {
			int k = Integer.parseInt(key);
			Map<String, double[]> v = (Map<String, double[]>)map.get(key);
			
			m.put(k, v);
		}
		
		return new CallValues(m);
		
	}
}
