/*
 * Holds a project and its ordered per-sample data, and rebuilds both from a nested map in which
 * each sample entry gets its ID from its position in the list.
 */
package bd.net.cn;

import app.util.ListUtils;
import app.util.MapUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Data (not probes) for a project.
 * 
 */

public class DBProjectData {
	
	public final DBProject project;
	
	public final List<DBSampleData> samples;
	
	
	public DBProjectData(DBProject project, List<DBSampleData> samples) {
		this.project = project;
		this.samples = ListUtils.unmodifiableCopy(samples);
	}

	/**
	 * The project ID comes from the caller because toMap leaves it out. Each sample's index in the
	 * "samples" list becomes its ID through DBProject.sampleID. For example, a project "P4" with
	 * 250 samples has a pad base of 1000, so index 2 gives "P4_002".
	 */
	public DBProjectData(String projectID, Map<String, Object> map) {
		this.project = new DBProject(projectID, MapUtils.getStringMap(map, "project"));
		
		List<Object> lst = MapUtils.getList(map, "samples");
		List<DBSampleData> sdlst = new ArrayList<DBSampleData>(lst.size());
		
		for (int i = 0; i < lst.size(); ++i) {
			Map<String, Object> smap = ListUtils.getMap(lst, i);
			
			DBSampleData sd = new DBSampleData(project, i, smap);
			
			sdlst.add(sd);
		}
		
		this.samples = Collections.unmodifiableList(sdlst);
	}
	
	public Map<String, Object> toMap() {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("project", project.toMap(false));
		
		List<Object> lst = new ArrayList<Object>(samples.size());
		
		// Samples are written in list order, so the map constructor gives each one the same index
		// and ID again.
		for (DBSampleData sample : samples) {
			lst.add(sample.toMap());
		}
		
		map.put("samples", lst);
		return map;
	}

}
