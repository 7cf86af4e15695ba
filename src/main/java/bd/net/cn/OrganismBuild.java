/*
 * Holds a species and build pair and converts it to and from a two-key map. Its static helpers
 * turn a null map or a null instance into null.
 */
package bd.net.cn;

import app.util.MapUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * Species and build pair used to specify a module type.
 * 
 */

public class OrganismBuild {

	private static final String SPECIES = "species";
	
	private static final String BUILD = "build";
	
	
	private final String species;
	
	private final String build;
	
	
	public OrganismBuild(String species, String build) {
		this.species = species;
		this.build = build;
	}


	public OrganismBuild(Map<String, Object> map) {
		this.species = MapUtils.getString(map, SPECIES);
		this.build = MapUtils.getString(map, BUILD);
	}
	
	
	public Map<String, Object> toMap() {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put(SPECIES, species());
		map.put(BUILD, build());
		return map;
	}
	
	public static Map toMap(OrganismBuild organism) {
		return organism == null ? null : organism.toMap();
	}


	public static OrganismBuild fromMap(Map map) {
		return map == null ? null : new OrganismBuild((String)map.get(SPECIES), (String)map.get(BUILD));
	}
	
	
	/**
	 * Compares both fields by value. Because this is an overload taking an OrganismBuild, Java
	 * picks it only when the argument's static type is OrganismBuild; calls through Object.equals
	 * do not use it.
	 */
	public boolean equals(OrganismBuild s) {
		return s != null && species.equals(s.species) && build.equals(s.build);
	}
	
	
	public String species() {
		return species;
	}
	
	public String build() {
		return build;
	}
	
	
	/**
	 * Joins the two fields with a colon, so species "mouse" and build "b2" give "mouse:b2".
	 */
	public String toString() {
		return species + ":" + build;
	}
}
