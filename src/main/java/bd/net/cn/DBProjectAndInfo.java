/*
 * Pairs a project with its access info and converts both to and from a nested map, with the
 * project under the "project" key and the info under the "info" key.
 */
package bd.net.cn;

import java.util.HashMap;
import java.util.Map;

/**
 * Top level for a project database.
 * 
 */

public class DBProjectAndInfo {
	
	private static final String PROJECT = "project";
	
	private static final String INFO = "info";
	
	
	public final DBProject project;
	
	public final DBProjectInfo info;
	
	
	public DBProjectAndInfo(DBProject project, DBProjectInfo info) {
		this.project = project;
		this.info = info;
	}
	

	public DBProjectAndInfo(Map<String, Object> map) {

		@SuppressWarnings("unchecked")
		Map<String, Object> pm = (Map<String, Object>)map.get(PROJECT);
		project = new DBProject(pm);
		
		@SuppressWarnings("unchecked")
		Map<String, Object> im = (Map<String, Object>)map.get(INFO);
		info = new DBProjectInfo(im);
	}
	
	/**
	 * The project is written with its ID because the map constructor reads that ID from inside the
	 * "project" submap.
	 */
	public Map<String, Object> toMap() {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put(PROJECT, project.toMap(true));
		map.put(INFO, info.toMap());
		return map;
	}

}
